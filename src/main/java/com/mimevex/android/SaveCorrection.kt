/*
 * Click callback that saves a record's drafted BIB correction to the store, clears the draft,
 * refreshes the shared list and, for records tied to a runner event, queues a sync.
 */
package com.mimevex.android

import android.content.Context

import androidx.compose.runtime.MutableState

import com.mimevex.android.data.BibIndexStore
import com.mimevex.android.data.BibRecord
import com.mimevex.android.data.RunnerBibSyncWorker

internal class SaveCorrection(
    private val store: BibIndexStore,
    private val record: BibRecord,
    private val correctionDrafts: MutableState<Map<String, String>>,
    private val records: MutableState<List<BibRecord>>,
    private val context: Context,
    private val ownerKey: String,
    private val statusMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // A missing draft becomes an empty string and is still passed to the store.
        val value = correctionDrafts.value[
            record.id
        ].orEmpty()
        // When the store returns false nothing else runs: the draft stays, the list is not
        // reloaded and no message is shown.
        if (store.setManualBib(record.id, value)) {
            correctionDrafts.value =
                correctionDrafts.value -
                    record.id
            records.value = store.all()
            // Checks the stored copy read after the save, not the captured record, for a non-blank
            // event slug.
            store.get(record.id)?.let { corrected ->
                if (corrected.runnerEventSlug.isNotBlank()) {
                    RunnerBibSyncWorker.enqueue(
                        context,
                        corrected.id,
                        ownerKey
                    )
                }
            }
            statusMessage.value =
                "Koreksi BIB berhasil disimpan. Sinkronisasi " +
                    "ulang dijadwalkan jika event telah aktif."
        }
    }
}
