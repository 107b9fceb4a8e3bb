/*
 * Draws the header at the top of the upload queue list: a progress card that sums up the upload,
 * then four tappable status cards that set a shared filter string. Counts and flags are captured
 * by value when the object is built. The list, speed, pause and filter values are held as
 * MutableState and read during composition, so changes to them recompose this header. Tapping a
 * card writes its label into `filter`. A card is drawn as selected when `filter.value` equals its
 * label. The layout is picked first by `wide`, then by `pageWidth` on narrow screens.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.FileCopy
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.mimevex.android.data.QueueStore

/**
 * Header item of the queue list: the upload progress card followed by the status filter cards.
 */
internal class QueuePageItemContent(
    private val wide: Boolean,
    private val overall: Int,
    private val completed: Int,
    private val uploadActive: Boolean,
    private val ready: Boolean,
    private val estimatedRemaining: Long,
    private val items: MutableState<List<QueueStore.Item>>,
    private val uploadSpeed: MutableState<String>,
    private val uploadPaused: MutableState<Boolean>,
    private val waiting: Int,
    private val filter: MutableState<String>,
    private val failed: Int,
    private val duplicates: Int,
    private val pageWidth: Dp,
) {
    /**
     * Renders the whole header from the captured fields. It returns nothing and only emits UI, so
     * it can be called as a function from inside a lazy list item.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // In the wide layout the progress card and the filter panel sit side by side. With weights
        // of 1.25 and 1, the progress card gets 1.25/2.25 ≈ 56% of the row after the 14dp gap, and
        // the panel gets ≈ 44%.
        if (wide) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                // The status text checks `uploadActive` before `uploadPaused`. If both are true,
                // the card shows "Mengunggah". "Siap" shows only when neither is true, whatever
                // `ready` holds. The file total is the current size of `items`, not `overall`.
                QueueProgressCard(overall, completed, items.value.size, uploadSpeed.value, if (uploadActive) "Mengunggah" else if (uploadPaused.value) "Dihentikan" else "Siap", estimatedRemaining, Modifier.weight(1.25f))
                // `Modifier.weight` is available here only because this Column is a direct child
                // of the Row. The same panel in the narrow branch cannot use it.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The title and hint text appear again in the narrow branch. Wording or
                    // styling changes must be made in both places to keep the layouts alike.
                    Text(
                        "Filter Antrean",
                        color = Color(0xFF343A40),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        "Pilih status untuk menyaring daftar file.",
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The four cards form a 2×2 grid. Each card's weight of 1 splits its row
                    // evenly after the 8dp gap.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // The label, the selection test and the click lambda must use the same
                        // string. If one changes alone, the card stops showing as selected after
                        // it is tapped.
                        QueueMetricCard(
                            "Menunggu",
                            waiting,
                            Color(0xFFF47B20),
                            Color(0xFFFFF3E8),
                            Icons.Default.Schedule,
                            filter.value == "Menunggu",
                            { filter.value = "Menunggu" },
                            Modifier.weight(1f),
                        )
                        // This card shows `completed`, the same count passed to the progress card,
                        // so both always show the same number.
                        QueueMetricCard(
                            "Selesai",
                            completed,
                            Color(0xFF18B957),
                            Color(0xFFEAF8EF),
                            Icons.Default.CheckCircle,
                            filter.value == "Selesai",
                            { filter.value = "Selesai" },
                            Modifier.weight(1f),
                        )
                    }
                    // The second row holds the failed and duplicate cards. The card order,
                    // Menunggu, Selesai, Gagal, Duplikat, is the same in all three layouts.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        QueueMetricCard(
                            "Gagal",
                            failed,
                            Color(0xFFEF343D),
                            Color(0xFFFFEEEE),
                            Icons.Default.Error,
                            filter.value == "Gagal",
                            { filter.value = "Gagal" },
                            Modifier.weight(1f),
                        )
                        // The duplicate card takes its accent colour from `Blue` and uses a fixed
                        // hex colour for its background, like the other cards.
                        QueueMetricCard(
                            "Duplikat",
                            duplicates,
                            Blue,
                            Color(0xFFEBF3FF),
                            Icons.Default.FileCopy,
                            filter.value == "Duplikat",
                            { filter.value = "Duplikat" },
                            Modifier.weight(1f),
                        )
                    }
                }
            }
        } else {
            // In the narrow layout the progress card stacks above the filter panel with a 10dp
            // gap, and it is given the full width.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                QueueProgressCard(overall, completed, items.value.size, uploadSpeed.value, if (uploadActive) "Mengunggah" else if (uploadPaused.value) "Dihentikan" else "Siap", estimatedRemaining, Modifier.fillMaxWidth())
                // This panel has no weight or width modifier. Its children decide how they fill
                // the space.
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        "Filter Antrean",
                        color = Color(0xFF343A40),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        "Pilih status untuk menyaring daftar file.",
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Very narrow pages stack the filter cards; otherwise they go two per row.
                    if (pageWidth < 360.dp) {
                        // Example: a `pageWidth` of 340dp takes this branch and stacks all four
                        // cards at full width. A width of exactly 360dp is not less than 360dp, so
                        // it uses the two-per-row grid.
                        QueueMetricCard(
                            "Menunggu",
                            waiting,
                            Color(0xFFF47B20),
                            Color(0xFFFFF3E8),
                            Icons.Default.Schedule,
                            filter.value == "Menunggu",
                            { filter.value = "Menunggu" },
                            Modifier.fillMaxWidth(),
                        )
                        // Each stacked card uses `fillMaxWidth` instead of a weight, since weights
                        // only apply inside a Row.
                        QueueMetricCard(
                            "Selesai",
                            completed,
                            Color(0xFF18B957),
                            Color(0xFFEAF8EF),
                            Icons.Default.CheckCircle,
                            filter.value == "Selesai",
                            { filter.value = "Selesai" },
                            Modifier.fillMaxWidth(),
                        )
                        // The failed card here uses the same colours, icon and filter value as in
                        // the wide layout, so only its width differs.
                        QueueMetricCard(
                            "Gagal",
                            failed,
                            Color(0xFFEF343D),
                            Color(0xFFFFEEEE),
                            Icons.Default.Error,
                            filter.value == "Gagal",
                            { filter.value = "Gagal" },
                            Modifier.fillMaxWidth(),
                        )
                        // This is the last stacked card. Column spacing puts 8dp between each card
                        // and the one above it.
                        QueueMetricCard(
                            "Duplikat",
                            duplicates,
                            Blue,
                            Color(0xFFEBF3FF),
                            Icons.Default.FileCopy,
                            filter.value == "Duplikat",
                            { filter.value = "Duplikat" },
                            Modifier.fillMaxWidth(),
                        )
                    } else {
                        // From 360dp up, the narrow layout uses the same 2×2 grid as the wide one.
                        // For a row W wide, each card gets (W − 8dp)/2. For example, a 400dp row
                        // gives two 196dp cards.
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            QueueMetricCard(
                                "Menunggu",
                                waiting,
                                Color(0xFFF47B20),
                                Color(0xFFFFF3E8),
                                Icons.Default.Schedule,
                                filter.value == "Menunggu",
                                { filter.value = "Menunggu" },
                                Modifier.weight(1f),
                            )
                            QueueMetricCard(
                                "Selesai",
                                completed,
                                Color(0xFF18B957),
                                Color(0xFFEAF8EF),
                                Icons.Default.CheckCircle,
                                filter.value == "Selesai",
                                { filter.value = "Selesai" },
                                Modifier.weight(1f),
                            )
                        }
                        // This second row matches the wide branch's second row exactly. Only the
                        // text around the cards and the progress card's position differ.
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            QueueMetricCard(
                                "Gagal",
                                failed,
                                Color(0xFFEF343D),
                                Color(0xFFFFEEEE),
                                Icons.Default.Error,
                                filter.value == "Gagal",
                                { filter.value = "Gagal" },
                                Modifier.weight(1f),
                            )
                            // The duplicate card comes last here as well, which keeps its position
                            // the same whichever layout is shown.
                            QueueMetricCard(
                                "Duplikat",
                                duplicates,
                                Blue,
                                Color(0xFFEBF3FF),
                                Icons.Default.FileCopy,
                                filter.value == "Duplikat",
                                { filter.value = "Duplikat" },
                                Modifier.weight(1f),
                            )
                        }
                    }
                }
            }
        }
    }
}
