/*
 * Drives a USB camera that speaks PTP over bulk endpoints and copies new JPEG photos from it into
 * the shared MediaStore image collection. A caller lists cameras, gets USB permission through a
 * broadcast, then calls connect, which claims the interface, opens a session and records the
 * handles already on the camera. captureAndImport and pollAndImport then run on the IO dispatcher,
 * sending PTP operations through command and readContainer and saving results with downloadObject.
 * The connection fields, the transaction counter and knownHandles are shared by all of these, and
 * disconnect clears every one except the counter.
 */
package com.mimevex.android.data

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UsbPtpCameraManager(private val context: Context) {
    data class CameraInfo(val device: UsbDevice, val label: String)
    data class ImportResult(val uris: List<Uri>, val message: String)

    private val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private var device: UsbDevice? = null
    private var connection: UsbDeviceConnection? = null
    private var intf: UsbInterface? = null
    private var inEp: UsbEndpoint? = null
    private var outEp: UsbEndpoint? = null
    /**
     * Each command takes the current value and then increments it, so transaction ids keep rising
     * across disconnect and reconnect.
     */
    private val transaction = AtomicInteger(1)
    /**
     * Set.add returns true only the first time, so the filter calls that use it both pick out new
     * handles and mark them, and each handle is offered at most once per session.
     */
    private val knownHandles = mutableSetOf<Long>()

    fun cameras(): List<CameraInfo> = usb.deviceList.values.mapNotNull { d ->
        findPtpInterface(d)?.let {
            // Hex ids are not padded, so vendorId 1234 and productId 255 end the label with
            // "4D2:FF".
            CameraInfo(d, "${d.manufacturerName ?: "USB"}${if (!d.productName.isNullOrBlank()) " ${d.productName}" else ""} • PTP • ${d.vendorId.toString(16).uppercase()}:${d.productId.toString(16).uppercase()}")
        }
    }

    fun hasPermission(d: UsbDevice) = usb.hasPermission(d)

    fun requestPermission(d: UsbDevice) {
        // Mutable on API 31+ so the system can add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED. The
        // deviceId request code keeps one PendingIntent per device.
        val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        val pi = PendingIntent.getBroadcast(context, d.deviceId, Intent(ACTION_USB_PERMISSION).setPackage(context.packageName), flags)
        usb.requestPermission(d, pi)
    }

    /**
     * Broadcasts with another action, or without a device extra, are ignored.
     */
    fun permissionReceiver(onResult: (UsbDevice, Boolean) -> Unit) = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            if (intent?.action != ACTION_USB_PERMISSION) return
            val dev = if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java) else @Suppress("DEPRECATION") intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            if (dev != null) onResult(dev, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        }
    }

    /**
     * The order matters. Any old connection is dropped first, and the fields are set before
     * openSession because command reads them. A failed session resets everything through
     * disconnect. Claiming with force true detaches any kernel driver from the interface.
     */
    fun connect(d: UsbDevice): Boolean {
        disconnect()
        val (ptpIntf, input, output) = findPtpInterface(d) ?: return false
        val conn = usb.openDevice(d) ?: return false
        if (!conn.claimInterface(ptpIntf, true)) { conn.close(); return false }
        device = d; connection = conn; intf = ptpIntf; inEp = input; outEp = output
        return runCatching { openSession() }.onFailure { disconnect() }.isSuccess
    }

    fun disconnect() {
        // Each step is wrapped on its own, so close still runs if releasing throws.
        runCatching { connection?.releaseInterface(intf) }
        runCatching { connection?.close() }
        connection = null; device = null; intf = null; inEp = null; outEp = null
        knownHandles.clear()
    }

    val isConnected: Boolean get() = connection != null && device != null

    /**
     * Throws if not connected. Otherwise it starts a capture and waits up to 15 seconds for a new
     * JPEG.
     */
    suspend fun captureAndImport(): ImportResult = withContext(Dispatchers.IO) {
        ensureConnected()
        initiateCapture()
        waitForNewPhoto(15_000)
    }

    suspend fun pollAndImport(): ImportResult = withContext(Dispatchers.IO) {
        ensureConnected()
        val handles = getObjectHandles()
        // Handles are marked known before download, so an object whose download fails or is not
        // JPEG is never retried this session.
        val newHandles = handles.filter { knownHandles.add(it) }
        if (newHandles.isEmpty()) return@withContext ImportResult(emptyList(), "Tidak ada foto baru dari kamera USB")
        // Only the last 20 new handles are downloaded. Older new handles stay marked known and are
        // skipped for good, and failed downloads are dropped.
        val uris = newHandles.takeLast(20).mapNotNull { runCatching { downloadObject(it) }.getOrNull() }
        ImportResult(uris, if (uris.isEmpty()) "Tidak ada file foto JPEG baru" else "${uris.size} foto dari kamera USB masuk ke MimeVex")
    }

    /**
     * Polls the handle list with 700 ms pauses until a JPEG is saved or the deadline passes. With
     * instant commands, 15000 ms gives about 22 polls. New handles that yield no JPEG are consumed
     * and polling goes on.
     */
    private fun waitForNewPhoto(timeoutMs: Long): ImportResult {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val newHandles = getObjectHandles().filter { knownHandles.add(it) }
            if (newHandles.isNotEmpty()) {
                val uris = newHandles.takeLast(5).mapNotNull { runCatching { downloadObject(it) }.getOrNull() }
                if (uris.isNotEmpty()) return ImportResult(uris, "Foto berhasil ditarik dari kamera USB")
            }
            Thread.sleep(700)
        }
        return ImportResult(emptyList(), "Kamera belum mengirim foto baru")
    }

    // Objects already on the camera when the session opens are not imported.
    private fun openSession() {
        // PTP OpenSession with session id 1, and no data phase.
        command(0x1002, intArrayOf(1), expectData = false)
        knownHandles += getObjectHandles()
    }

    private fun initiateCapture() {
        // PTP InitiateCapture. The two parameters are the storage id and the object format code.
        command(0x100E, intArrayOf(0xFFFFFFFF.toInt(), 0), expectData = false)
    }

    private fun getObjectHandles(): List<Long> {
        // PTP GetObjectHandles for all storages (0xFFFFFFFF), with format 0 and association 0. The
        // returned bytes include the data container header.
        val data = command(0x1007, intArrayOf(0xFFFFFFFF.toInt(), 0, 0), expectData = true)
        if (data.size < 12) return emptyList()
        val b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        // Skip the 12-byte container header, then read the handle count.
        b.getInt(); b.getShort(); b.getShort(); b.getInt()
        // A negative count gives an empty range. Handles are read as unsigned, so bytes FF FF FF
        // FF become 4294967295, and reading stops quietly if the buffer is shorter than the count
        // claims.
        val count = b.getInt().coerceAtMost(5000)
        return (0 until count).mapNotNull { if (b.remaining() >= 4) b.getInt().toLong() and 0xFFFFFFFFL else null }
    }

    private fun downloadObject(handle: Long): Uri? {
        // PTP GetObject. toInt keeps the low 32 bits, which undoes the unsigned widening.
        val data = command(0x1009, intArrayOf(handle.toInt()), expectData = true)
        if (data.size < 12) return null
        // Drops the 12-byte container header, leaving the file bytes.
        val image = data.copyOfRange(12, data.size)
        // Only JPEG payloads (FF D8 start marker) are imported.
        if (image.size < 4 || image[0].toInt() and 0xff != 0xff || image[1].toInt() and 0xff != 0xd8) return null
        // Millis plus handle keeps names distinct across repeated imports.
        val name = "MimeVex_USB_${System.currentTimeMillis()}_$handle.jpg"
        val cv = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // On Android Q+ the row stays pending, hidden from other apps, until the bytes are
            // written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv) ?: return null
        try {
            resolver.openOutputStream(uri)?.use { it.write(image) } ?: error("Output stream gagal")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            return uri
        } catch (t: Throwable) { resolver.delete(uri, null, null); throw t }
    }

    /**
     * Sends one command container and reads the reply. Without a data phase one container is read,
     * which is the response. With a data phase the data container is read, then the response. Any
     * transfer failure or non-OK response throws. For GetObject with one param, length is 12 + 4 =
     * 16.
     */
    private fun command(code: Int, params: IntArray, expectData: Boolean): ByteArray {
        val conn = connection ?: error("USB camera belum terhubung")
        val out = outEp ?: error("PTP OUT endpoint tidak ditemukan")
        val input = inEp ?: error("PTP IN endpoint tidak ditemukan")
        val tx = transaction.getAndIncrement()
        val length = 12 + params.size * 4
        // Command container: length, type 1 (command), operation code, transaction id, params.
        val packet = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).apply {
            putInt(length); putShort(1); putShort(code.toShort()); putInt(tx); params.forEach { putInt(it) }
        }.array()
        // bulkTransfer returns a negative count on failure; the timeout is 5 seconds.
        if (conn.bulkTransfer(out, packet, packet.size, 5000) < 0) error("USB PTP command gagal")
        // 0x2001 is the PTP "OK" response code.
        if (!expectData) {
            val data = readContainer(conn, input)
            // The response code sits at byte 6, after the 4-byte length and 2-byte type.
            val response = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort(6).toInt() and 0xffff
            if (response != 0x2001) error("PTP response 0x${response.toString(16)}")
            return data
        }
        val data = readContainer(conn, input)
        val respData = readContainer(conn, input)
        val response = ByteBuffer.wrap(respData).order(ByteOrder.LITTLE_ENDIAN).getShort(6).toInt() and 0xffff
        if (response != 0x2001) error("PTP response 0x${response.toString(16)}")
        return data
    }

    /**
     * Reads one PTP container: first one USB packet, which holds the 12-byte header (whose first
     * field is the total length) and may hold data too, then the rest in chunks of at most 64 KiB.
     * For total 150000 and 512-byte packets the body reads are 65536, 65536 and 18416 bytes. A
     * short or failed read throws; the returned array always includes the header.
     */
    private fun readContainer(conn: UsbDeviceConnection, input: UsbEndpoint): ByteArray {
        // At least 12 bytes, so the header fits even if maxPacketSize is smaller.
        val first = ByteArray(maxOf(12, input.maxPacketSize))
        val firstRead = conn.bulkTransfer(input, first, first.size, 5000)
        if (firstRead < 12) error("USB PTP response terputus")
        val bb = ByteBuffer.wrap(first).order(ByteOrder.LITTLE_ENDIAN)
        val total = bb.getInt()
        // The 100,000,000-byte cap bounds the allocation below.
        if (total < 12 || total > 100_000_000) error("Ukuran PTP tidak valid: $total")
        val all = ByteArray(total)
        // minOf guards against a first packet that reports more bytes than the container length.
        var offset = minOf(firstRead, total)
        System.arraycopy(first, 0, all, 0, offset)
        while (offset < total) {
            val tmp = ByteArray(minOf(65536, total - offset))
            val n = conn.bulkTransfer(input, tmp, tmp.size, 10000)
            if (n <= 0) error("USB PTP data terputus")
            System.arraycopy(tmp, 0, all, offset, n)
            offset += n
        }
        return all
    }

    private fun ensureConnected() { if (!isConnected) error("Kamera USB belum terhubung") }

    /**
     * Returns the first interface of class 6 (still image) that has both a bulk IN and a bulk OUT
     * endpoint, or null. Other endpoint types, such as interrupt, are ignored.
     */
    private fun findPtpInterface(d: UsbDevice): Triple<UsbInterface, UsbEndpoint, UsbEndpoint>? {
        for (i in 0 until d.interfaceCount) {
            val iface = d.getInterface(i)
            val ptp = iface.interfaceClass == 6 || (iface.interfaceClass == 6 && iface.interfaceSubclass == 1)
            if (!ptp) continue
            var input: UsbEndpoint? = null; var output: UsbEndpoint? = null
            for (e in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(e)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    // If an interface has several bulk endpoints in one direction, the last one
                    // wins.
                    if (ep.direction == UsbConstants.USB_DIR_IN) input = ep else if (ep.direction == UsbConstants.USB_DIR_OUT) output = ep
                }
            }
            if (input != null && output != null) return Triple(iface, input, output)
        }
        return null
    }

    companion object {
        /**
         * Used both for the intent sent with the permission request and for the action check in
         * permissionReceiver.
         */
        private const val ACTION_USB_PERMISSION = "com.mimevex.android.USB_PTP_PERMISSION"
    }
}
