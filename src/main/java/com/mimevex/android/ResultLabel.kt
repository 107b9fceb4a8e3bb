/*
 * Shows a result message for a Hi-Res request, choosing its text and colour from whether it was
 * sent or matched.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class ResultLabel(
    private val sent: Boolean,
    private val comparison: HiResComparisonEntry,
    private val matched: Boolean,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = if (sent) {
                comparison.result.ifBlank { "Original berhasil dikirim ke FotoYu." }
            } else if (matched) {
                comparison.result.ifBlank { "File original cocok — siap dikirim ke FotoYu." }
            } else {
                comparison.result.ifBlank { "Belum ada file original yang cocok — menunggu file tersedia." }
            },
            modifier = Modifier.fillMaxWidth().padding(9.dp),
            color = if (sent || matched) Color(0xFF247445) else Color(0xFF93641E),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
