/*
 * Renders two Compose parts of a licence screen: a header row with a refresh button, and a card
 * for copying the device ID, typing a licence key and activating it. Both read and write
 * MutableState holders passed in by the caller, so the same busy, active, key, expiry and message
 * state is shared between the UI and the suspend routines that update it. Refresh launches
 * launchLicenseAction in the given scope, which runs the cloud sync on the IO dispatcher and then
 * copies the store's values back into the holders. Activation calls activateLicense with the same
 * holders, and the busy flag disables both buttons while it is set.
 */
package com.mimevex.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Header of the licence card, called like a function through its operator invoke; it owns no state
 * and only forwards its holders to launchLicenseAction.
 */
internal class LicenseManagementCardContent(
    private val scope: CoroutineScope,
    private val licenseStore: LicenseStore,
    private val onLicenseStateChange: (Boolean) -> Unit,
    private val licenseKey: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val active: MutableState<Boolean>,
    private val expiryAt: MutableLongState,
    private val message: MutableState<String>,
    private val messageSuccess: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        card: ColumnScope
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Box(
                modifier = Modifier.size(58.dp).clip(RoundedCornerShape(16.dp)).background(Color(0xFFE1EBFA)),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.VpnKey, contentDescription = null, tint = Blue, modifier = Modifier.size(31.dp))
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the title column all remaining width, which pushes the refresh
            // button to the right edge of the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Lisensi MimeVex", color = Color(0xFF30343A), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.ExtraBold)
                Text("Aktivasi, hapus lisensi, dan periksa masa aktif perangkat", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
            }
            // Enabled only while busy is false, so a tap during a running request cannot start a
            // second overlapping sync on the same holders.
            IconButton(onClick = {
                scope.launch {
                    launchLicenseAction(
                        licenseStore = licenseStore,
                        onLicenseStateChange = onLicenseStateChange,
                        licenseKey = licenseKey,
                        busy = busy,
                        active = active,
                        expiryAt = expiryAt,
                        message = message,
                        messageSuccess = messageSuccess
                    )
                }
            }, enabled = !busy.value) { ManagementRefreshIcon() }
        }
    }
}

/** "Muat ulang": asks the licence server for this device's state and shows its answer. */
internal suspend fun launchLicenseAction(
    licenseStore: LicenseStore,
    onLicenseStateChange: (Boolean) -> Unit,
    licenseKey: MutableState<String>,
    busy: MutableState<Boolean>,
    active: MutableState<Boolean>,
    expiryAt: MutableLongState,
    message: MutableState<String>,
    messageSuccess: MutableState<Boolean>
) {
    // Busy is set before the sync so both buttons disable and the activate button shows its
    // spinner for the whole request.
    busy.value = true
    message.value = "Memeriksa status lisensi ke Cloudflare…"
    // Must be false here because the message colour checks success before busy; a leftover true
    // would show this progress text in green instead of grey.
    messageSuccess.value = false
    // withContext moves the blocking sync to an IO thread and resumes on the caller's dispatcher,
    // so the state writes below happen back on that dispatcher.
    val result = withContext(Dispatchers.IO) { licenseStore.syncWithCloud() }
    // Values are read from the store after the sync rather than from the result, so the UI shows
    // whatever the store now holds, and the parent is told the new active flag.
    active.value = licenseStore.isActive()
    onLicenseStateChange(active.value)
    licenseKey.value = licenseStore.key()
    expiryAt.longValue = licenseStore.expiryAt()
    message.value = result.message
    // Green only when the request succeeded and the licence is active; a successful reply with
    // active false is shown in red once busy is cleared.
    messageSuccess.value = result.success && result.active
    // Cleared last, so the buttons re-enable only after every holder has its new value.
    busy.value = false
}

@Composable
internal fun ManagementRefreshIcon() {
    Icon(Icons.Default.Refresh, contentDescription = "Muat ulang status lisensi", tint = Blue)
}

/**
 * Activation card: shows the device ID with a copy button, an input for the key, the activate
 * button and the latest status message, all driven by the shared holders.
 */
@Composable
internal fun ColumnScope.LicenseDeviceCardContent(
    deviceId: String,
    licenseKeyState: MutableState<String>,
    scope: CoroutineScope,
    licenseStore: LicenseStore,
    onLicenseStateChange: (Boolean) -> Unit,
    activeState: MutableState<Boolean>,
    context: Context,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String>,
    messageSuccessState: MutableState<Boolean>,
    expiryAtState: MutableLongState
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(17.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(Icons.Default.Key, contentDescription = null, tint = Blue)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Aktivasi Lisensi", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        }
        Text(
            if (activeState.value) "Lisensi sudah terhubung dengan perangkat ini." else "Masukkan kode lisensi yang diberikan setelah pembayaran diverifikasi admin.",
            color = Color.Gray,
            style = MaterialTheme.typography.bodySmall
        )
        // Read-only with a no-op change handler, so the ID can only be copied, not edited.
        OutlinedTextField(
            value = deviceId,
            onValueChange = { },
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            label = { Text("ID Perangkat") },
            trailingIcon = {
                IconButton(onClick = {
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
                        ?.setPrimaryClip(ClipData.newPlainText("Device ID", deviceId))
                }) { Icon(Icons.Default.ContentCopy, contentDescription = "Salin ID perangkat") }
            },
            singleLine = true
        )
        OutlinedTextField(
            value = licenseKeyState.value,
            onValueChange = { input -> if (!activeState.value) licenseKeyState.value = input.uppercase(Locale.US) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !activeState.value,
            readOnly = activeState.value,
            label = { Text("Kode Lisensi") },
            placeholder = { Text("KODE-LISENSI-ANDA") },
            singleLine = true
        )
        Button(
            onClick = {
                scope.launch {
                    activateLicense(licenseStore, onLicenseStateChange, busyState, messageState, messageSuccessState, licenseKeyState, activeState, expiryAtState)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !activeState.value && !busyState.value && licenseKeyState.value.trim().length >= 6,
            colors = ButtonDefaults.buttonColors(containerColor = Blue)
        ) {
            // While busy the label becomes a small white spinner plus "Memproses...".
            if (busyState.value) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
                Spacer(Modifier.width(8.dp))
                Text("Memproses...")
            } else {
                Text("Aktifkan Lisensi")
            }
        }
        // Shown only when non-blank; the colour is green on success, grey while busy, and red
        // otherwise, in that order of precedence.
        if (messageState.value.isNotBlank()) {
            Text(
                messageState.value,
                color = when {
                    messageSuccessState.value -> Color(0xFF188A3B)
                    busyState.value -> Color.Gray
                    else -> Color(0xFFB3261E)
                },
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
