/*
 * Runs a background job for one owner, named in the work input as "owner", that finds pending
 * hi-res requests and passes them to HiResManager to check and resend. doWork goes through a chain
 * of gates in order: a valid owner, the owner's enabled flag, license or trial access, and a
 * stored token and account. It returns success at the first gate that fails, so skipped runs are
 * not retried. After the gates pass, the discovered items go to notifyNewRequests and then to
 * checkAndResend, along with the original photo, the folder and the manual-send ids saved in the
 * owner's preferences.
 */
package com.mimevex.android.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.Locale
import java.util.concurrent.CancellationException

class HiResWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val appContext = applicationContext
        // Trimming and lowercasing make " Alice " and "alice" select the same preferences file and
        // the same auth entries.
        val workOwner = inputData.getString("owner").orEmpty()
            .trim()
            .lowercase(Locale.US)

        // "default" is rejected along with blank, so a missing owner cannot fall through to a
        // shared name.
        if (workOwner.isBlank() || workOwner == "default") {
            MimeVexLog.write(appContext, "WARN", "HIRES_WORKER_SKIP invalid owner")
            return Result.success()
        }

        val hiResPrefs = appContext.getSharedPreferences("mimevex_hires_$workOwner", Context.MODE_PRIVATE)
        // A missing key counts as enabled, so an owner who never set the flag still runs.
        val enabled = hiResPrefs.getBoolean("enabled", true)
        if (!enabled) {
            MimeVexLog.write(appContext, "INFO", "HIRES_WORKER_SKIP_DISABLED owner=$workOwner")
            return Result.success()
        }

        // Access needs either an active license or at least one remaining trial unit. The license
        // check runs first, and when it passes the quota is never read.
        val access = LicenseEntitlement.isActive(appContext) || TrialQuotaStore(appContext).remaining() > 0
        if (!access) {
            MimeVexLog.write(appContext, "WARN", "HIRES_WORKER_SKIP_ACCESS_INACTIVE owner=$workOwner")
            return Result.success()
        }

        val store = AuthStore(appContext)
        val token = store.tokenForOwner(workOwner)
        val account = store.accountForOwner(workOwner)
        if (token.isNullOrBlank() || account == null) {
            MimeVexLog.write(appContext, "WARN", "HIRES_WORKER_SKIP_AUTH_MISSING owner=$workOwner")
            return Result.success()
        }

        MimeVexLog.write(appContext, "INFO", "HIRES_WORKER_START workId=$id owner=$workOwner attempt=$runAttemptCount")

        try {
            val baseUrl = ApiConfigStore(appContext).baseUrl()
            val discovered = HiResManager.discover(baseUrl, token, workOwner)
            MimeVexLog.write(appContext, "INFO", "HIRES_DISCOVERY owner=$workOwner found=${discovered.size}")
            notifyNewRequests(discovered, workOwner)

            // Blank values become null below, so an empty stored string is passed on as no source.
            val originalUri = hiResPrefs.getString("original_photo_uri", "").orEmpty()
            val originalTreeUri = hiResPrefs.getString("original_folder_uri", "").orEmpty()
            val manualSendIds = hiResPrefs.getStringSet("manual_send_ids", emptySet())?.toSet().orEmpty()
            MimeVexLog.write(
                appContext,
                "INFO",
                "HIRES_ORIGINAL_SOURCE owner=$workOwner photo=${originalUri.isNotBlank()} folder=${originalTreeUri.isNotBlank()}"
            )
            val result = HiResManager.checkAndResend(
                context = appContext,
                baseUrl = baseUrl,
                token = token,
                expectedOwner = workOwner,
                selectedOriginalUri = originalUri.takeIf { it.isNotBlank() },
                originalFolderUri = originalTreeUri.takeIf { it.isNotBlank() },
                manualHoldIds = manualSendIds
            )
            MimeVexLog.write(
                appContext,
                "INFO",
                "HIRES_WORKER_FINISH owner=$workOwner processed=${result.processed} discovered=${result.discovered}"
            )
            return Result.success()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            MimeVexLog.write(
                appContext,
                "ERROR",
                "HIRES_WORKER_ERROR owner=$workOwner ${e.message ?: e.javaClass.simpleName}"
            )
            // Any other failure asks WorkManager to run the job again later, and runAttemptCount
            // in the start log shows which attempt this was.
            return Result.retry()
        }
    }

    private fun notifyNewRequests(items: List<HiResManager.Item>, owner: String) {
        if (items.isEmpty()) return

        val prefs = applicationContext.getSharedPreferences(
            "mimevex_hires_notifications_$owner",
            Context.MODE_PRIVATE
        )
        val knownIds = prefs.getStringSet("known_content_ids", emptySet())
            .orEmpty()
            .toMutableSet()
        // Items with no content id never trigger a notification. Ids seen in an earlier run are
        // skipped, so each id notifies at most once while it stays in the stored set.
        val newItems = items.filter { !it.contentId.isNullOrBlank() && it.contentId !in knownIds }

        if (newItems.isEmpty()) return

        MimeVexLog.write(applicationContext, "INFO", "HIRES_NEW_REQUEST owner=$owner count=${newItems.size}")
        // One notification carries the count of new items; for example, 3 new ids give a single
        // notification with 3.
        MimeVexNotificationHelper.notifyHiResRequest(applicationContext, newItems.size)
        // New ids are merged into the known set before saving, so the next run compares against
        // both the old and the new ids.
        knownIds.addAll(newItems.map { it.contentId })
        // Keep the stored set of already notified ids bounded
        prefs.edit()
            .putStringSet("known_content_ids", knownIds.toList().takeLast(500).toSet())
            .apply()
    }

    companion object {
        private const val CHANNEL_ID = "mimevex_hires_background"
        private const val NOTIFICATION_ID_BASE = 24100
    }
}
