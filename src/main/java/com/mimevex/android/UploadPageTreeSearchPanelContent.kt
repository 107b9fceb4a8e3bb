/*
 * Draws the FotoTree search panel: a header, a search field, a progress or status line, a list of
 * matching trees and a card for the chosen tree. All state lives in five MutableState holders
 * handed in from outside, and the composable reads and writes them directly, so each write
 * recomposes the panel. Here searchingState is only read, and treesState is only ever emptied.
 * Typing in the field drops the selection. Picking a result goes through onTreeChosen. The close
 * button resets the selection, query, results and status.
 */
package com.mimevex.android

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.mimevex.android.data.FotoYuApi

// Selects the tree, shows its name in the field and clears the result list and status.
private fun onTreeChosen(
    tree: FotoYuApi.Tree,
    selectedState: MutableState<FotoYuApi.Tree?>,
    queryState: MutableState<String>,
    treesState: MutableState<List<FotoYuApi.Tree>>,
    statusState: MutableState<String>,
) {
    selectedState.value = tree
    queryState.value = tree.name
    // Emptying the list hides the results block on the next recomposition, so a pick also closes
    // the result list.
    treesState.value = emptyList()
    statusState.value = ""
}

/**
 * Holds only references to shared state and keeps nothing of its own, so two instances built on
 * the same holders show and edit the same search.
 */
internal class UploadPageTreeSearchPanelContent(
    private val selectedState: MutableState<FotoYuApi.Tree?>,
    private val queryState: MutableState<String>,
    private val treesState: MutableState<List<FotoYuApi.Tree>>,
    private val statusState: MutableState<String>,
    private val searchingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(uploadPanel: ColumnScope) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFFEAF3FF)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.Search,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Blue
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "FotoTree / Event",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    "Cari dan pilih event dari akun FotoYu",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Read once per composition so the field text and the selected card below come from the
        // same value.
        val selected = selectedState.value
        // A chosen tree is shown by name; otherwise the typed query is shown.
        val displayedQuery = selected?.name ?: queryState.value
        OutlinedTextField(
            value = displayedQuery,
            onValueChange = { value ->
                selectedState.value = null
                queryState.value = value
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Cari FotoTree") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = {
                if (selectedState.value != null || queryState.value.isNotEmpty()) {
                    // Resets selection, query, results and status together, but leaves
                    // searchingState as it is.
                    IconButton(onClick = {
                        selectedState.value = null
                        queryState.value = ""
                        treesState.value = emptyList()
                        statusState.value = ""
                    }) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                }
            },
            singleLine = true
        )
        // While searching, the spinner row takes the place of the status text, so both are never
        // shown at once.
        if (searchingState.value) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = Blue,
                    strokeWidth = 2.dp
                )
                Text(
                    "Mencari FotoTree di FotoYu...",
                    color = Blue,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else {
            // A blank or whitespace-only status shows no line at all.
            if (statusState.value.isNotBlank()) {
                Text(
                    statusState.value,
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        if (treesState.value.isNotEmpty()) {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Each click passes its own tree to onTreeChosen. That sets the field to the
                // tree's name and empties this list.
                for (tree in treesState.value) {
                    TreeResultRow(tree) {
                        onTreeChosen(tree, selectedState, queryState, treesState, statusState)
                    }
                }
            }
        }
        if (selected != null) {
            Spacer(modifier = Modifier.height(3.dp))
            // The card's callback clears only the selection and the query. The result list and
            // status stay as they are, unlike with the field's close button.
            SelectedTree(selected) {
                selectedState.value = null
                queryState.value = ""
            }
        }
    }
}
