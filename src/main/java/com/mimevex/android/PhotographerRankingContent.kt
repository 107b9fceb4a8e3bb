/*
 * Renders the top-ten photographer download ranking for the selected tree as a card section,
 * driven entirely by state holders the caller passes in. Each composition reads five shared states
 * and picks one body: a prompt to choose a tree, a loading spinner, an error, a
 * metrics-unavailable notice listing detected fields, or the ranked rows. The refresh button only
 * increments an int state. Whoever owns that state must observe it, run the fetch, and update the
 * loading, error and ranking states.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.mimevex.android.data.FotoYuApi

/**
 * All five holders are owned and written by the caller. This class only writes
 * rankingRefreshState, and reads the rest.
 */
class PhotographerRankingContent(
    private val rankingRefreshState: MutableIntState,
    private val rankingState: MutableState<FotoYuApi.TreeDownloadRanking?>,
    private val selectedTreeState: MutableState<FotoYuApi.Tree?>,
    private val loadingRankingState: MutableState<Boolean>,
    private val rankingErrorState: MutableState<String>
) {
    /**
     * The operator lets an instance be called like a composable function. The states are read at
     * the top, so any change to them recomposes this section.
     */
    @Composable
    operator fun invoke(card: ColumnScope) {
        val ranking = rankingState.value
            val selectedTree = selectedTreeState.value
            val loadingRanking = loadingRankingState.value
            val rankingError = rankingErrorState.value

            Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Peringkat 10 Teratas", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    // The total appears only when metricsAvailable is exactly true. A null
                    // ranking, or one with metrics unavailable, hides it.
                    if (ranking?.metricsAvailable == true) Text("${ranking.totalDownloads} download", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                    // The increment is the whole refresh signal, for example 3 becoming 4. The
                    // button is disabled with no tree or during loading, so taps cannot bump the
                    // counter mid-fetch.
                    IconButton(onClick = { rankingRefreshState.intValue++ }, enabled = selectedTree != null && !loadingRanking) {
                        RefreshIconContent(selectedTreeState)
                    }
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("#", color = Color.Gray, fontWeight = FontWeight.Bold, modifier = Modifier.width(28.dp))
                    Text("Fotografer", color = Color.Gray, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text("Download", color = Color.Gray, fontWeight = FontWeight.Bold)
                }
                HorizontalDivider(color = Color(0xFFE9EDF2))

                // The first matching branch wins, so loading outranks an error. An error in turn
                // outranks any ranking still held in state.
                when {
                    selectedTree == null -> Text("Cari dan pilih FotoTree asli FotoYu terlebih dahulu.", color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
                    // Here selectedTree is known to be non-null, because the first branch already
                    // handled null.
                    loadingRanking -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        Text("Membaca data unduhan FotoYu untuk ${selectedTree.name}...", color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
                    }
                    rankingError.isNotBlank() -> Text(rankingError, color = Color(0xFFB45309), style = MaterialTheme.typography.bodyMedium)
                    // This branch needs metricsAvailable to be explicitly false. A null ranking
                    // skips it and reaches the else branch.
                    ranking?.metricsAvailable == false -> {
                        Text(ranking?.message ?: "", color = Color(0xFFB45309), style = MaterialTheme.typography.bodyMedium)
                        // Both field lists are shown only when non-empty, joined with commas. If a
                        // list is null or empty, its line is omitted.
                        if (ranking?.observedAssociationFields?.isNotEmpty() == true) Text("Field relasi FotoTree yang terdeteksi: ${ranking?.observedAssociationFields?.joinToString(", ")}", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                        if (ranking?.observedMetricFields?.isNotEmpty() == true) Text("Field metrik yang terdeteksi: ${ranking?.observedMetricFields?.joinToString(", ")}", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                    }
                    // isNullOrEmpty covers both a null ranking and null rows. Either case moves on
                    // to the else branch.
                    !ranking?.rows.isNullOrEmpty() -> {
                        ranking?.rows?.forEach { row ->
                            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                // Ranks 1, 2 and 3 each get their own badge color. Every other
                                // rank, including any value outside 1 to 3, shares the neutral
                                // gray.
                                Surface(modifier = Modifier.size(30.dp), shape = CircleShape, color = when (row.rank) { 1 -> Color(0xFFFFF0C2); 2 -> Color(0xFFE8EDF4); 3 -> Color(0xFFFCE7D7); else -> Color(0xFFF3F4F6) }) {
                                    RankBadgeContent(row)
                                }
                                Spacer(Modifier.width(8.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(row.photographerName, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text("${row.photoCount} foto pada FotoTree", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                                }
                                // The download count is shown as a raw number with no formatting,
                                // so 12345 displays as "12345".
                                Text("${row.downloadCount}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                            }
                            HorizontalDivider(color = Color(0xFFF1F3F5))
                        }
                        // A null message renders as empty text, but that text still occupies a
                        // slot in the column.
                        Text(ranking?.message ?: "", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                        // A null count is treated as 0, so the warning appears only for a positive
                        // value. For example, 5 shows "5 download belum memiliki identitas
                        // fotografer."
                        if ((ranking?.unattributedDownloads ?: 0) > 0) Text("${ranking?.unattributedDownloads} download belum memiliki identitas fotografer.", color = Color(0xFFB45309), style = MaterialTheme.typography.bodySmall)
                    }
                    else -> ranking?.let { Text(it.message ?: "", color = Color(0xFFB45309), style = MaterialTheme.typography.bodyMedium) }
                }

                // This source note renders under every branch, including the prompt and the
                // loading state.
                Text(
                    "Sumber data: katalog dan counter yang dikembalikan langsung oleh API FotoYu untuk FotoTree terpilih. Tidak memakai transaksi/Event MimeVex Runner. Total pendapatan, omzet, dan harga jual tidak ditampilkan.",
                    color = Color(0xFF667085), style = MaterialTheme.typography.bodySmall
                )
        }
    }
}
