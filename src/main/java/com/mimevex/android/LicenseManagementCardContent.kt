package com.mimevex.android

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
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
                // Decorative icon with a null description, so accessibility services skip it; the
                // title beside it carries the meaning.
                Icon(Icons.Default.VpnKey, contentDescription = null, tint = Blue, modifier = Modifier.size(31.dp))
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column whatever width is left after the 58dp icon box, the
            // 14dp spacer and the button, so a long subtitle wraps instead of pushing the button
            // off the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Lisensi MimeVex", color = Color(0xFF30343A), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.ExtraBold)
                Text("Aktivasi, hapus lisensi, dan periksa masa aktif perangkat", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
            }
            // Enabled only while busy holds false. Reading busy.value during composition makes the
            // button recompose, and re-enable, whenever that state changes.
            IconButton(onClick = {
                scope.launch {
                    // Runs in the supplied scope rather than in composition, so the action can
                    // suspend. Every state holder is handed over so it can update them.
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
