package com.mimevex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Counts are shown through toString as given, with no clamping or formatting.
 */
private class DashboardCardContent(
    private val wide: Boolean,
    private val waiting: Int,
    private val preparing: Int,
    private val uploading: Int,
    private val photoDone: Int,
    private val videoDone: Int,
    private val failed: Int,
    private val duplicate: Int
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(modifier = Modifier.padding(if (wide) 18.dp else 14.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f lets the title column take whatever width the date leaves, so long
                // titles wrap instead of pushing the date off the end of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Ringkasan aktivitas", color = Color(0xFF172B4D), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
                    Text("Status upload MimeVex hari ini", color = Color(0xFF697586), style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.width(8.dp))
                Text(todayDateText(), color = Blue, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
            }
            Spacer(Modifier.height(14.dp))
            // Wide shows all four cards in one row; otherwise they split two per row, keeping the
            // same order and colours.
            if (wide) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each card takes an equal share of the row. With four cards, the three 10dp
                    // gaps come out of the width first.
                    StatCard("▣", "Foto Berhasil", photoDone.toString(), Color(0xFF138AF4), Modifier.weight(1f))
                    StatCard("▮", "Video Berhasil", videoDone.toString(), Color(0xFF8B5CF6), Modifier.weight(1f))
                    StatCard("×", "Gagal", failed.toString(), Color(0xFFE04455), Modifier.weight(1f))
                    StatCard("◫", "Duplikat", duplicate.toString(), Color(0xFFDC8A24), Modifier.weight(1f))
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    StatCard("▣", "Foto Berhasil", photoDone.toString(), Color(0xFF138AF4), Modifier.weight(1f))
                    StatCard("▮", "Video Berhasil", videoDone.toString(), Color(0xFF8B5CF6), Modifier.weight(1f))
                }
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    StatCard("×", "Gagal", failed.toString(), Color(0xFFE04455), Modifier.weight(1f))
                    StatCard("◫", "Duplikat", duplicate.toString(), Color(0xFFDC8A24), Modifier.weight(1f))
                }
            }
            // The in-progress counts appear only in this footer line, never as cards.
            Spacer(Modifier.height(10.dp))
            Text(
                "Menunggu $waiting • Menyiapkan $preparing • Uploading $uploading",
                color = Color(0xFF697586),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
