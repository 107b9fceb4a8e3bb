/*
 * Function object that passes a batch index, together with the shared lock, the signal channel and
 * the per-batch flags, to MimeVexUploadWorker.signalBatchAdvance.
 */
package com.mimevex.android.data

import kotlinx.coroutines.channels.Channel

internal class BatchAdvanceSignaler(
    private val readyBatchCount: Int,
    private val batchSignalLock: Any,
    private val batchAdvanceSignals: Channel<Int>,
    private val signaledBatchIndices: BooleanArray,
) : (Int) -> Unit {
    override fun invoke(batchIndex: Int) {
        MimeVexUploadWorker.signalBatchAdvance(readyBatchCount, batchSignalLock, batchAdvanceSignals, signaledBatchIndices, batchIndex)
    }
}
