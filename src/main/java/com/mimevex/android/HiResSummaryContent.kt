/*
 * Renders the Hi-Res summary card body as a Compose column with a title, an explanatory note, a
 * row of counter mini cards and a footer about the last check. The three counts are plain Ints
 * captured when the object is built, so they change on screen only when a new instance is
 * composed. lastCheck and busy are MutableState read during composition, so updating either one
 * recomposes the footer. The compact flag chooses between a two-card row and a three-card row that
 * adds the match count.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
 * Body of the Hi-Res summary card: counters for active, completed and matching
 * requests plus the time of the last check.
 */
internal class HiResSummaryContent(
    private val compact: Boolean,
    private val activeComparisons: Int,
    private val completedCount: Int,
    private val matchCount: Int,
    private val lastCheck: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    /**
     * As an operator invoke, an instance is called directly like a composable function, as
     * instance(scope).
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "Ringkasan Hi-Res",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "Semua permintaan Hi-Res aktif ditampilkan pada bagian Permintaan Hi-Res. Kartu tetap terlihat walaupun file original ditemukan atau tidak cocok.",
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFF7A8088),
            )
            // Compact mode drops the match card and narrows the gaps from 12 dp to 8 dp, so two
            // cards share the width instead of three.
            if (compact) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each card has weight 1f, so the cards split whatever width is left after the
                    // spacing evenly, half each here and a third each in the wide row.
                    SummaryMiniCard(
                        title = "▱ ${activeComparisons} permintaan",
                        subtitle = "Aktif",
                        tint = Color(0xFFEAF2FF),
                        modifier = Modifier.weight(1f),
                    )
                    SummaryMiniCard(
                        title = "✓ ${completedCount} selesai",
                        subtitle = "Terkirim",
                        tint = Color(0xFFEAF8EF),
                        modifier = Modifier.weight(1f),
                    )
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    SummaryMiniCard(
                        title = "▱ ${activeComparisons} permintaan",
                        subtitle = "Aktif",
                        tint = Color(0xFFEAF2FF),
                        modifier = Modifier.weight(1f),
                    )
                    SummaryMiniCard(
                        title = "✓ ${completedCount} selesai",
                        subtitle = "Terkirim",
                        tint = Color(0xFFEAF8EF),
                        modifier = Modifier.weight(1f),
                    )
                    // The match counter is shown only in the wide layout, so compact screens never
                    // display it.
                    SummaryMiniCard(
                        title = "${matchCount} cocok",
                        subtitle = "Siap dikirim",
                        tint = Color(0xFFF3F4F6),
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // An empty or whitespace-only timestamp falls back to the placeholder, so the label is
            // never left without a value.
            val lastCheckText = lastCheck.value.ifBlank { "Belum ada" }
            // While busy is true a checking suffix follows the timestamp, for example "10:42 •
            // Memeriksa…"; reading both states here makes this line recompose whenever either
            // changes.
            val checkingSuffix = if (busy.value) " • Memeriksa…" else ""
            Text(
                text = "Pemeriksaan terakhir: ${lastCheckText}${checkingSuffix}",
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFF808894),
            )
        }
    }
}
