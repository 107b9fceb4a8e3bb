/*
 * Runs one upload consumer loop. Each turn takes a slot from the adaptive gate, receives a
 * prepared job, processes it through the worker and feeds the resulting sample back to the gate. A
 * lock guards the signaled-batch flags, and an atomic counter spaces out history commits. Any
 * adjustment the gate reports is logged and shown in the notification.
 */
package com.mimevex.android.data

import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.Channel

internal class UploadLoop(
    private val uploadGate: MimeVexUploadWorker.AdaptiveUploadGate,
    private val preparedChannel: Channel<MimeVexUploadWorker.PreparedUploadJob>,
    private val worker: MimeVexUploadWorker,
    private val queue: QueueStore,
    private val auth: AuthStore,
    private val token: String,
    private val ownerKey: String,
    private val apiStore: ApiConfigStore,
    private val terminalSinceHistoryCommit: AtomicInteger,
    private val uploadHistoryStore: UploadHistoryStore,
    private val readyBatchCount: Int,
    private val batchSignalLock: Any,
    private val batchAdvanceSignals: Channel<Int>,
    private val signaledBatchIndices: BooleanArray,
    private val parallelCeiling: Int
) {
    suspend fun run() {
        // Setiap putaran memegang satu slot selama menerima dan memproses
        // satu job; slot dilepas sebelum riwayat dan notifikasi diperbarui.
        while (true) {
            uploadGate.acquireSlot()
            val adjustment = try {
                // A closed channel yields null; the return still passes through the finally block,
                // so the slot is released.
                val prepared = preparedChannel.receiveCatching().getOrNull() ?: return
                val sample = try {
                    worker.processPrepared(
                        queue,
                        auth,
                        token,
                        ownerKey,
                        apiStore,
                        prepared
                    ) { batchIndex: Int ->
                        // Sinyal hanya dikirim sekali untuk tiap batch.
                        val shouldSignal = synchronized(batchSignalLock) {
                            // The lock makes the check and the set one step, so concurrent callers
                            // cannot both signal the same batch; indices outside 0 until
                            // readyBatchCount are ignored.
                            if (batchIndex in 0 until readyBatchCount && !signaledBatchIndices[batchIndex]) {
                                signaledBatchIndices[batchIndex] = true
                                true
                            } else {
                                false
                            }
                        }
                        if (shouldSignal) {
                            // trySend does not suspend, so the callback never waits on the signal
                            // channel.
                            batchAdvanceSignals.trySend(batchIndex)
                        }
                    }
                } catch (cancellation: CancellationException) {
                    // Rethrown so that cancellation ends the loop instead of being recorded as a
                    // failed upload.
                    throw cancellation
                } catch (exception: Exception) {
                    // Any other failure becomes a zero-byte failed sample, so the gate still
                    // receives one result per processed job.
                    failedSample(prepared, exception)
                }
                uploadGate.record(sample)
            } finally {
                // Runs even when receiving, processing or recording throws, so the slot is always
                // returned.
                uploadGate.releaseSlot()
            }
            // Counts every finished job, failed ones included. When the count hits a multiple of
            // the batch size (the 5th and 10th jobs if it were 5), this owner's terminal items are
            // written to history.
            if (terminalSinceHistoryCommit.incrementAndGet() % MimeVexUploadWorker.HISTORY_COMMIT_BATCH_SIZE == 0) {
                uploadHistoryStore.recordAll(queue.all().filter {
                    it.status in setOf("Selesai", "Gagal", "Duplikat") &&
                        it.ownerKey == ownerKey
                })
            }
            // Logging and the notification update happen only when record returned a non-null
            // adjustment.
            adjustment?.let {
                MimeVexLog.write(
                    worker.applicationContext,
                    "INFO",
                    "UPLOAD_ADAPTIVE completed=${it.sampleCount} " +
                        "storageThroughputMbps=${"%.2f".format(Locale.US, it.throughputMbps)} " +
                        "target=${it.previousTarget}->${it.newTarget} " +
                        "failed=${it.hadFailure} max=$parallelCeiling"
                )
                // Counts Uploading items across the whole queue, not only this owner's.
                val running = queue.all().count { item -> item.status == "Uploading" }
                worker.createNotification(
                    "Uploading $running aktif • " +
                        "target ${it.newTarget}/$parallelCeiling"
                )
            }
        }
    }

    /**
     * Marks the job's item as failed, logs the reason, and returns a sample that the gate can
     * record.
     */
    private fun failedSample(
        job: MimeVexUploadWorker.PreparedUploadJob,
        exception: Exception
    ): MimeVexUploadWorker.UploadPerformanceSample {
        val finishedAt = System.currentTimeMillis()
        val reason = exception.message ?: exception.javaClass.simpleName
        // Progress is clamped to 0..95, so an item at 100 drops to 95; a negative duration becomes
        // 0.
        queue.updateVolatile(job.item.id) { current ->
            current.copy(
                status = "Gagal",
                progress = current.progress.coerceIn(0, 95),
                statusText = "Upload terhenti • tekan Upload Ulang",
                error = "Upload terhenti sebelum mendapat hasil: $reason",
                uploadDuration = (finishedAt - job.startedAt).coerceAtLeast(0L),
                updatedAt = finishedAt
            )
        }
        MimeVexLog.write(
            worker.applicationContext,
            "ERROR",
            "UPLOAD_WORKER_ITEM_EXCEPTION ${job.item.name}: " +
                "Upload terhenti sebelum mendapat hasil: $reason"
        )
        // The sample's window starts at preparedAt, while the item's uploadDuration is measured
        // from startedAt.
        return MimeVexUploadWorker.UploadPerformanceSample(
            bytes = 0L,
            startedAtMs = job.preparedAt,
            finishedAtMs = finishedAt,
            succeeded = false,
            hadRetry = false,
            duplicate = false
        )
    }

}
