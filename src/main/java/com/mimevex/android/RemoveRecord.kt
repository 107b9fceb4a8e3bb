/*
 * Click callback that deletes one record from the store and refreshes the shared list.
 */
package com.mimevex.android

import androidx.compose.runtime.MutableState

import com.mimevex.android.data.BibIndexStore
import com.mimevex.android.data.BibRecord

internal class RemoveRecord(
    private val store: BibIndexStore,
    private val record: BibRecord,
    private val records: MutableState<List<BibRecord>>
) : () -> Unit {
    override fun invoke() {
        store.remove(record.id)
        // Reloads the whole list from the store rather than filtering the old list.
        records.value = store.all()
    }
}
