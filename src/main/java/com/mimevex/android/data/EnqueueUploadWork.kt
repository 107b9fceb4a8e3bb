/*
 * Schedules a background upload run for one owner, but only when that owner isn't paused and its
 * queue has pending items. Each skip or enqueue is logged before returning or submitting a
 * network-constrained one-time request under the owner's unique work name.
 */
package com.mimevex.android.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

internal fun enqueueUploadWork(context: Context, ownerKey: String) {
    val appContext = context.applicationContext
    if (UploadRunControl.isPaused(appContext, ownerKey)) {
        MimeVexLog.write(
            appContext,
            "INFO",
            "FOLDER_AUTO_UPLOAD_ENQUEUE_SKIPPED owner=$ownerKey reason=USER_PAUSED",
        )
        return
    }
    // Only items still waiting, being prepared or uploading count as pending work.
    val pending = QueueStore(appContext, ownerKey).all().count {
        it.status == "Menunggu" || it.status == "Menyiapkan" || it.status == "Uploading"
    }
    if (pending <= 0) {
        MimeVexLog.write(
            appContext,
            "WARN",
            "FOLDER_AUTO_UPLOAD_ENQUEUE_SKIPPED owner=$ownerKey reason=QUEUE_EMPTY",
        )
        return
    }

    // The worker receives the owner key and a trigger tag, and the CONNECTED constraint holds the
    // run until a network is available.
    val work = OneTimeWorkRequestBuilder<MimeVexUploadWorker>()
        .setInputData(
            workDataOf(
                "owner_key" to ownerKey,
                "trigger" to "FOLDER_AUTO_DETECT",
            ),
        )
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build(),
        )
        .build()

    val uniqueName = UploadRunControl.uniqueWorkName(ownerKey)
    MimeVexLog.write(
        appContext,
        "INFO",
        "FOLDER_AUTO_UPLOAD_ENQUEUE owner=$ownerKey pending=$pending unique=$uniqueName workId=${work.id} policy=APPEND_OR_REPLACE",
    )
    // APPEND_OR_REPLACE chains this request after existing work of the same name, or starts a new
    // chain if that work failed or was cancelled.
    WorkManager.getInstance(appContext).enqueueUniqueWork(
        uniqueName,
        ExistingWorkPolicy.APPEND_OR_REPLACE,
        work,
    )
}
