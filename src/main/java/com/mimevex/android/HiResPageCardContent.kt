/*
 * Renders the body of the Hi-Res summary card: count tiles, a last-check status line, and a
 * per-event recap list sorted by count. All inputs come from the caller. The MutableState holders
 * are read during composition, so a change to any of them recomposes this content. The only write
 * is to pendingEventRecapDelete, which a row's button sets to that row's event key. What happens
 * with that key is decided by whatever observes the state.
 */
package com.mimevex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mimevex.android.data.ApiConfigStore

/**
 * The three counts are shown exactly as passed, with no clamping or formatting beyond string
 * interpolation. apiStore supplies the base URL, and hiResImageToken is passed along as the auth
 * token for recap thumbnails.
 */
@Composable
internal fun ColumnScope.HiResPageCardContent(
    compact: Boolean,
    activeComparisons: Int,
    completedCount: Int,
    matchCount: Int,
    lastCheck: MutableState<String>,
    busy: MutableState<Boolean>,
    eventHiResCounts: MutableState<Map<String, Int>>,
    hiResFotoTreeMetadata: MutableState<List<CachedFotoTreeMetadata>>,
    apiStore: ApiConfigStore,
    hiResImageToken: String,
    pendingEventRecapDelete: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Ringkasan Hi-Res", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(
            "Semua permintaan Hi-Res aktif ditampilkan pada bagian Permintaan Hi-Res. Kartu tetap terlihat walaupun file original ditemukan atau tidak cocok.",
            color = Color(0xFF7A8088),
            style = MaterialTheme.typography.bodySmall,
        )
        // Compact mode drops the "cocok" tile, so matchCount is not shown at all there. In both
        // modes, weight(1f) gives each tile an equal share of the row width.
        if (compact) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SummaryMiniCard("▱ $activeComparisons permintaan", "Aktif", Color(0xFFEAF2FF), Modifier.weight(1f))
                SummaryMiniCard("✓ $completedCount selesai", "Terkirim", Color(0xFFEAF8EF), Modifier.weight(1f))
            }
        } else {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                SummaryMiniCard("▱ $activeComparisons permintaan", "Aktif", Color(0xFFEAF2FF), Modifier.weight(1f))
                SummaryMiniCard("✓ $completedCount selesai", "Terkirim", Color(0xFFEAF8EF), Modifier.weight(1f))
                SummaryMiniCard("$matchCount cocok", "Siap dikirim", Color(0xFFF3F4F6), Modifier.weight(1f))
            }
        }
        // A blank lastCheck falls back to the placeholder text, and busy appends a status suffix.
        // For example, lastCheck "" with busy true renders "Pemeriksaan terakhir: Belum ada •
        // Memeriksa…".
        Text(
            "Pemeriksaan terakhir: ${lastCheck.value.ifBlank { "Belum ada" }}${if (busy.value) " • Memeriksa…" else ""}",
            color = Color(0xFF808894),
            style = MaterialTheme.typography.labelSmall,
        )
        HorizontalDivider(color = Color(0xFFEDEFF2))
        Text("Rekap Hi-Res per FotoTree/Event", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Text(
            "Jumlah kumulatif permintaan Hi-Res unik yang pernah ditemukan, dikelompokkan berdasarkan metadata FotoYu atau kecocokan nama file pada riwayat upload lokal. Rekap tetap ada setelah permintaan terkirim.",
            color = Color(0xFF7A8088),
            style = MaterialTheme.typography.bodySmall,
        )
        // An empty map shows only the hint text. No rows and no delete buttons are composed.
        if (eventHiResCounts.value.isEmpty()) {
            Text(
                "Belum ada rekap. Tekan Periksa Sekarang untuk memuat jumlah Hi-Res setiap Event.",
                color = Color(0xFF7A8088),
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // Entries are ordered by count, highest first. sortedByDescending is stable, so tied
            // counts keep the map's own iteration order. For example, {A=3, B=7, C=3} renders B,
            // A, C. Metadata is looked up per entry by its key and may be null.
            eventHiResCounts.value.entries.sortedByDescending { it.value }.forEach { entry ->
                val eventTree = findFotoTreeMetadataForRecap(hiResFotoTreeMetadata.value, entry.key)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(9.dp))
                        .background(Color(0xFFF5F7FA))
                        .padding(horizontal = 10.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The thumbnail is used only when metadata was found and at least one of its
                    // two URLs is non-blank. The profile photo is passed as the path and the cover
                    // as the fallbackPath. Otherwise the row shows a small folder icon instead.
                    if (eventTree != null && (eventTree.profilePhotoUrl.isNotBlank() || eventTree.coverUrl.isNotBlank())) {
                        FotoYuTreePhoto(
                            path = eventTree.profilePhotoUrl,
                            fallbackPath = eventTree.coverUrl,
                            modifier = Modifier.size(34.dp).clip(RoundedCornerShape(7.dp)),
                            baseUrl = apiStore.baseUrl(),
                            authToken = hiResImageToken,
                        )
                    } else {
                        Icon(Icons.Default.Folder, contentDescription = null, modifier = Modifier.size(18.dp), tint = Blue)
                    }
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        // The map key itself is the displayed title, capped at two lines.
                        Text(entry.key, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall, maxLines = 2)
                        // The date line appears only when metadata exists and its eventStartDate
                        // is non-blank. The raw value is passed through formatFotoTreeDate.
                        eventTree?.takeIf { it.eventStartDate.isNotBlank() }?.let { fotoTree ->
                            Text(
                                "Event: ${formatFotoTreeDate(fotoTree.eventStartDate)}",
                                color = Color(0xFF7A8088),
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 1,
                            )
                        }
                    }
                    Surface(shape = RoundedCornerShape(20.dp), color = Color(0xFFEAF2FF)) {
                        EventRecapCount(entry.value)
                    }
                    // The click only records the key in shared state and deletes nothing here.
                    // Tapping another row's button overwrites any key already pending.
                    IconButton(
                        onClick = { pendingEventRecapDelete.value = entry.key },
                        modifier = Modifier.size(34.dp),
                    ) {
                        EventRecapDeleteIcon(entry.key)
                    }
                }
            }
        }
    }
}
