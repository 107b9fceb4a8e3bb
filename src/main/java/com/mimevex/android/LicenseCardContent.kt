/*
 * Renders one generated license record as a card body: a header row with the owner and an active
 * or expired status, then the device ID, the validity line, the license code and a button that
 * copies the code. The class holds the record, a date formatter and a Context, and its invoke
 * composable must run inside a Compose composition. Status is read from the wall clock during
 * composition, so it only changes when the card recomposes.
 */
package com.mimevex.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date

private class LicenseCardContent(
    private val record: GeneratedLicenseRecord,
    private val format: SimpleDateFormat,
    private val context: Context,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = record.owner.ifBlank { "PW" },
                    fontWeight = FontWeight.Bold,
                )

                // An expiry of 0 marks a lifetime license, which is always active.
                val now = System.currentTimeMillis()
                // A positive expiry is compared with the current time in milliseconds, and an
                // expiry equal to now counts as expired because the test is strictly greater.
                val active = record.expiryAt == 0L || record.expiryAt > now
                Text(
                    text = if (active) "Aktif" else "Kadaluarsa",
                    color = if (active) Color(0xFF18A84A) else Color(0xFFD32F2F),
                    fontWeight = FontWeight.Bold,
                )
            }
            Text(
                text = "Device ID: ${record.deviceId}",
                style = MaterialTheme.typography.bodySmall,
                color = Color.Gray,
            )
            // Lifetime records skip the day count and the date; other records show record.days and
            // expiryAt, formatted by the caller's SimpleDateFormat with its pattern and locale.
            Text(
                text = if (record.expiryAt == 0L) {
                    "Masa berlaku: Lifetime"
                } else {
                    "Masa berlaku: ${record.days} hari • ${format.format(Date(record.expiryAt))}"
                },
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = record.code,
                style = MaterialTheme.typography.labelMedium,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(
                    onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("MimeVex License", record.code))
                    },
                ) {
                    Text("Salin")
                }
            }
        }
    }
}
