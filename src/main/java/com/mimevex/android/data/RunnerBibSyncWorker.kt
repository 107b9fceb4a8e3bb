/*
 * Background job that publishes one stored BIB record to the runner portal and writes its progress
 * back into that record's runner status. enqueue schedules it as unique work keyed by owner and
 * record, and the work runs only with a network connection. doWork loads the record from
 * BibIndexStore, sets a sending status, calls RunnerPortalSyncService.publishRecord, then maps the
 * outcome to a final status and a WorkManager result. Only retryable outcomes return retry;
 * non-retryable failures end as success with "needs_action" output and are not run again.
 */
package com.mimevex.android.data

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

class RunnerBibSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // A missing or blank owner key falls back to "default", so the store is always opened with
        // a non-blank owner.
        val ownerKey = inputData.getString(KEY_OWNER).orEmpty().ifBlank { "default" }
        val recordId = inputData.getString(KEY_RECORD_ID).orEmpty()
        if (recordId.isBlank()) return Result.failure()
        val store = BibIndexStore(applicationContext, ownerKey)
        // A record that no longer exists ends the work as success instead of failing it.
        val record = store.get(recordId) ?: return Result.success()
        // Without an event slug there is nowhere to publish, so the record is marked for user
        // action and the work ends without retry.
        if (record.runnerEventSlug.isBlank()) {
            store.updateRunnerStatus(recordId, "Pilih Event", "Pilih event published Fotografer terlebih dahulu.")
            return Result.success()
        }
        // Photos without a confident BIB match are still published, just without BIB metadata.
        val hasBib = record.candidates.any { it.highConfidence }
        store.updateRunnerStatus(
            recordId,
            "Mengirim",
            if (hasBib) "Mengirim foto dan metadata BIB ke Foto Online…"
            else "Menerbitkan foto tanpa BIB ke Foto Online…"
        )
        val outcome = RunnerPortalSyncService.publishRecord(applicationContext, record)
        store.updateRunnerStatus(
            recordId,
            if (outcome.success) "Tersinkron" else if (outcome.retryable) "Menunggu koneksi" else "Perlu Tindakan",
            outcome.message
        )
        return when {
            outcome.success -> Result.success(workDataOf("runner_sync" to "ok"))
            // Retries follow the exponential backoff set in enqueue, starting at 30 seconds.
            outcome.retryable -> Result.retry()
            else -> Result.success(workDataOf("runner_sync" to "needs_action"))
        }
    }

    companion object {
        private const val KEY_OWNER = "owner_key"
        private const val KEY_RECORD_ID = "record_id"

        fun enqueue(context: Context, recordId: String, ownerKey: String) {
            val request = OneTimeWorkRequest.Builder(RunnerBibSyncWorker::class.java)
                .setInputData(workDataOf(KEY_RECORD_ID to recordId, KEY_OWNER to ownerKey))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag("mimevex-runner-bib-sync")
                .build()
            // KEEP ignores a new request while work with the same owner/record name is still
            // pending or running, so repeated enqueue calls do not start a second parallel
            // publish.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                "runner-bib-${ownerKey.hashCode()}-${recordId.hashCode()}",
                ExistingWorkPolicy.KEEP,
                request
            )
        }
    }
}
