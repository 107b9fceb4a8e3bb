/*
 * Turns queued media items into upload-ready jobs. runPreparers drains an input channel of batch
 * items, updates each item's progress in the queue store, prepares photo or video bytes, fills in
 * a missing original timestamp, and sends a prepared job downstream. Whether preparation succeeds
 * or fails, markBatchItemPrepared counts the item against its batch and, once the batch's count
 * reaches its size, invokes the batch advance signaler. Per-batch counts and signaled flags are
 * shared state, with batchSignalLock guarding the counts.
 */
package com.mimevex.android.data

import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel

/**
 * Returns only when inputChannel is closed and drained. Every item that finishes without
 * cancellation is counted once through markBatchItemPrepared, whether it succeeded or failed.
 */
internal suspend fun CoroutineScope.runPreparers(
    inputChannel: Channel<MimeVexUploadWorker.BatchQueueItem>,
    worker: MimeVexUploadWorker,
    queue: QueueStore,
    preparedChannel: Channel<MimeVexUploadWorker.PreparedUploadJob>,
    readyBatchCount: Int,
    batchSignalLock: Any,
    completedPreparationCounts: IntArray,
    ready: List<QueueStore.Item>,
    batchAdvanceSignals: Channel<Int>,
    signaledBatchIndices: BooleanArray,
) {
    for (queued in inputChannel) {
        val batchIndex = queued.batchIndex
        // Declared var so it can be replaced by a copy carrying the resolved originalAt, which the
        // metadata update, the sent job and the failure path then use.
        var item = queued.item
        val prepStartedAt = System.currentTimeMillis()
        try {
            MimeVexLog.write(
                worker.applicationContext,
                "INFO",
                "FILE_START id=${item.id} name=${item.name} tree=${item.treeName}",
            )
            // prepStartedAt is also the job's startedAt and the failure timestamp, so all three
            // report the same preparation start.
            queue.updateVolatile(item.id) {
                it.copy(
                    name = item.name,
                    originalAt = item.originalAt,
                    status = "Menyiapkan",
                    progress = 4,
                    statusText = if (item.mediaKind == "video") {
                        "Metadata siap • menyiapkan video"
                    } else {
                        "Metadata siap • menyiapkan foto"
                    },
                    startedAt = prepStartedAt,
                )
            }
            val sourceUri = Uri.parse(item.uri)
            // Photos without a known capture time resolve it in parallel with preparation.
            val originalAtDeferred = if (
                item.originalAt.isBlank() &&
                item.mediaKind != "video"
            ) {
                // Copied into vals so the async block reads the values as they are at launch, not
                // a later reassignment of item.
                val uriForTimestamp = item.uri
                val kindForTimestamp = item.mediaKind
                // Runs on the IO dispatcher while the photo is being prepared below, and is
                // awaited only after media is ready.
                async(Dispatchers.IO) {
                    worker.originalAtTimestamp(uriForTimestamp, kindForTimestamp)
                }
            } else {
                null
            }
            // Videos skip the progress-6 update that photos get before preparation.
            val media = if (item.mediaKind == "video") {
                FotoYuUploadService.prepareVideoMedia(
                    worker.applicationContext,
                    sourceUri,
                    item.name,
                )
            } else {
                queue.updateVolatile(item.id) {
                    it.copy(
                        status = "Menyiapkan",
                        progress = 6,
                        statusText = "Menyiapkan foto di perangkat…",
                    )
                }
                FotoYuUploadService.prepareMedia(
                    worker.applicationContext.contentResolver,
                    sourceUri,
                    maxDimension = worker.maxDimensionFor(item),
                    jpegQuality = worker.jpegQualityFor(item),
                    context = worker.applicationContext,
                )
            }
            // Uses the awaited result when a deferred was started and yields non-null. Otherwise a
            // blank originalAt, such as a video's, is resolved directly, and a non-blank one is
            // kept.
            val resolvedOriginalAt = originalAtDeferred?.await()
                ?: if (item.originalAt.isBlank()) {
                    worker.resolveOriginalAt(
                        worker.applicationContext,
                        item.uri,
                        item.mediaKind,
                    )
                } else {
                    item.originalAt
                }
            // Metadata is written only when the timestamp changed, so items that already had one
            // cause no extra update.
            if (resolvedOriginalAt != item.originalAt) {
                item = item.copy(originalAt = resolvedOriginalAt)
                queue.updateMetadataVolatile(listOf(item))
            }

            queue.updateVolatile(item.id) {
                it.copy(
                    status = "Menyiapkan",
                    progress = 8,
                    statusText = "File siap • masuk proses upload",
                    preparedSize = media.size,
                )
            }
            val prepDurationMs = System.currentTimeMillis() - prepStartedAt
            MimeVexLog.write(
                worker.applicationContext,
                "INFO",
                "FILE_PREPARED ${item.name} bytes=${media.size} " +
                    "width=${media.width} height=${media.height} prepDurationMs=$prepDurationMs",
            )
            // The item is counted only after this send returns, so a batch can be signaled only
            // after all of its successful jobs are in preparedChannel.
            preparedChannel.send(
                MimeVexUploadWorker.PreparedUploadJob(
                    item = item,
                    prepared = media,
                    startedAt = prepStartedAt,
                    preparedAt = System.currentTimeMillis(),
                    batchIndex = batchIndex,
                ),
            )
            markBatchItemPrepared(
                readyBatchCount = readyBatchCount,
                batchSignalLock = batchSignalLock,
                completedPreparationCounts = completedPreparationCounts,
                ready = ready,
                batchAdvanceSignals = batchAdvanceSignals,
                signaledBatchIndices = signaledBatchIndices,
                batchIndex = batchIndex,
            )
        } catch (e: CancellationException) {
            // Rethrown so cancellation ends the loop instead of being recorded as a failed item
            // and counted.
            throw e
        } catch (e: Exception) {
            // Falls back to the exception class name when there is no message.
            val detail = e.message ?: e.javaClass.simpleName
            worker.markPreparationFailed(queue, item, prepStartedAt, "Gagal menyiapkan file: $detail")
            // Failed items are counted too; otherwise their batch could never reach its size and
            // would never be signaled.
            markBatchItemPrepared(
                readyBatchCount = readyBatchCount,
                batchSignalLock = batchSignalLock,
                completedPreparationCounts = completedPreparationCounts,
                ready = ready,
                batchAdvanceSignals = batchAdvanceSignals,
                signaledBatchIndices = signaledBatchIndices,
                batchIndex = batchIndex,
            )
        }
    }
}

/**
 * Counts one prepared (or failed) item of [batchIndex]; once the whole batch is counted, the batch is
 * signaled so the feeder sends the next one.
 */
internal fun markBatchItemPrepared(
    readyBatchCount: Int,
    batchSignalLock: Any,
    completedPreparationCounts: IntArray,
    ready: List<QueueStore.Item>,
    batchAdvanceSignals: Channel<Int>,
    signaledBatchIndices: BooleanArray,
    batchIndex: Int,
) {
    // Out-of-range indices are ignored, so the arrays are never indexed outside readyBatchCount.
    if (batchIndex !in 0 until readyBatchCount) return
    // The last batch may be short. If FILE_BATCH_SIZE were 10 with 25 ready items, batch 2 would
    // hold min(10, 25 − 20) = 5.
    val batchSize = minOf(MimeVexUploadWorker.FILE_BATCH_SIZE, ready.size - batchIndex * MimeVexUploadWorker.FILE_BATCH_SIZE)
    // Increment and comparison happen under the lock so concurrent preparers cannot lose a count.
    // Using >= keeps the result true for any count past the batch size.
    val complete = synchronized(batchSignalLock) { ++completedPreparationCounts[batchIndex] >= batchSize }
    if (complete) {
        // Called outside the synchronized block. The signaler is built with the same lock and
        // signaledBatchIndices.
        BatchAdvanceSignaler(readyBatchCount, batchSignalLock, batchAdvanceSignals, signaledBatchIndices)(batchIndex)
    }
}
