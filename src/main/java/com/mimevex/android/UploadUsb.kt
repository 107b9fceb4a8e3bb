package com.mimevex.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import com.mimevex.android.data.MimeVexLog
import com.mimevex.android.data.UsbPtpCameraManager
import kotlinx.coroutines.delay

/** The app's one USB PTP camera and what the Upload page shows of it. */
internal class UsbCameraState(context: Context) {
    val camera = UsbPtpCameraManager(context)
    val devices = mutableStateOf<List<UsbPtpCameraManager.CameraInfo>>(emptyList())
    val connected = mutableStateOf(false)
    val status = mutableStateOf("")
    val autoUpload = mutableStateOf(
        context.getSharedPreferences(UPLOAD_SETTINGS_PREFS, Context.MODE_PRIVATE).getBoolean("usb_auto_upload", false),
    )

    fun refresh() {
        devices.value = camera.cameras()
        if (connected.value && devices.value.isEmpty()) {
            camera.disconnect()
            connected.value = false
            status.value = "Kamera USB terlepas"
        }
    }
}

/**
 * Lists the cameras and keeps the list current while the shell shows: USB attach/detach refreshes
 * it, and a granted permission connects the camera.
 */
@Composable
internal fun UsbCameraEffects(context: Context, usb: UsbCameraState) {
    DisposableEffect(usb) {
        usb.refresh()
        val permission = usb.camera.permissionReceiver { device, granted ->
            val ok = granted && usb.camera.connect(device)
            usb.connected.value = ok
            usb.status.value = if (ok) "Kamera USB terhubung" else "Izin kamera USB ditolak atau gagal terhubung"
            MimeVexLog.write(context, "INFO", "USB_PERMISSION granted=$granted connected=$ok")
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) {
                when (intent?.action) {
                    UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.ACTION_USB_DEVICE_DETACHED -> usb.refresh()
                    else -> permission.onReceive(c, intent)
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction("com.mimevex.android.USB_PTP_PERMISSION")
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        UsbReceiverDisposable(context, receiver, usb.camera)
    }
}

/** While a camera is connected with Auto Upload on, new shots are queued (or listed) every 3 s. */
@Composable
internal fun UsbAutoImport(shell: MimeVexShellState, usb: UsbCameraState, form: UploadForm) {
    LaunchedEffect(usb.connected.value, usb.autoUpload.value) {
        while (usb.connected.value && usb.autoUpload.value) {
            val result = runCatching { usb.camera.pollAndImport() }
                .getOrElse { UsbPtpCameraManager.ImportResult(emptyList(), "Kamera USB: ${it.message ?: "error USB"}") }
            if (result.uris.isNotEmpty()) {
                val refusal = if (shell.licenseStore.hasAccess()) queueUploads(shell.context, form, result.uris) else "Lisensi diperlukan"
                if (refusal != null) {
                    form.files.value = (form.files.value + result.uris).distinctBy { it.toString() }
                    form.status.value = "${result.uris.size} foto kamera ditambahkan ke daftar. $refusal"
                } else {
                    form.status.value = "${result.uris.size} foto kamera masuk Antrean."
                }
            }
            usb.status.value = result.message
            delay(3_000)
        }
    }
}
