/*
 * Sends ready queue items to the upload consumers in batches of 50, after resolving item names and
 * saving them to the queue. After each batch except the last, it waits for that batch's index on
 * batchAdvanceSignals. inputChannel is closed both on normal completion and on failure.
 */
package com.mimevex.android.data

import kotlinx.coroutines.channels.Channel

internal class BatchFeeder(
    private val readyBatchCount: Int,
    private val ready: List<QueueStore.Item>,
    private val queue: QueueStore,
    private val batchAdvanceSignals: Channel<Int>,
    private val inputChannel: Channel<MimeVexUploadWorker.BatchQueueItem>,
    private val worker: MimeVexUploadWorker,
) {
            suspend fun run() {
        try {
        for (batchIndex in 0 until readyBatchCount) {
            val batchStart = batchIndex * MimeVexUploadWorker.FILE_BATCH_SIZE
            // Example: 120 ready items and readyBatchCount 3 give the ranges 0–50, 50–100 and
            // 100–120, because the last range is clamped to ready.size.
            val batchEnd = minOf(batchStart + MimeVexUploadWorker.FILE_BATCH_SIZE, ready.size)
            val batchItems = ready.subList(batchStart, batchEnd)
            val metadataResolvedBatch = batchItems.map { item ->
                val resolvedName = if (item.resolveNameFromUri) {
                    worker.resolveQueueFileName(worker.applicationContext, item.uri, item.mediaKind)
                } else {
                    item.name
                }
                // Items flagged for URI resolution are always copied so that the flag is cleared,
                // even when the name is unchanged.
                if (resolvedName != item.name || item.resolveNameFromUri) {
                    item.copy(
                        name = resolvedName,
                        updatedAt = System.currentTimeMillis(),
                        resolveNameFromUri = false,
                    )
                } else {
                    item
                }
            }
            queue.updateMetadataVolatile(metadataResolvedBatch)
            for (item in metadataResolvedBatch) {
                inputChannel.send(MimeVexUploadWorker.BatchQueueItem(item, batchIndex))
            }
            // Hold back the next batch until the uploaders report this one as done (or the signal channel closes).
            if (batchIndex < readyBatchCount - 1) {
                while (true) {
                    // A closed channel ends the wait, and indices for other batches are ignored.
                    val completedBatch = batchAdvanceSignals.receiveCatching().getOrNull() ?: break
                    if (completedBatch == batchIndex) break
                }
            }
        }
        inputChannel.close()
        } catch (error: Throwable) {
            // Closing the channel on failure ends consumers' iteration instead of leaving them
            // suspended.
            inputChannel.close()
            throw error
        }
    }
}
