/*
 * Draws the header row of the BIB search list from shared Compose state that the caller owns and
 * passes in. The title and the count follow the search text and the result list. The action
 * buttons write back into that same state, so the caller's list recomposes from the new values.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.mimevex.android.data.BibIndexStore
import com.mimevex.android.data.BibRecord

/**
 * Header item of the BIB search list: title, photo count and, when no search is active,
 * actions to toggle the recent-only view and clear the recent upload list.
 */
internal class BibSearchItemContent(
    private val results: List<BibRecord>,
    private val search: MutableState<String>,
    private val showRecentOnly: MutableState<Boolean>,
    private val store: BibIndexStore,
    private val records: MutableState<List<BibRecord>>,
    private val bibViewRevision: MutableState<Int>,
    private val statusMessage: MutableState<String>
) {
    /**
     * Reading search.value and showRecentOnly.value during composition makes this header recompose
     * whenever either value changes.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title column all the width left after the action column, which
            // pushes the buttons to the end of the row.
            Column(Modifier.weight(1f)) {
                Text(
                    if (search.value.isBlank()) "Foto Berhasil Upload" else "Hasil Pencarian",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                // The count is the size of results as passed in, so it reflects whatever filtering
                // the caller applied; three records show "3 foto ditampilkan".
                Text("${results.size} foto ditampilkan", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
            // isBlank treats whitespace-only text as no search, so "  " still shows the upload
            // title and both actions.
            if (search.value.isBlank()) {
                // The clear action first clears the store, then reloads records from store.all(),
                // forces the recent-only view on, and increments bibViewRevision so anything keyed
                // on it refreshes.
                Column(horizontalAlignment = Alignment.End) {
                    TextButton(onClick = { showRecentOnly.value = !showRecentOnly.value }) {
                        ToggleRecentLabel(showRecentOnly = showRecentOnly)
                    }
                    // Only the recent upload list is cleared; the BIB index itself stays searchable.
                    TextButton(onClick = {
                        store.clearSuccessfulUploadList()
                        records.value = store.all()
                        showRecentOnly.value = true
                        bibViewRevision.value += 1
                        statusMessage.value =
                            "Daftar foto terbaru dibersihkan. Indeks BIB lama tetap tersimpan dan dapat dicari."
                    }) {
                        ClearRecentLabel()
                    }
                }
            }
        }
    }
}
