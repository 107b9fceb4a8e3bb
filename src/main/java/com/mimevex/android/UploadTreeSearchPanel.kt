/*
 * Renders a Compose panel for searching and picking one tree, where every piece of state lives in
 * MutableState objects supplied by the caller. The invoke extension reads selected, query, trees,
 * searching, status and visibleTreeCount on each recomposition and writes them back when the user
 * acts. No search is started here: typing only updates query, and the searching flag and results
 * are just displayed. Picking a result cancels any running tree search, stores the tree and resets
 * the list, page size and status. Clearing a selection always goes through
 * clearSelectedTreeSelection with the preferences, context and owner key.
 */
package com.mimevex.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.FotoYuApi
import kotlin.collections.take
import kotlin.ranges.coerceAtMost

/** Panel on the upload page for searching and picking a FotoYu tree (event). */
internal class UploadTreeSearchPanel(
    private val selected: MutableState<FotoYuApi.Tree?>,
    private val query: MutableState<String>,
    private val settingsPrefs: SharedPreferences,
    private val context: Context,
    private val uploadOwnerKey: String,
    private val trees: MutableState<List<FotoYuApi.Tree>>,
    private val status: MutableState<String>,
    private val folderAutoEnabled: MutableState<Boolean>,
    private val searching: MutableState<Boolean>,
    private val visibleTreeCount: MutableState<Int>,
    private val token: String,
    private val apiStore: ApiConfigStore
) {
    /**
     * As a ColumnScope extension this must be called inside a Column, and each element it emits is
     * stacked in that column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFEAF3FF)), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.Search, contentDescription = null, tint = Blue, modifier = Modifier.size(22.dp))
                }
                Column(Modifier.weight(1f)) {
                    Text("FotoTree / Event", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text("Cari dan pilih event dari akun FotoYu", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Read once so the text field and the selected-tree card below agree within one
            // composition, while the event lambdas read selected.value again when they fire.
            val selectedTree = selected.value
            // Shows the chosen tree's name when there is one, otherwise the typed query. The field
            // is disabled while a tree is selected, so the close icon is the way back to
            // searching.
            OutlinedTextField(
                value = selectedTree?.name ?: query.value,
                onValueChange = {
                    // Typing only edits the query while no tree is selected
                    if (selected.value == null) {
                        query.value = it
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = selectedTree == null,
                label = { Text(if (selected.value == null) "Cari FotoTree" else "FotoTree terpilih") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = {
                    if (selected.value != null) {
                        // Uses the same clearing helper as the selected-tree card, so both paths
                        // reset the same state.
                        IconButton(onClick = {
                            clearSelectedTreeSelection(settingsPrefs, context, uploadOwnerKey, selected, query, trees, status, folderAutoEnabled)
                        }) {
                            Icon(Icons.Default.Close, contentDescription = null)
                        }
                    }
                },
                singleLine = true
            )
            // The spinner takes precedence: status text appears only when no search is running and
            // the text is not blank.
            if (searching.value) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = Blue)
                    Text("Mencari FotoTree di FotoYu...", color = Blue, style = MaterialTheme.typography.bodySmall)
                }
            } else if (status.value.isNotBlank()) {
                Text(status.value, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
            if (trees.value.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // take returns every item when visibleTreeCount is larger than the list, so a
                    // page size above the result count is harmless.
                    trees.value.take(visibleTreeCount.value).forEach { tree ->
                        TreeResultRow(tree, {
                            // Any running tree search is cancelled before the list is emptied and
                            // the tree is stored. The query is set to the tree's name, and the
                            // page size goes back to its starting value of 8.
                            FotoYuApi.cancelTreeSearch()
                            selected.value = tree
                            query.value = tree.name
                            trees.value = emptyList()
                            visibleTreeCount.value = 8
                            status.value = ""
                        }, token, apiStore.baseUrl())
                    }
                    // Shown only while some results are hidden. With 20 results: 8 are shown, the
                    // first click shows 16, and the next click gives min(24, 20) = 20, which hides
                    // the button.
                    if (trees.value.size > visibleTreeCount.value) {
                        TextButton(
                            onClick = { visibleTreeCount.value = (visibleTreeCount.value + 8).coerceAtMost(trees.value.size) },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // The count reads as shown over total, for example 8/20 before the
                            // first click.
                            Text("Tampilkan lebih banyak (${visibleTreeCount.value}/${trees.value.size})")
                        }
                    }
                }
            }
            // The selected-tree card appears only after a pick. It receives the token and base URL
            // that the result rows also get.
            if (selectedTree != null) {
                Spacer(Modifier.height(3.dp))
                SelectedTree(selectedTree, {
                    clearSelectedTreeSelection(settingsPrefs, context, uploadOwnerKey, selected, query, trees, status, folderAutoEnabled)
                }, token, apiStore.baseUrl())
            }
    }

}
