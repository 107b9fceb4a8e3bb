/*
 * Renders the body of a license status card: a headline with icon, the expiry label, an optional
 * remaining-days or trial-quota line and a fixed footer note. Values arrive precomputed in the
 * constructor, and the composable invoke operator lays them out in a padded column. Only the
 * active flag is observable state, so toggling it recomposes the view, while the other values
 * change only with a new instance.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * expiryLabel is shown verbatim, so any formatting must happen before construction.
 */
internal class LicenseCardBody(
    private val expiryLabel: String,
    private val daysRemaining: Long,
    private val trialRemaining: Int,
    private val active: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(modifier = Modifier.fillMaxWidth().padding(17.dp), verticalArrangement = Arrangement.spacedBy(9.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Reading active.value here subscribes this composable, so every colour and text
                // choice below flips together when the flag changes.
                Icon(if (active.value) Icons.Default.CheckCircle else Icons.Default.Info, contentDescription = null, tint = if (active.value) Color(0xFF18A84A) else Color(0xFF667085))
                Text(if (active.value) "Lisensi Aktif" else "Lisensi Belum Aktif", style = MaterialTheme.typography.titleLarge, color = if (active.value) Color(0xFF16803C) else Color(0xFF4B5563), fontWeight = FontWeight.ExtraBold)
            }
            Text("Masa Aktif Lisensi", color = Color.Gray, style = MaterialTheme.typography.labelMedium)
            Text(expiryLabel, style = MaterialTheme.typography.headlineSmall, color = if (active.value) Color(0xFF16803C) else Color(0xFF30343A), fontWeight = FontWeight.ExtraBold)
            // With daysRemaining 0 the line still shows "0 hari"; -1, or an inactive license,
            // hides it.
            if (active.value && daysRemaining >= 0) Text("Sisa masa aktif: $daysRemaining hari", color = Color(0xFF16803C), fontWeight = FontWeight.SemiBold)
            // This line needs inactive and a quota above zero, so it never appears together with
            // the days line.
            if (!active.value && trialRemaining > 0) Text("Kuota uji coba tersedia: $trialRemaining foto", color = Color(0xFF667085), style = MaterialTheme.typography.bodySmall)
            Text("Status lisensi diverifikasi melalui Cloudflare.", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        }
    }
}
