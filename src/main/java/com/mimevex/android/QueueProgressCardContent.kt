/*
 * Renders the body of an upload-queue progress card and picks its layout from the width it is
 * given. A header row shows a title and the percentage. Below it, a progress ring and a details
 * panel are either stacked or placed in one row, and a gray footer line sums up the queue. The
 * function keeps no state: it only forwards its parameters to QueueProgressRing and
 * QueueProgressDetails and uses total and status for the footer.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The BoxWithConstraintsScope receiver supplies maxWidth, so this must be called from inside a
 * BoxWithConstraints.
 */
@Composable
internal fun BoxWithConstraintsScope.QueueProgressCardContent(
    progress: Int,
    completed: Int,
    total: Int,
    speed: String,
    status: String,
    estimatedRemaining: Long,
) {
    // Narrow cards stack the ring above the details instead of side by side
    val compact = maxWidth < 470.dp
    // Compact cards also use less padding, 14dp per side instead of 17dp.
    Column(
        modifier = Modifier.fillMaxWidth().padding(if (compact) 14.dp else 17.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Progres Upload", color = Color(0xFF3B4148), fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)
            // progress is shown as passed, with no clamping to 0–100.
            Text("$progress%", color = Color(0xFF3B4148), fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)
        }
        if (compact) {
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The stacked ring is 116dp, smaller than the 132dp ring used in the wide row.
                QueueProgressRing(progress, completed, 116.dp)
            }
            QueueProgressDetails(progress, completed, total, speed, status, estimatedRemaining)
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                QueueProgressRing(progress, completed, 132.dp)
                // Only the wide layout weights the details panel, so it fills what remains of the
                // row. At a 500dp width that is 500 − 34 padding − 132 ring − 16 gap = 318dp.
                QueueProgressDetails(
                    progress,
                    completed,
                    total,
                    speed,
                    status,
                    estimatedRemaining,
                    Modifier.weight(1f),
                )
            }
        }
        Text(
            text = when {
                total == 0 -> "Tidak ada file yang menunggu upload"
                status == "Dihentikan" -> "Upload dihentikan • antrean tetap tersimpan"
                status == "Mengunggah" -> "Upload berjalan di background"
                else -> "$total file tersimpan di antrean"
            },
            color = Color.Gray,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
