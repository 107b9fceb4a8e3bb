/*
 * Draws the dashboard's upload-time recap card from values the caller has already computed: a
 * title row with a button to the queue page, period filter chips, a text describing the chosen
 * period, summary totals and a list of session cards. The selected period lives in the caller's
 * recapPeriod state. A chip click only writes that shared value, and reading it here makes the
 * chips and period text redraw. The counts, durations and session list are shown as given; nothing
 * here filters them by period. Content is a ColumnScope extension, so it must be called inside a
 * Column's content.
 */
package com.mimevex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Content of the upload-time recap card on the dashboard. */
internal class DashboardRecapContent(
    private val wide: Boolean,
    private val totalDuration: Long,
    private val uploadSessions: List<UploadSessionSummary>,
    private val onPage: (String) -> Unit,
    private val recapPeriod: MutableState<String>,
    private val completedCount: Int,
    private val avgUpload: Long,
) {
    @Composable
    fun ColumnScope.Content() {
        // Wide layouts get 18 dp of padding instead of 14. The 12 dp spacing applies between every
        // direct child below, including the Spacers added between session cards.
        Column(
            modifier = Modifier.padding(if (wide) 18.dp else 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Inside the Row this is the RowScope weight. The title column takes all the width
                // the button leaves, so long titles wrap instead of pushing the button off the
                // card.
                Column(Modifier.weight(1f)) {
                    Text("◷  Rekap Waktu Upload", fontWeight = FontWeight.Bold, color = Color(0xFF172B4D), style = MaterialTheme.typography.titleMedium)
                    Text("Ringkasan durasi upload foto berdasarkan periode", style = MaterialTheme.typography.bodySmall, color = Color(0xFF697586))
                }
                // Only passes the page name to onPage; the navigation itself is up to the caller.
                TextButton(
                    onClick = { onPage("Antrean") },
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) { Text("Antrean", style = MaterialTheme.typography.labelMedium, color = Color(0xFF0F172A)) }
            }
            // Time filter chips
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each label is also the value stored in recapPeriod. The selection check, the
                // click handler and the when below all compare these exact strings, so renaming a
                // label means changing the when branches too.
                listOf("Semua", "Hari Ini", "7 Hari", "1 Bulan").forEach { tab ->
                    val selected = recapPeriod.value == tab
                    // Clipping before background gives the pill shape, and putting clickable
                    // before padding makes the whole padded pill respond to taps.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(if (selected) Color(0xFF165DCC) else Color(0xFFF1F4F8))
                            .clickable { recapPeriod.value = tab }
                            .padding(horizontal = 14.dp, vertical = 9.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            tab,
                            style = MaterialTheme.typography.labelLarge,
                            color = if (selected) Color.White else Color(0xFF475467),
                            maxLines = 1,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        )
                    }
                }
            }
            // Any value other than the three listed labels falls to the else text, including
            // "Semua" and an unexpected string left in the shared state.
            Text(
                when (recapPeriod.value) {
                    "Hari Ini" -> "Periode: hari ini"
                    "7 Hari" -> "Periode: 7 hari kalender terakhir"
                    "1 Bulan" -> "Periode: satu bulan terakhir"
                    else -> "Periode: semua riwayat yang masih tersimpan (hingga 1 bulan)"
                },
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFF697586),
            )
            // Totals; on narrow layouts the total duration gets its own full-width card
            if(wide){
                // Each weight(1f) card gets an equal share of the width. With three cards, each
                // gets a third of the width left after the two 10 dp gaps.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top){
                    SummaryMiniCard("Foto selesai", completedCount.toString(), Modifier.weight(1f))
                    SummaryMiniCard("Rata-rata/foto", formatDuration(avgUpload), Modifier.weight(1f))
                    SummaryMiniCard("Durasi total", formatDuration(totalDuration), Modifier.weight(1f))
                }
            }else{
                // Only two cards share this row, so each gets half the width minus one 10 dp gap.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top){
                    SummaryMiniCard("Foto selesai", completedCount.toString(), Modifier.weight(1f))
                    SummaryMiniCard("Rata-rata/foto", formatDuration(avgUpload), Modifier.weight(1f))
                }
                SummaryMiniCard("Durasi total", formatDuration(totalDuration), Modifier.fillMaxWidth())
            }
            HorizontalDivider(color = Color(0xFFE8EDF3))
            // The count comes straight from uploadSessions.size, so with an empty list the header
            // reads "0 sesi" above the empty-state message.
            Text(
                "Rincian sesi upload • ${uploadSessions.size} sesi",
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF344054),
            )
            if (uploadSessions.isEmpty()) {
                Text(
                    "Belum ada foto berhasil di-upload dalam periode ini.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF697586),
                )
            } else {
                // Each 4 dp Spacer is also a Column child, so the 12 dp spacing applies on both
                // sides of it. That puts 12 + 4 + 12 = 28 dp between session cards, while the
                // first card sits 12 dp below the header.
                for (idx in uploadSessions.indices) {
                    if (idx > 0) Spacer(Modifier.height(4.dp))
                    UploadSessionSummaryCard(uploadSessions[idx])
                }
            }
        }
    }
}
