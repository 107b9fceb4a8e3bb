/*
 * Renders the upload-source picker and, when the USB camera source is chosen, the camera
 * connection and auto-upload controls. All state lives in MutableState holders and
 * SharedPreferences handed in by the caller, so the panel reads and writes values it does not own
 * and recomposes when they change. Choosing the USB source turns off folder auto-detect in memory,
 * in its store and in its service. Connecting goes through UsbPtpCameraManager, which checks
 * permission before any connect attempt. The auto-upload switch only works while a camera is
 * connected, and it saves its value under "usb_auto_upload".
 */
package com.mimevex.android

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mimevex.android.data.FolderAutoDetectService
import com.mimevex.android.data.FolderAutoDetectStore
import com.mimevex.android.data.MimeVexLog
import com.mimevex.android.data.UsbPtpCameraManager

/**
 * Keeps no state of its own, so every write to these holders is seen by any other code reading the
 * same instances.
 */
internal class UploadMethodPanel(
    private val method: MutableState<String>,
    private val context: Context,
    private val screenConfiguration: Configuration,
    private val folderAutoEnabled: MutableState<Boolean>,
    private val usbDevices: MutableState<List<UsbPtpCameraManager.CameraInfo>>,
    private val usbCamera: UsbPtpCameraManager,
    private val usbConnected: MutableState<Boolean>,
    private val usbStatus: MutableState<String>,
    private val usbAutoUpload: MutableState<Boolean>,
    private val settingsPrefs: SharedPreferences
) {
    /**
     * The method string is compared with the exact literals "File Memori" and "USB Kamera". Any
     * other value leaves both chips unselected and hides the whole USB section.
     */
    @Composable
    operator fun invoke(uploadPanel: ColumnScope) {
        Text("Sumber Upload", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // remember keeps one lambda instance across recompositions, so the chip's onClick only
        // changes identity when the method holder itself is replaced.
        val selectMemoryMethod = remember(method) { { method.value = "File Memori" } }
        val selectUsbMethod = remember(method, context) {
            {
                method.value = "USB Kamera"
                // Folder auto-detect is switched off while the USB camera is the upload source
                if (folderAutoEnabled.value) {
                    // The steps run in this order: clear the in-memory flag, update
                    // FolderAutoDetectStore, stop FolderAutoDetectService, then log.
                    folderAutoEnabled.value = false
                    FolderAutoDetectStore.setEnabled(context, false)
                    FolderAutoDetectService.stop(context)
                    // This is logged only when the flag was on beforehand, so repeated taps on the
                    // USB chip write no further log lines.
                    MimeVexLog.write(context, "INFO", "FOLDER_AUTO_TOGGLE enabled=false reason=METHOD_USB_CAMERA")
                }
            }
        }
        // Narrow screens stack the method chips vertically
        if (screenConfiguration.screenWidthDp < 440) {
            // For example, screenWidthDp 411 gives this column of full-width chips, while 600
            // takes the Row branch below.
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                FilterChip(
                    selected = method.value == "File Memori",
                    onClick = selectMemoryMethod,
                    label = { Text("File memori") },
                    modifier = Modifier.fillMaxWidth(),
                    leadingIcon = { Icon(Icons.Default.CloudUpload, null) }
                )
                FilterChip(
                    selected = method.value == "USB Kamera",
                    onClick = selectUsbMethod,
                    label = { Text("USB kamera") },
                    modifier = Modifier.fillMaxWidth(),
                    leadingIcon = { Icon(Icons.Default.PhotoCamera, null) }
                )
            }
        } else {
            // Giving each chip weight(1f) splits the row width equally between the two.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilterChip(
                    selected = method.value == "File Memori",
                    onClick = selectMemoryMethod,
                    label = { Text("File memori") },
                    modifier = Modifier.weight(1f),
                    leadingIcon = { Icon(Icons.Default.CloudUpload, null) }
                )
                FilterChip(
                    selected = method.value == "USB Kamera",
                    onClick = selectUsbMethod,
                    label = { Text("USB kamera") },
                    modifier = Modifier.weight(1f),
                    leadingIcon = { Icon(Icons.Default.PhotoCamera, null) }
                )
            }
        }
        if (method.value == "USB Kamera") {
            Text("Hubungkan DSLR/mirrorless melalui USB OTG/PTP. Foto baru dapat masuk Antrean secara otomatis.", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            // With no detected devices, a hint is shown in place of any connect buttons.
            if (usbDevices.value.isEmpty()) {
                Text("Belum ada kamera PTP terdeteksi. Pastikan kabel USB OTG mendukung transfer data.", style = MaterialTheme.typography.bodySmall)
            } else {
                usbDevices.value.forEach { cam ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(cam.label, modifier = Modifier.weight(1f), maxLines = 2, style = MaterialTheme.typography.bodySmall)
                        // The handler is keyed on cam, so each device row keeps its own handler
                        // bound to that device.
                        val onClick = remember(usbCamera, cam) {
                            {
                                // Without permission, the tap only requests it and makes no
                                // connect call in that branch, so connecting needs another tap.
                                if (usbCamera.hasPermission(cam.device)) {
                                    val ok = usbCamera.connect(cam.device)
                                    // The Boolean from connect sets both the shared connected flag
                                    // and the status text. For example, false shows "Gagal
                                    // menghubungkan kamera".
                                    usbConnected.value = ok
                                    usbStatus.value = if (ok) "Kamera USB terhubung" else "Gagal menghubungkan kamera"
                                } else {
                                    usbCamera.requestPermission(cam.device)
                                }
                            }
                        }
                        // usbConnected is a single shared flag, so once any camera connects, every
                        // device's button is disabled and reads "Terhubung".
                        OutlinedButton(
                            onClick = onClick,
                            enabled = !usbConnected.value
                        ) { Text(if (usbConnected.value) "Terhubung" else "Hubungkan") }
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Auto Upload Kamera", fontWeight = FontWeight.SemiBold)
                    Text(
                        if (usbAutoUpload.value) "Aktif • foto baru diproses otomatis" else "Nonaktif • menunggu proses manual",
                        color = if (usbAutoUpload.value) Color(0xFF18A84A) else Color.Gray,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The in-memory value is set first so the switch updates at once. The preference
                // is then written with apply(), which commits asynchronously, and the toggle is
                // logged along with the current connection state.
                val onCheckedChange = remember(usbAutoUpload, settingsPrefs, context) {
                    { enabled: Boolean ->
                        usbAutoUpload.value = enabled
                        settingsPrefs.edit().putBoolean("usb_auto_upload", enabled).apply()
                        MimeVexLog.write(context, "INFO", "USB_AUTO_UPLOAD_TOGGLE enabled=$enabled connected=${usbConnected.value}")
                        usbStatus.value = if (enabled) "Auto Upload kamera aktif" else "Auto Upload kamera nonaktif"
                    }
                }
                // The switch is disabled while no camera is connected, but it still shows the
                // saved checked state.
                Switch(
                    checked = usbAutoUpload.value,
                    onCheckedChange = onCheckedChange,
                    enabled = usbConnected.value
                )
            }
            // A status that is empty or only whitespace hides this line.
            if (usbStatus.value.isNotBlank()) {
                // The status text uses Blue while connected and gray otherwise, so the same
                // message reads differently depending on connection state.
                Text(usbStatus.value, color = if (usbConnected.value) Blue else Color.Gray, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
