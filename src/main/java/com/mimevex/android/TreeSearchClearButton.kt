/*
 * Renders a close icon that resets the tree search's selection, query, results and status.
 */
package com.mimevex.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.mimevex.android.data.FotoYuApi

@Composable
private fun TreeSearchClearButton(
    selected: MutableState<FotoYuApi.Tree?>,
    query: MutableState<String>,
    trees: MutableState<List<FotoYuApi.Tree>>,
    status: MutableState<String>
) {
    // remember has no keys, so the first lambda is kept and writes to the states passed in then.
    val treeSearchClearButtonOnClick = remember {
    {
        // All four states are cleared together, leaving no selected tree or stale results.
        selected.value = null
        query.value = ""
        trees.value = emptyList()
        status.value = ""
    }
    }
    IconButton(onClick = treeSearchClearButtonOnClick) { Icon(Icons.Default.Close, contentDescription = "Hapus pohon") }
}
