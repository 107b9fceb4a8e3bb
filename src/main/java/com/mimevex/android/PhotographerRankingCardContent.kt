/*
 * Renders the tree-picking part of a photographer ranking card: a search field with a "Cari"
 * button, a list of recently used trees, a list of search results, and a line confirming the
 * chosen tree. The function keeps no state of its own and makes no network calls. It only reads
 * and writes the MutableState holders passed in, so the caller owns every value. Pressing "Cari"
 * only increments searchNonce. The result list is built from whatever the caller places in trees,
 * and the progress bar and message follow searching and eventMessage. Choosing a tree clears trees
 * and ranking, and editing the text clears the choice, so a ranking never stays attached to a tree
 * that is no longer selected.
 */
package com.mimevex.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
 * A blank token disables both the text field and the search button, so no search can start without
 * it. cachedFotoTrees is only read here, and at most its first six entries are shown.
 */
@Composable
fun PhotographerRankingCardContent(
    cachedFotoTrees: List<FotoYuApi.Tree>,
    token: String,
    selectedTree: MutableState<FotoYuApi.Tree?>,
    ranking: MutableState<FotoYuApi.TreeDownloadRanking?>,
    rankingError: MutableState<String>,
    query: MutableState<String>,
    searchNonce: MutableIntState,
    trees: MutableState<List<FotoYuApi.Tree>>,
    eventMessage: MutableState<String>,
    searching: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The star badge is drawn inside a rounded Surface, and its padding makes the tile
            // larger than the 24dp icon.
            Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFFFFF4D6)) {
                    Icon(
                        Icons.Default.Star,
                        contentDescription = null,
                        tint = PremiumGold,
                        modifier = Modifier.padding(10.dp).size(24.dp)
                    )
                }
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the title column take all width left after the badge and spacer, so
            // long subtitles wrap instead of pushing the badge out.
            Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Ranking Fotografer",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Text(
                        "Top 10 berdasarkan download pada FotoTree asli FotoYu",
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
        }
        Text(
            "Pilih FotoTree / Event FotoYu",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge
        )
        // The field takes the remaining width through weight(1f), and the button is set to 56dp
        // high so it lines up with the outlined field.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
                    // The selected tree is read once per recomposition. The trailing icon branches
                    // on this snapshot, while the label reads selectedTree.value again, and both
                    // give the same answer within one pass.
                    val tree = selectedTree.value

                    // A selected tree's name takes priority over the query. The first edit clears
                    // the selection and the old ranking, and the edited text becomes the query.
                    // For example, with "Paskibraka" selected, deleting one character makes
                    // selectedTree null and sets query to "Paskibrak".
                    OutlinedTextField(
                        value = tree?.name ?: query.value,
                        onValueChange = {
                            selectedTree.value = null
                            ranking.value = null
                            rankingError.value = ""
                            query.value = it
                        },
                        modifier = Modifier.weight(1f),
                        enabled = token.isNotBlank(),
                        label = {
                            Text(
                                if (selectedTree.value == null) {
                                    "Cari FotoTree FotoYu"
                                } else {
                                    "FotoTree terpilih"
                                }
                            )
                        },
                        placeholder = { Text("Contoh: peringatan hari jadi paskibraka") },
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        trailingIcon = {
                            when {
                                // The when checks the selection first, so a selected tree always
                                // shows the check icon and never the clear button. To leave a
                                // selection, the user has to edit the text.
                                tree != null -> {
                                    Icon(
                                        Icons.Default.CheckCircle,
                                        contentDescription = "Tree terpilih",
                                        tint = PremiumGold
                                    )
                                }

                                // The clear button appears only when nothing is selected and the
                                // query has non-whitespace text. It also resets results, ranking,
                                // error and message, so the card returns to its empty state.
                                query.value.isNotBlank() -> {
                                    IconButton(
                                        onClick = {
                                            query.value = ""
                                            trees.value = emptyList()
                                            ranking.value = null
                                            rankingError.value = ""
                                            eventMessage.value = ""
                                        }
                                    ) {
                                        Icon(
                                            Icons.Default.Close,
                                            contentDescription = "Hapus pencarian"
                                        )
                                    }
                                }
                            }
                        },
                        singleLine = true
                    )
                    // Each press increments the counter, so its value changes even when the same
                    // query is searched twice. The button is enabled only with a token, at least
                    // two characters after trimming, and no search in progress. For example, " a "
                    // trims to "a" and keeps it disabled, while "ab" enables it.
                    Button(
                        onClick = { searchNonce.intValue++ },
                        modifier = Modifier.height(56.dp),
                        enabled = token.isNotBlank() && query.value.trim().length >= 2 && !searching.value,
                    ) {
                        Text("Cari")
                    }
                }
        // The progress bar is shown only while searching is true.
        if (searching.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // The message Text is always composed, even when empty. It turns amber when the message
        // contains "gagal" or "belum aktif" in any letter case, and is gray otherwise.
        Text(
            eventMessage.value,
            color = if (eventMessage.value.contains("gagal", ignoreCase = true) || eventMessage.value.contains(
                    "belum aktif",
                    ignoreCase = true
                )
            ) Color(0xFFB45309) else Color.Gray,
            style = MaterialTheme.typography.bodySmall
        )

        // Recently used trees appear only when nothing is selected, no search results are pending,
        // and no search is running. Any non-empty result list replaces them.
        if (
            selectedTree.value == null &&
            cachedFotoTrees.isNotEmpty() &&
            trees.value.isEmpty() &&
            !searching.value
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "FotoTree yang pernah dipakai di Upload",
                    color = Color(0xFF475467),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium
                )
                // take(6) caps the list at six cards, whatever the size of the cache.
                cachedFotoTrees.take(6).forEach { cachedTree ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The tree is stored and query is set to its name, so the field
                                // shows the same text whether or not a tree is selected. Results,
                                // ranking and error are cleared so an earlier tree's data does not
                                // stay on screen.
                                selectedTree.value = cachedTree
                                query.value = cachedTree.name
                                trees.value = emptyList()
                                ranking.value = null
                                rankingError.value = ""
                                eventMessage.value = "FotoTree tersimpan dipilih: ${cachedTree.name}"
                            },
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFF8FAFC)),
                        border = BorderStroke(1.dp, Color(0xFFE5EAF1))
                    ) {
                        Row(
                            modifier = Modifier.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Photo,
                                contentDescription = null,
                                tint = Color(0xFF64748B)
                            )
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    cachedTree.name,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // Location and status become null when blank and are then filtered
                                // out. For example, location "" and status "aktif" give "aktif".
                                Text(
                                    listOf(
                                        cachedTree.locationName.takeIf(String::isNotBlank),
                                        cachedTree.status.takeIf(String::isNotBlank),
                                    ).filter { !it.isNullOrBlank() }.joinToString(" • "),
                                    color = Color.Gray,
                                    style = MaterialTheme.typography.labelSmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                }
            }
        }

        // The result list is shown only while nothing is selected. Picking a result empties trees,
        // which also hides this block.
        if (trees.value.isNotEmpty() && selectedTree.value == null) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Pilih salah satu hasil FotoTree:",
                    color = Color(0xFF475467),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium
                )
                // All results are listed with no cap, unlike the six-card limit on recently used
                // trees.
                trees.value.forEach { tree ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                selectedTree.value = tree
                                query.value = tree.name
                                trees.value = emptyList()
                                // searching is reset here so the progress bar hides and the search
                                // button is enabled again as soon as a result is picked.
                                searching.value = false
                                ranking.value = null
                                rankingError.value = ""
                                eventMessage.value = "FotoTree dipilih: ${tree.name}"
                            },
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFF8FAFC)),
                        border = BorderStroke(1.dp, Color(0xFFE5EAF1)),
                    ) {
                        Row(
                            modifier = Modifier.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Surface(
                                shape = RoundedCornerShape(10.dp),
                                color = Color(0xFFFFF0C6),
                                modifier = Modifier.size(44.dp),
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    Icon(
                                        Icons.Default.Star,
                                        contentDescription = null,
                                        tint = PremiumGold,
                                        modifier = Modifier.size(20.dp),
                                    )
                                }
                            }
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Text(
                                    tree.name,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // Blank entries are filtered out before joining with " - ". For
                                // example, date "", location "Bogor" and status "" give "Bogor".
                                // The text wraps to at most two lines.
                                Text(
                                    listOf(
                                        tree.eventStartDate,
                                        tree.locationName,
                                        tree.status,
                                    ).filter { it.isNotBlank() }.joinToString(" - "),
                                    color = Color.Gray,
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }

        // The green confirmation line is shown only while a tree is selected, and it disappears as
        // soon as the text field is edited.
        selectedTree.value?.let { tree ->
            Text(
                "FotoTree FotoYu terpilih: ${tree.name}",
                color = Color(0xFF15803D),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
