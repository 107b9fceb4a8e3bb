// Stand-in for a USB PTP camera under Robolectric (not a real device or driver): a shadow of
// UsbDeviceConnection that answers the PTP operations UsbPtpCameraManager sends, and a factory that
// attaches a camera-class UsbDevice to the shadow UsbManager.
package com.mimevex.android.stubs

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Parcelable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

object PtpCameraStandIn {
    /** Objects on the card, by handle; each capture adds one. */
    val objects = linkedMapOf<Int, ByteArray>()
    /** USB packets waiting for the host, at most [PACKET] bytes each; a short one ends a container. */
    private val toHost = ArrayDeque<ByteArray>()
    private const val PACKET = 512
    private var nextHandle = 1

    /** Plugs the camera in (with permission granted) holding [photos] earlier shots. */
    fun attach(context: Context, photos: Int = 1): UsbDevice {
        objects.clear(); toHost.clear(); nextHandle = 1
        repeat(photos) { objects[nextHandle++] = jpeg() }
        val out = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0)
        val input = UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0)
        val intf = UsbInterface(0, 0, "PTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1)
        intf.setEndpoints(arrayOf<Parcelable>(out, input))
        val config = UsbConfiguration(1, "PTP", 0, 0)
        config.setInterfaces(arrayOf<Parcelable>(intf))
        val serialReader = Class.forName("android.hardware.usb.IUsbSerialReader")
        val device = ReflectionHelpers.callConstructor(
            UsbDevice::class.java,
            from(String::class.java, "/dev/bus/usb/001/002"), from(Int::class.java, 0x04B0), from(Int::class.java, 0x0442),
            from(Int::class.java, 0), from(Int::class.java, 0), from(Int::class.java, 0),
            from(String::class.java, "Nikon"), from(String::class.java, "Stand-in DSLR"), from(String::class.java, "1.0"),
            from(Array<UsbConfiguration>::class.java, arrayOf(config)),
            from(serialReader, java.lang.reflect.Proxy.newProxyInstance(serialReader.classLoader, arrayOf(serialReader)) { _, _, _ -> null }),
            from(Boolean::class.java, false), from(Boolean::class.java, false), from(Boolean::class.java, false),
            from(Boolean::class.java, false), from(Boolean::class.java, false),
        )
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        return device
    }

    /** A small baseline JPEG: SOI, a JFIF APP0 segment, EOI. */
    fun jpeg(): ByteArray = byteArrayOf(
        0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 0, 16, 'J'.code.toByte(), 'F'.code.toByte(),
        'I'.code.toByte(), 'F'.code.toByte(), 0, 1, 1, 0, 0, 1, 0, 1, 0, 0, 0xFF.toByte(), 0xD9.toByte(),
    )

    internal fun transfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int): Int {
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            command(ByteBuffer.wrap(buffer, offset, length).order(ByteOrder.LITTLE_ENDIAN))
            return length
        }
        if (toHost.isEmpty()) return -1
        // A read takes whole packets until a short one or a full buffer; a packet larger than the
        // room left overflows the read, as on a real bus, and is lost.
        var n = 0
        while (toHost.isNotEmpty() && n < length) {
            val packet = toHost.removeFirst()
            if (n + packet.size > length) return -1
            packet.copyInto(buffer, offset + n)
            n += packet.size
            if (packet.size < PACKET) break
        }
        return n
    }

    private fun command(b: ByteBuffer) {
        val size = b.getInt(); b.getShort()
        val code = b.getShort().toInt() and 0xffff
        val tx = b.getInt()
        val params = IntArray((size - 12) / 4) { b.getInt() }
        when (code) {
            0x1002 -> respond(0x2001, tx)
            0x100E -> { objects[nextHandle++] = jpeg(); respond(0x2001, tx) }
            0x1007 -> {
                val data = ByteBuffer.allocate(4 + objects.size * 4).order(ByteOrder.LITTLE_ENDIAN)
                data.putInt(objects.size); objects.keys.forEach { data.putInt(it) }
                send(2, code, tx, data.array()); respond(0x2001, tx)
            }
            0x1009 -> {
                val bytes = objects[params.firstOrNull() ?: -1]
                if (bytes == null) respond(0x2009, tx) else { send(2, code, tx, bytes); respond(0x2001, tx) }
            }
            else -> respond(0x2005, tx)
        }
    }

    private fun respond(code: Int, tx: Int) = send(3, code, tx, ByteArray(0))

    private fun send(type: Int, code: Int, tx: Int, payload: ByteArray) {
        val c = ByteBuffer.allocate(12 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
        c.putInt(12 + payload.size); c.putShort(type.toShort()); c.putShort(code.toShort()); c.putInt(tx); c.put(payload)
        c.array().asList().chunked(PACKET).forEach { toHost.addLast(it.toByteArray()) }
    }
}

/** Routes the connection's bulk transfers to [PtpCameraStandIn]. */
@Implements(UsbDeviceConnection::class)
class ShadowPtpCameraConnection {
    @Implementation
    protected fun claimInterface(intf: UsbInterface, force: Boolean): Boolean = true

    @Implementation
    protected fun releaseInterface(intf: UsbInterface): Boolean = true

    @Implementation
    protected fun close() = Unit

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        PtpCameraStandIn.transfer(endpoint, buffer, 0, length)

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int =
        PtpCameraStandIn.transfer(endpoint, buffer, offset, length)
}
