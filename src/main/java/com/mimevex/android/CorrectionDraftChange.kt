/*
 * Callback that stores edited correction text for each record id in the shared draft map.
 */
package com.mimevex.android

import androidx.compose.runtime.MutableState

import com.mimevex.android.data.BibRecord

internal class CorrectionDraftChange(
    private val record: BibRecord,
    private val correctionDrafts: MutableState<Map<String, String>>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Builds a new map in which any existing draft for this id is replaced and all other
        // drafts are kept.
        correctionDrafts.value =
            correctionDrafts.value +
                (record.id to value)
    }
}
