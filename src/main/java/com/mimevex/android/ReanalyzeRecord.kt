/*
 * Click callback that queues one record for another indexing pass and then reports the start
 * through the shared status message.
 */
package com.mimevex.android

import android.content.Context

import androidx.compose.runtime.MutableState

import com.mimevex.android.data.BibIndexWorker
import com.mimevex.android.data.BibRecord

internal class ReanalyzeRecord(
    private val context: Context,
    private val record: BibRecord,
    private val statusMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        BibIndexWorker.enqueueRecord(context, record)
        // Set right after queueing, so it reports the request and not the result.
        statusMessage.value =
            "Analisis ulang dimulai untuk ${record.fileName}."
    }
}
