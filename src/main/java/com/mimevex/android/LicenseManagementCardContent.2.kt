package com.mimevex.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Key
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.LicenseManagementCard(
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
        // Read-only, and edits are dropped. If the clipboard service is missing, the safe cast
        // gives null and copying does nothing.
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
        // Enabled only when not yet active, not busy, and the trimmed key has at least 6
        // characters. For example, "  AB12C " trims to 5 characters and stays disabled.
        Button(
            onClick = {
                scope.launch {
                    busyState.value = true
                    // Cleared before the attempt so a failure cannot show in the green left from
                    // an earlier success. While busy, an old message therefore shows gray.
                    messageSuccessState.value = false
                    // runCatching turns any thrown error into a failure result, so the steps after
                    // it still run. The key is sent as stored, untrimmed, even though the length
                    // check trims it.
                    runCatching { licenseStore.activateLicense(licenseKeyState.value) }
                        .onSuccess { statusText ->
                            onLicenseStateChange(true)
                            activeState.value = true
                            // Read only after activation succeeds, so the expiry comes from the
                            // license that was just stored.
                            expiryAtState.longValue = licenseStore.expiresAtMillis()
                            messageState.value = statusText
                            messageSuccessState.value = true
                        }
                        .onFailure { error -> messageState.value = error.message ?: "Aktivasi gagal. Coba ulangi lagi." }
                    // Runs after both success and failure, so the button is enabled again and the
                    // spinner goes away whatever the outcome.
                    busyState.value = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !activeState.value && !busyState.value && licenseKeyState.value.trim().length >= 6,
            colors = ButtonDefaults.buttonColors(containerColor = Blue)
        ) {
            if (busyState.value) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
                Spacer(Modifier.width(8.dp))
                Text("Memproses...")
            } else {
                Text("Aktifkan Lisensi")
            }
        }
        if (messageState.value.isNotBlank()) {
            Text(
                messageState.value,
                color = when {
                    // Success is checked before busy, so a success message always shows green.
                    messageSuccessState.value -> Color(0xFF188A3B)
                    busyState.value -> Color.Gray
                    else -> Color(0xFFB3261E)
                },
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
