/*
 * Runs one owner's queued photo and video uploads as a foreground WorkManager job. doWork first
 * puts interrupted items back to waiting, then calls runPipeline again and again while waiting
 * items remain and the owner has not paused, and at the end records finished items in history.
 * Each pipeline pass sends items in batches of FILE_BATCH_SIZE through inputChannel to a
 * memory-bounded group of preparer coroutines, which pass PreparedUploadJob values through
 * preparedChannel to upload loops that share one AdaptiveUploadGate. processPrepared uploads one
 * job, writes progress and the final status into QueueStore, and returns a sample of the kind
 * AdaptiveUploadGate.record takes.
 */
package com.mimevex.android.data

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.exifinterface.media.ExifInterface
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.mimevex.android.MainActivity
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds no per-run state in fields; each doWork call builds its stores and channels locally, so
 * the helpers below receive them as parameters.
 */
class MimeVexUploadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    init {
        // Logging at construction is wrapped so a logging failure cannot stop WorkManager from
        // creating the worker.
        runCatching {
            MimeVexLog.write(
                appContext,
                "INFO",
                "UPLOAD_WORKER_CONSTRUCTOR workId=$id attempt=$runAttemptCount"
            )
        }
    }

    /**
     * coroutineScope returns only after every job launched for the pipeline has finished. Each pass
     * uploads the owner's waiting items; items put back to waiting by an automatic retry are taken
     * by the next pass, until none wait or the owner pauses.
     */
    override suspend fun doWork(): Result = coroutineScope {
        // A missing or blank owner_key falls back to "default", so QueueStore, UploadHistoryStore
        // and the pause check always get a non-empty key.
        val ownerKey = inputData.getString("owner_key").orEmpty().ifBlank { "default" }
        val queue = QueueStore(applicationContext, ownerKey)
        val history = UploadHistoryStore(applicationContext, ownerKey)
        MimeVexLog.write(applicationContext, "INFO", "UPLOAD_WORKER_START owner=$ownerKey trigger=${inputData.getString("trigger")}")
        // Any failure of the license refresh is swallowed, so the upload continues whatever it
        // throws.
        runCatching { CloudLicenseRefresh(this@MimeVexUploadWorker).run() }
        // setForeground can fail, for example when the app may not start a foreground service; the
        // failure is ignored and the work goes on without foreground status.
        runCatching { setForeground(createForegroundInfo("Menyiapkan upload…")) }
        // Items left preparing or uploading by a stopped run go back to waiting first.
        queue.returnActiveItemsToWaiting("Menunggu proses upload")
        // The pause flag is only checked between passes; a pause during a pass lets that
        // runPipeline call finish before the loop stops.
        while (!UploadRunControl.isPaused(applicationContext, ownerKey)) {
            // Only items whose status is "Menunggu" join a pass; the retry branch of
            // processPrepared sets that status again, which is how retried items re-enter here.
            val ready = queue.all().filter { it.status == "Menunggu" }
            if (ready.isEmpty()) break
            // A new upload session is assigned before each pass, so items from different passes
            // belong to different sessions.
            queue.assignUploadSession()
            runPipeline(queue, history, ownerKey, ready)
        }
        // History gets every item that ended as "Selesai", "Gagal" or "Duplikat", including ones
        // from earlier passes still in the queue.
        history.recordAll(queue.all().filter { it.status in setOf("Selesai", "Gagal", "Duplikat") })
        // The result is success even when items failed; the output only reports how many items
        // reached "Selesai".
        Result.success(workDataOf("completed" to completedCount(queue)))
    }

    /**
     * All coroutines launched here are children of this coroutineScope, so the call returns only
     * after the feeder, every preparer and every upload loop have finished.
     */
    private suspend fun runPipeline(queue: QueueStore, history: UploadHistoryStore, ownerKey: String, ready: List<QueueStore.Item>) = coroutineScope {
        val auth = AuthStore(applicationContext)
        // A missing token becomes an empty string; the upload service gets it as is.
        val token = auth.tokenForOwner(ownerKey).orEmpty()
        // Ceiling division: with 120 ready items and FILE_BATCH_SIZE 50, (120 + 49) / 50 gives 3
        // batches, indexed 0 to 2.
        val readyBatchCount = (ready.size + FILE_BATCH_SIZE - 1) / FILE_BATCH_SIZE
        // Guards signaledBatchIndices, which preparers and upload loops on Dispatchers.IO threads
        // both pass to signalBatchAdvance.
        val batchSignalLock = Any()
        // UNLIMITED capacity lets trySend in signalBatchAdvance succeed without suspending while
        // the channel is open.
        val batchAdvanceSignals = Channel<Int>(Channel.UNLIMITED)
        // One flag per batch index, so each batch is sent on batchAdvanceSignals at most once.
        val signaledBatchIndices = BooleanArray(readyBatchCount)
        // One counter per batch, handed to the preparers together with the signal state.
        val completedPreparationCounts = IntArray(readyBatchCount)
        // The ceiling is both the gate's maximum target and the number of upload coroutines
        // launched below, so the gate can never allow more slots than there are loops to fill
        // them.
        val ceiling = memoryAwareUploadCeiling(ready)
        // The gate starts at the network- and device-based parallelism, clamped to the ceiling,
        // and may drop to a minimum of 1.
        val gate = AdaptiveUploadGate(ceiling, adaptiveParallelism(ready), 1)
        // Same original-like test as in adaptiveParallelism and memoryAwareUploadCeiling: the
        // "Original" profile in any case, or a custom size of at least 6,000 px.
        val originalLike = ready.any { it.profile.equals("Original", ignoreCase = true) || it.customPx >= 6_000 }
        val preparers = memoryAwarePreparationParallelism(originalLike, ready.size, Runtime.getRuntime().availableProcessors())
        // The input buffer holds at most one batch, so the feeder suspends instead of loading
        // every item ahead of the preparers.
        val inputChannel = Channel<BatchQueueItem>(FILE_BATCH_SIZE)
        // The buffer size equals the preparer count, which bounds how many prepared jobs can wait
        // for an upload slot.
        val preparedChannel = Channel<PreparedUploadJob>(preparers)
        // Shared counter given to every upload loop together with the history store.
        val terminalSinceHistoryCommit = AtomicInteger()
        runCatching { setForeground(createForegroundInfo("Upload ${ready.size} file berjalan…")) }
        // The feeder runs on this scope's dispatcher and receives the batch signal channel and the
        // input channel.
        launch { BatchFeeder(readyBatchCount, ready, queue, batchAdvanceSignals, inputChannel, this@MimeVexUploadWorker).run() }
        // Each preparer coroutine runs on Dispatchers.IO and gets the same channels and shared
        // batch-signal state.
        val preparing = List(preparers) {
            launch(Dispatchers.IO) {
                runPreparers(inputChannel, this@MimeVexUploadWorker, queue, preparedChannel, readyBatchCount, batchSignalLock,
                    completedPreparationCounts, ready, batchAdvanceSignals, signaledBatchIndices)
            }
        }
        // Launches ceiling upload loops; all of them take jobs from the one preparedChannel.
        val uploading = List(ceiling) {
            launch(Dispatchers.IO) {
                UploadLoop(gate, preparedChannel, this@MimeVexUploadWorker, queue, auth, token, ownerKey, ApiConfigStore(applicationContext),
                    terminalSinceHistoryCommit, history, readyBatchCount, batchSignalLock, batchAdvanceSignals, signaledBatchIndices, ceiling).run()
            }
        }
        // preparedChannel is closed only after every preparer has returned, so no preparer can
        // send to a closed channel, and the upload loops see the end of the stream once the buffer
        // drains.
        preparing.joinAll()
        preparedChannel.close()
        uploading.joinAll()
        // The signal channel is closed last, after the upload loops that may still signal batches
        // have finished.
        batchAdvanceSignals.close()
    }

    /**
     * Reads the whole queue again, so the count includes items finished in earlier passes.
     */
    private fun completedCount(queue: QueueStore): Int =
        queue.all().count { it.status == "Selesai" }

    /**
     * The channel must exist before a notification that uses CHANNEL_ID is built.
     */
    private fun createForegroundInfo(text: String): ForegroundInfo {
        createChannel()

        val openIntent = Intent(applicationContext, MainActivity::class.java)
        // NOTIFICATION_ID doubles as the request code; FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12 and later, and FLAG_UPDATE_CURRENT reuses the existing
        // intent.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            NOTIFICATION_ID,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("MimeVex — Upload berjalan")
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        // The data-sync foreground service type exists only from Android Q onward; on older
        // versions 0 is never passed because the two-argument constructor is used.
        val serviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        } else {
            0
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(NOTIFICATION_ID, notification, serviceType)
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Posts with the same NOTIFICATION_ID as the foreground notification, so it replaces that
     * notification's text instead of adding a second one; unlike createForegroundInfo it sets no
     * tap intent.
     */
    internal fun createNotification(text: String) {
        createChannel()

        val manager = applicationContext
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("MimeVex — Upload berjalan")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        manager.notify(NOTIFICATION_ID, notification)
    }

    private fun createChannel() {
        val manager = applicationContext
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The lookup lets an existing channel, and any settings the user changed on it, stay as it
        // is.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "MimeVex Upload",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Menjaga proses upload MimeVex tetap berjalan di background"
                setShowBadge(false)
            }
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Takes the smallest of several independent limits and clamps the result to 1..12. Example: 8
     * cores give 16, memoryClass 256 gives 6, unmetered Wi-Fi gives 16 but an uplink of 3,000 kbps
     * lowers it to 6, no original-like file gives 16, the product cap is 12, so the result is 6.
     */
    private fun adaptiveParallelism(ready: List<QueueStore.Item>): Int {
        val connectivityManager = applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val activeCapabilities = connectivityManager
            ?.activeNetwork
            ?.let { connectivityManager.getNetworkCapabilities(it) }
        // With no connectivity service or no active network the capabilities are null, and all
        // three flags are false, which selects the network limit of 4.
        val onWifi = activeCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        val onCellular = activeCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        val unmetered = activeCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true

        // At least 2 is assumed even if the runtime reports fewer cores.
        val cpuCores = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)
        val activityManager = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // Without an ActivityManager, 256 MB is assumed.
        val memoryClassMb = activityManager?.memoryClass ?: 256

        val cpuLimit = when {
            cpuCores <= 2 -> 4
            cpuCores <= 4 -> 8
            cpuCores <= 6 -> 10
            else -> 16
        }
        val memoryLimit = when {
            memoryClassMb <= 192 -> 3
            memoryClassMb <= 256 -> 6
            memoryClassMb <= 384 -> 8
            memoryClassMb <= 512 -> 10
            else -> 16
        }
        val networkLimit = when {
            onWifi && unmetered -> 16
            onWifi -> 12
            onCellular && unmetered -> 10
            onCellular -> 8
            else -> 4
        }.let { baseLimit ->
            val uplinkKbps = activeCapabilities?.linkUpstreamBandwidthKbps ?: 0
            when {
                uplinkKbps <= 0 -> baseLimit
                uplinkKbps < 1_500 -> minOf(baseLimit, 4)
                uplinkKbps < 5_000 -> minOf(baseLimit, 6)
                uplinkKbps < 15_000 -> minOf(baseLimit, 8)
                uplinkKbps < 50_000 -> minOf(baseLimit, 10)
                else -> baseLimit
            }
        }

        val hasOriginalLikeFile = ready.any {
            it.profile.equals("Original", ignoreCase = true) || it.customPx >= 6_000
        }
        // One original-like item in the batch limits the whole pass to 2.
        val originalLimit = 2.takeIf { hasOriginalLikeFile } ?: 16
        val productLimit = 12

        return minOf(
            cpuLimit,
            memoryLimit,
            networkLimit,
            originalLimit,
            productLimit
        ).coerceIn(1, 12)
    }

    /**
     * Upload ceiling from memory: takes the smaller of 20 percent of system free memory and 30
     * percent of heap headroom, divides it by an estimated peak per transfer, and caps the result
     * by memory class and by 12. Example: 2,000 MB available gives 400, 300 MB headroom gives 90,
     * 90 / 16 gives 5, memoryClass 256 gives 5, so the result is 5; with an original-like file 90
     * / 72 gives 1.
     */
    private fun memoryAwareUploadCeiling(ready: List<QueueStore.Item>): Int {
        val activityManager = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memoryClassMb = activityManager?.memoryClass ?: 256
        val memoryInfo = ActivityManager.MemoryInfo()
        // If the ActivityManager is missing, memoryInfo keeps its defaults: availMem 0 makes the
        // budget 0, and the limit falls back to 1.
        activityManager?.getMemoryInfo(memoryInfo)

        val runtime = Runtime.getRuntime()
        // Heap headroom is maxMemory minus the heap in use (totalMemory minus freeMemory), that
        // is, how much the heap can still grow plus its current free part.
        val appHeadroomBytes = (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory())
            .coerceAtLeast(0)
        val appHeadroomMb = (appHeadroomBytes / (1024 * 1024)).toInt()
        val systemAvailableMb = (memoryInfo.availMem / (1024 * 1024)).toInt()

        // Budget konservatif; file original diperkirakan butuh buffer transfer lebih besar.
        val uploadBudgetMb = minOf(
            (systemAvailableMb * 0.20).toInt(),
            (appHeadroomMb * 0.30).toInt()
        ).coerceAtLeast(0)
        val hasOriginalLikeFile = ready.any {
            it.profile.equals("Original", ignoreCase = true) || it.customPx >= 6_000
        }
        val estimatedPeakTransferMb = if (hasOriginalLikeFile) 72 else 16
        // Integer division floors the quotient; coerceAtLeast(1) keeps a budget smaller than one
        // transfer from giving 0.
        val memoryAwareLimit = (uploadBudgetMb / estimatedPeakTransferMb).coerceAtLeast(1)
        val classBoundedLimit = when {
            memoryClassMb <= 192 -> 3
            memoryClassMb <= 256 -> 5
            memoryClassMb <= 384 -> 8
            memoryClassMb <= 512 -> 10
            else -> 12
        }

        return when {
            // When the system reports low memory, only one upload slot is allowed, whatever the
            // other limits say.
            memoryInfo.lowMemory -> 1
            else -> minOf(memoryAwareLimit, classBoundedLimit, 12).coerceAtLeast(1)
        }
    }

    /**
     * Preparation concurrency: takes the smallest of a memory quotient, a core-count tier, a
     * memory-class tier, an original-file limit and the item count. Example: min(2,000 × 0.25, 300
     * × 0.45) = 135 MB, divided by 40 gives 3; 8 cores give 6, class 384 gives 3, 10 items give
     * 10, so the result is 3.
     */
    private fun memoryAwarePreparationParallelism(
        hasOriginalLikeFile: Boolean,
        readyCount: Int,
        cpuCores: Int
    ): Int {
        val activityManager = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memoryClassMb = activityManager?.memoryClass ?: 256
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager?.getMemoryInfo(memoryInfo)

        val runtime = Runtime.getRuntime()
        val appHeadroomBytes = (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory())
            .coerceAtLeast(0)
        val appHeadroomMb = (appHeadroomBytes / (1024 * 1024)).toInt()
        val systemAvailableMb = (memoryInfo.availMem / (1024 * 1024)).toInt()

        val usableMemoryMb = minOf(
            (systemAvailableMb * 0.25).toInt(),
            (appHeadroomMb * 0.45).toInt()
        ).coerceAtLeast(0)
        // This check runs before any division: low memory or a small memory class always means a
        // single preparer.
        if (memoryInfo.lowMemory || memoryClassMb <= 192) return 1

        val estimatedPreparationPeakMb = if (hasOriginalLikeFile) 384 else 40
        val memoryLimit = (usableMemoryMb / estimatedPreparationPeakMb).coerceAtLeast(1)
        val cpuLimit = when {
            cpuCores >= 8 -> 6
            cpuCores >= 6 -> 4
            cpuCores >= 4 -> 3
            else -> 2
        }
        val memoryClassLimit = when {
            memoryClassMb <= 256 -> 2
            memoryClassMb <= 384 -> 3
            memoryClassMb <= 512 -> 4
            else -> 6
        }
        val productLimit = 6
        // Any original-like file forces one preparer, because its estimated peak of 384 MB is far
        // above the 40 MB used for other files.
        val originalLimit = if (hasOriginalLikeFile) 1 else productLimit

        return minOf(
            memoryLimit,
            cpuLimit,
            memoryClassLimit,
            originalLimit,
            readyCount.coerceAtLeast(1),
        ).coerceAtLeast(1)
    }

    /**
     * Derives a file name with an extension the upload accepts: it starts from the URI's last path
     * segment, prefers the content provider's DISPLAY_NAME when present, and then normalizes the
     * extension. Examples: "IMG.jpeg" becomes "IMG.jpg", a video named "clip" becomes "clip.mp4",
     * and a photo named "pic.heic" becomes "pic.heic.jpg".
     */
    internal fun resolveQueueFileName(
        context: Context,
        uriString: String,
        mediaKind: String
    ): String {
        val uri = android.net.Uri.parse(uriString)
        var displayName = uri.lastPathSegment
            ?.substringAfterLast('/')
            .orEmpty()
            .ifBlank { if (mediaKind == "video") "video" else "photo" }

        // A query failure (for example a security exception or a provider that has gone away)
        // keeps the name taken from the path; a null or blank DISPLAY_NAME is ignored too.
        runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getString(0)
                        ?.takeIf { it.isNotBlank() }
                        ?.let { displayName = it }
                }
            }
        }

        // Trimming can leave an empty name, so the media-kind default is applied a second time
        // here.
        displayName = displayName.trim().ifBlank {
            if (mediaKind == "video") "video" else "photo"
        }

        // The default "" makes a name with no dot get an empty extension, which then matches
        // neither list and gets the default suffix.
        val extension = displayName.substringAfterLast('.', "").lowercase(Locale.US)
        return if (mediaKind == "video") {
            if (extension in setOf("mp4", "mov", "m4v", "webm", "avi", "mkv")) {
                displayName
            } else {
                "$displayName.mp4"
            }
        } else {
            if (extension in setOf("jpg", "jpeg", "png", "webp")) {
                if (extension == "jpeg") {
                    "${displayName.substringBeforeLast('.')}.jpg"
                } else {
                    displayName
                }
            } else {
                "$displayName.jpg"
            }
        }
    }

    /**
     * Returns the capture time as an ISO-8601 UTC instant string and falls back to the current
     * time when the metadata is missing, unparsable or unreadable.
     */
    internal fun resolveOriginalAt(
        context: Context,
        uriString: String,
        mediaKind: String
    ): String {
        // Computed once up front, so every fallback path returns the same instant.
        val fallback = Instant.now().toString()

        return runCatching {
            if (mediaKind == "photo") {
                val inputStream = context.contentResolver.openInputStream(
                    android.net.Uri.parse(uriString)
                ) ?: return@runCatching fallback

                inputStream.use { stream ->
                    val exif = ExifInterface(stream)
                    val raw = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                        ?: exif.getAttribute(ExifInterface.TAG_DATETIME)

                    if (!raw.isNullOrBlank()) {
                        // EXIF times carry no zone, so this format uses the device's default time
                        // zone before the value is turned into a UTC instant.
                        val parsed = SimpleDateFormat(
                            "yyyy:MM:dd HH:mm:ss",
                            Locale.US
                        ).parse(raw)

                        if (parsed != null) {
                            return@runCatching Instant.ofEpochMilli(parsed.time).toString()
                        }
                    }

                    fallback
                }
            } else {
                // Any mediaKind other than "photo" is read as a video through
                // MediaMetadataRetriever.
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(context, android.net.Uri.parse(uriString))
                    val raw = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DATE
                    )?.takeIf { it.isNotBlank() } ?: return@runCatching fallback

                    // Patterns are tried in order and the first successful parse wins; the most
                    // specific form, with milliseconds, comes first, because SimpleDateFormat
                    // accepts a value whose text continues past the pattern.
                    val candidates = listOf(
                        "yyyyMMdd'T'HHmmss.SSS'Z'",
                        "yyyyMMdd'T'HHmmss'Z'",
                        "yyyyMMddHHmmss"
                    )

                    candidates.forEach { pattern ->
                        val parsed = runCatching {
                            SimpleDateFormat(pattern, Locale.US).apply {
                                // These patterns are read as UTC; the text "UTC" is removed from
                                // the raw value before parsing.
                                timeZone = java.util.TimeZone.getTimeZone("UTC")
                            }.parse(raw.replace("UTC", "").trim())
                        }.getOrNull()

                        if (parsed != null) {
                            return@runCatching Instant.ofEpochMilli(parsed.time).toString()
                        }
                    }

                    fallback
                } finally {
                    // The retriever holds native resources, so it is released in finally even when
                    // a return or an exception leaves the block.
                    retriever.release()
                }
            }
        }.getOrElse {
            fallback
        }
    }

    /**
     * Named profiles use fixed long-edge limits; any other profile uses customPx clamped to
     * 320..12,000, so a custom value of 200 becomes 320.
     */
    internal fun maxDimensionFor(item: QueueStore.Item): Int {
        return when (item.profile) {
            "Original" -> 12_000
            "High" -> 2_048
            "Recommended1080" -> 1_920
            "Standard" -> 1_440
            "HD720" -> 1_280
            "Fast" -> 1_200
            else -> item.customPx.coerceIn(320, 12_000)
        }
    }

    /**
     * Only four profiles have fixed qualities; every other profile, including "Recommended1080"
     * and "HD720", uses item.quality clamped to 1..100.
     */
    internal fun jpegQualityFor(item: QueueStore.Item): Int {
        return when (item.profile) {
            "Original" -> 100
            "High" -> 90
            "Standard" -> 82
            "Fast" -> 80
            else -> item.quality.coerceIn(1, 100)
        }
    }

    /**
     * The item is marked "Gagal" and its uploadDuration covers the whole time from startedAt, so
     * time spent waiting before preparation is included.
     */
    internal fun markPreparationFailed(
        queue: QueueStore,
        item: QueueStore.Item,
        startedAt: Long,
        message: String,
    ) {
        val failedAt = System.currentTimeMillis()
        MimeVexLog.write(
            applicationContext,
            "ERROR",
            "FILE_PREPARE_ERROR ${item.name}: ${message} durationMs=${failedAt - startedAt}",
        )
        queue.updateVolatile(item.id) {
            it.copy(
                status = "Gagal",
                statusText = "Persiapan file gagal",
                error = message,
                updatedAt = failedAt,
                uploadDuration = failedAt - startedAt,
            )
        }
    }

    /**
     * Uploads one prepared job, turns progress callbacks into throttled queue updates, and then
     * applies one of three outcomes: success, automatic re-queue, or final failure/duplicate. It
     * returns the storage timing for adaptive tuning.
     */
    internal suspend fun processPrepared(
        queue: QueueStore,
        auth: AuthStore,
        token: String,
        ownerKey: String,
        apiStore: ApiConfigStore,
        job: PreparedUploadJob,
        onBatchUploadStarted: (Int) -> Unit,
    ): UploadPerformanceSample {
        val item = job.item
        val startedAt = job.startedAt
        // These vars are changed only inside the onProgress and onSpeed lambdas, which keep the
        // per-item throttling state.
        var lastStage = ""
        var lastStageStartedAt = job.preparedAt
        var lastSpeedLogAt = 0L
        var lastPersistedAt = 0L
        var lastPersistedProgress = -1
        // Progress starts at 10, so the bar never goes below the value it had at the start of the
        // upload.
        var highestProgress = 10
        // Only the tree, tag, name and location fields come from the item; the other constructor
        // arguments are filled with blanks and 0.0.
        val tree = FotoYuApi.Tree(
            item.treeId,
            item.tagId,
            item.treeName,
            "",
            "",
            "",
            "",
            0.0,
            "",
            "",
            item.locationName,
            item.locationJson,
        )
        val outcome = try {
            val baseUrl = apiStore.baseUrl()
            // A blank currency on the item falls back to the owner's account currency, or to an
            // empty string if there is no account.
            val currencyId = item.currencyId.ifBlank {
                auth.accountForOwner(ownerKey)?.currencyID.orEmpty()
            }
            FotoYuUploadService.uploadPreparedMedia(
                baseUrl = baseUrl,
                token = token,
                prepared = job.prepared,
                filename = item.name,
                tree = tree,
                price = item.price,
                currencyId = currencyId,
                originalAt = item.originalAt,
                caption = item.description,
                context = applicationContext,
                onProgress = { progress, status ->
                    if (status.equals("Uploading ke FotoYu", ignoreCase = true) || status.equals("Uploading ke Cloudflare R2", ignoreCase = true)) {
                        // Fires on every progress report during the upload stages, so the callback
                        // must tolerate repeats; signalBatchAdvance ignores indices it has already
                        // sent.
                        onBatchUploadStarted(job.batchIndex)
                    }
                    val now = System.currentTimeMillis()
                    val monotonicProgress = progress.coerceIn(10, 95).coerceAtLeast(highestProgress)
                    highestProgress = monotonicProgress
                    val stageChanged = status != lastStage
                    if (stageChanged) {
                        MimeVexLog.write(
                            applicationContext,
                            "INFO",
                            "FILE_STAGE ${item.name}: $status stageDurationMs=${now - lastStageStartedAt}",
                        )
                        lastStage = status
                        lastStageStartedAt = now
                    }
                    val shouldPersist =
                        stageChanged ||
                            monotonicProgress >= 95 ||
                            lastPersistedProgress < 0 ||
                            monotonicProgress >= lastPersistedProgress + 2 ||
                            (now - lastPersistedAt) >= 650 && monotonicProgress != lastPersistedProgress
                    if (shouldPersist) {
                        queue.updateVolatile(item.id) {
                            it.copy(
                                status = "Uploading",
                                progress = monotonicProgress,
                                statusText = status,
                                updatedAt = now,
                            )
                        }
                        lastPersistedAt = now
                        lastPersistedProgress = monotonicProgress
                    }
                },
                onSpeed = { bytesPerSecond ->
                    UploadTelemetry.updateSpeed(
                        applicationContext,
                        item.id,
                        bytesPerSecond,
                    )
                    val now = System.currentTimeMillis()
                    if (now - lastSpeedLogAt >= 2_000 && bytesPerSecond > 0.0) {
                        lastSpeedLogAt = now
                        MimeVexLog.write(
                            applicationContext,
                            "INFO",
                            "SPEED ${item.name}: ${UploadTelemetry.formatSpeed(bytesPerSecond)}",
                        )
                    }
                },
                uploadId = item.id,
            )
        } finally {
            // Cleanup runs in finally, so the prepared media is released even if
            // uploadPreparedMedia throws; the exception then leaves the method before any status
            // is written.
            job.prepared.cleanup()
        }
        UploadTelemetry.finishTransfer(applicationContext, item.id)
        val finishedAt = System.currentTimeMillis()
        // Converts bytes per second to megabits per second: 2,500,000 B/s × 8 / 1,000,000 = 20
        // Mbps.
        val storageMbps =
            (outcome.storageAverageBytesPerSecond * 8.0) / 1_000_000.0
        MimeVexLog.write(
            applicationContext,
            if (outcome.ok) "INFO" else "WARN",
            "UPLOAD_METRICS file=${item.name} " +
                "storageBytes=${outcome.storageBytes} " +
                "storageDurationMs=${outcome.storageDurationMs} " +
                "storageAverageMbps=${"%.2f".format(Locale.US, storageMbps)} " +
                "storageAttempts=${outcome.storageAttempts} " +
                "linkAttempts=${outcome.linkAttempts} " +
                "registerHttp=${outcome.registerHttpCode} " +
                "registerJson=${outcome.registerResponseValid} " +
                "contentIdentityFound=${outcome.registerContentIdentityFound} " +
                "result=${if (outcome.ok) "success" else if (outcome.duplicate) "duplicate" else "failure"}",
        )
        if (outcome.ok) {
            MimeVexLog.write(
                applicationContext,
                "INFO",
                "FILE_SUCCESS ${item.name} durationMs=${finishedAt - startedAt}",
            )
            queue.updateVolatile(item.id) {
                it.copy(
                    status = "Selesai",
                    progress = 100,
                    statusText = outcome.message,
                    error = "",
                    updatedAt = finishedAt,
                    completedAt = finishedAt,
                    uploadDuration = finishedAt - startedAt,
                    retryCount = 0,
                )
            }
            // Bib indexing is queued only for photos; a failure to queue it is logged and does not
            // change the item's "Selesai" status.
            if (item.mediaKind.equals("photo", ignoreCase = true)) {
                runCatching {
                    // Takes the first non-blank identifier among contentId, creationId and fileId,
                    // or an empty string if all are blank.
                    val sourceFileId = listOf(
                        outcome.contentId,
                        outcome.creationId,
                        outcome.fileId,
                    ).firstOrNull { it.isNotBlank() }.orEmpty()
                    BibIndexWorker.enqueue(
                        context = applicationContext,
                        item = item,
                        provider = "fotoyu",
                        providerFileId = sourceFileId,
                        remotePreviewUrl = outcome.previewUrl,
                        remoteOriginalUrl = outcome.originalUrl,
                    )
                }.onFailure { error ->
                    MimeVexLog.write(
                        applicationContext,
                        "WARN",
                        "BIB_INDEX_ENQUEUE_FAILED file=${item.name} reason=${error.message}",
                    )
                }
            }
            // The trial quota counts a successful upload only while no license is active.
            if (LicenseEntitlement.isActive(applicationContext)) {
                MimeVexLog.write(
                    applicationContext,
                    "INFO",
                    "TRIAL_QUOTA_SKIPPED license_active file=${item.name}",
                )
            } else {
                TrialQuotaStore(applicationContext).recordSuccessfulUpload()
                MimeVexLog.write(
                    applicationContext,
                    "INFO",
                    "TRIAL_QUOTA_RECORDED file=${item.name}",
                )
            }
        } else if (!outcome.duplicate && outcome.retryable && item.retryCount < MAX_AUTOMATIC_RETRIES) {
            val nextRetry = item.retryCount + 1
            val delayMillis = 1_500L * nextRetry
            val retryMessage =
                "Koneksi FotoYu terganggu • mencoba ulang otomatis $nextRetry/$MAX_AUTOMATIC_RETRIES"
            // Status goes back to "Menunggu" with progress 0, so the next pass in doWork picks the
            // item up again.
            queue.update(item.id) {
                it.copy(
                    status = "Menunggu",
                    progress = 0,
                    statusText = retryMessage,
                    error = outcome.message,
                    updatedAt = finishedAt,
                    retryCount = nextRetry,
                )
            }
            MimeVexLog.write(
                applicationContext,
                "WARN",
                "FILE_AUTO_RETRY ${item.name}: retry=$nextRetry/$MAX_AUTOMATIC_RETRIES " +
                    "delayMs=$delayMillis reason=${outcome.message}",
            )
            // The delay suspends this upload loop before the sample is returned, which spaces the
            // retries out.
            delay(delayMillis)
        } else {
            // The "attempts used up" text is added only when the failure was retryable and the
            // limit has been reached; non-retryable errors keep the service message.
            val errorText = if (outcome.retryable && item.retryCount >= MAX_AUTOMATIC_RETRIES) {
                "${outcome.message} • Percobaan otomatis sudah habis. Periksa koneksi lalu tekan Upload Ulang."
            } else {
                outcome.message
            }
            MimeVexLog.write(
                applicationContext,
                if (outcome.duplicate) "INFO" else "ERROR",
                "FILE_${if (outcome.duplicate) "DUPLICATE" else "ERROR"} ${item.name}: $errorText durationMs=${finishedAt - startedAt}",
            )
            queue.updateVolatile(item.id) {
                // A duplicate counts as complete: progress 100, completedAt set and retryCount
                // reset; a failure keeps its last progress and retry count.
                it.copy(
                    status = if (outcome.duplicate) "Duplikat" else "Gagal",
                    progress = if (outcome.duplicate) 100 else it.progress,
                    statusText = if (outcome.duplicate) {
                        "Duplikat: file ini sudah pernah di-upload ke FotoYu. File tidak di-upload ulang."
                    } else {
                        "Upload gagal — periksa keterangan error"
                    },
                    error = errorText,
                    updatedAt = finishedAt,
                    completedAt = if (outcome.duplicate) finishedAt else it.completedAt,
                    uploadDuration = finishedAt - startedAt,
                    retryCount = if (outcome.duplicate) 0 else it.retryCount,
                )
            }
        }
        // hadRetry is set when either the storage transfer or the link step needed more than one
        // attempt, which AdaptiveUploadGate.record treats as a failure signal.
        return UploadPerformanceSample(
            bytes = outcome.storageBytes,
            startedAtMs = outcome.storageStartedAtMs,
            finishedAtMs = outcome.storageFinishedAtMs,
            succeeded = outcome.ok,
            hadRetry = outcome.storageAttempts > 1 || outcome.linkAttempts > 1,
            duplicate = outcome.duplicate,
        )
    }

    /**
     * Carries what processPrepared needs; startedAt marks when work on the item began, and
     * preparedAt is the start time of the first stage log.
     */
    internal data class PreparedUploadJob(
        val item: QueueStore.Item,
        val prepared: FotoYuUploadService.PreparedMedia,
        val startedAt: Long,
        val preparedAt: Long,
        val batchIndex: Int,
    )

    internal data class BatchQueueItem(
        val item: QueueStore.Item,
        val batchIndex: Int,
    )

    /**
     * Timing and result of one upload, in the shape AdaptiveUploadGate.record takes.
     */
    internal data class UploadPerformanceSample(
        val bytes: Long,
        val startedAtMs: Long,
        val finishedAtMs: Long,
        val succeeded: Boolean,
        val hadRetry: Boolean,
        val duplicate: Boolean,
    )

    /**
     * Returned by AdaptiveUploadGate.record each time a window is evaluated, describing the change
     * in target.
     */
    internal data class UploadAdaptiveAdjustment(
        val previousTarget: Int,
        val newTarget: Int,
        val throughputMbps: Double,
        val hadFailure: Boolean,
        val sampleCount: Int,
    )

    /**
     * Limits concurrent uploads to a target that is tuned from the throughput and failures
     * of each completed measurement window.
     */
    internal class AdaptiveUploadGate(
        private val maximum: Int,
        initial: Int,
        private val minimum: Int,
    ) {
        /**
         * Target starts at initial clamped to 1..maximum; for example initial 6 with maximum 5
         * starts at 5.
         */
        private var target = initial.coerceIn(1, maximum.coerceAtLeast(1))
        private var activeSlots = 0
        /**
         * Incremented whenever a slot is freed or the target changes; waiting acquirers suspend
         * until it changes.
         */
        private val wakeVersion = MutableStateFlow(0L)
        private var previousThroughputMbps: Double? = null
        private val samples = mutableListOf<UploadPerformanceSample>()
        /**
         * Number of samples collected before the throughput is evaluated; reset to the new target
         * after each evaluation.
         */
        private var windowSize = target

        /**
         * Suspends until activeSlots is below target, then takes a slot; every successful call
         * must be followed by exactly one releaseSlot.
         */
        suspend fun acquireSlot() {
            while (true) {
                // The version is read before the slot check, so a release between the check and
                // the wait changes the value and first returns at once instead of missing the
                // wakeup.
                val observedVersion = wakeVersion.value
                val acquired = synchronized(this) {
                    if (activeSlots < target) {
                        activeSlots += 1
                        true
                    } else {
                        false
                    }
                }
                if (acquired) return
                wakeVersion.first { it != observedVersion }
            }
        }

        @Synchronized
        fun releaseSlot() {
            if (activeSlots > 0) activeSlots -= 1
            // Bumping the version wakes waiting acquirers so they re-check the free slots.
            wakeVersion.value += 1L
        }

        @Synchronized
        fun record(sample: UploadPerformanceSample): UploadAdaptiveAdjustment? {
            samples += sample
            // A real failure or any retry is evaluated at once instead of waiting for a full
            // window.
            val learningImmediately = !sample.succeeded && !sample.duplicate || sample.hadRetry
            if (!learningImmediately && samples.size < windowSize.coerceAtLeast(1)) return null

            val snapshot = samples.toList()
            val measuredSamples = snapshot.filter {
                // Samples with no bytes or with invalid timestamps count toward failure detection
                // but not toward throughput.
                it.bytes > 0L && it.startedAtMs > 0L && it.finishedAtMs >= it.startedAtMs
            }
            val throughput = if (measuredSamples.isEmpty()) {
                0.0
            } else {
                // Throughput is total bits over the span from the earliest start to the latest
                // finish. Example: 10,000,000 bytes over 4,000 ms gives 80 Mbit / 4 s = 20 Mbps;
                // the span is at least 100 ms, so the division never uses 0.
                val elapsedMs = (
                    measuredSamples.maxOf { it.finishedAtMs } -
                        measuredSamples.minOf { it.startedAtMs }
                    ).coerceAtLeast(100L)
                val bytes = measuredSamples.sumOf { it.bytes.coerceAtLeast(0L) }
                bytes.toDouble() * 8.0 / 1_000_000.0 / (elapsedMs / 1_000.0)
            }
            val failure = snapshot.any {
                (!it.succeeded && !it.duplicate) || it.hadRetry
            }
            val previous = target
            val lastThroughput = previousThroughputMbps
            // Any failure drops the target by 2. Otherwise a throughput change of +8 percent
            // raises it by 2, a drop to below 88 percent lowers it by 2, and anything in between,
            // or no earlier throughput yet, probes upward by 1. Example: target 4 with ratio 1.10
            // becomes 6.
            target = when {
                failure -> maxOf(minimum, target - 2)
                lastThroughput != null && lastThroughput > 0.0 && throughput > 0.0 -> {
                    val ratio = throughput / lastThroughput
                    when {
                        ratio >= 1.08 -> minOf(maximum, target + 2)
                        ratio < 0.88 -> maxOf(minimum, target - 2)
                        target < maximum -> target + 1
                        else -> target
                    }
                }
                target < maximum -> target + 1
                else -> target
            }
            // A window with no measurable throughput keeps the earlier reference, so the next
            // comparison is still made against a real value.
            if (throughput > 0.0) previousThroughputMbps = throughput
            val adjustment = UploadAdaptiveAdjustment(
                previousTarget = previous,
                newTarget = target,
                throughputMbps = throughput,
                hadFailure = failure,
                sampleCount = snapshot.size,
            )
            samples.clear()
            windowSize = target.coerceIn(1, maximum.coerceAtLeast(1))
            // Bumping the version lets waiters re-check at once when the target has risen.
            wakeVersion.value += 1L
            return adjustment
        }
    }

    internal suspend fun originalAtTimestamp(uri: String, mediaKind: String): String? =
        OriginalAtResolver(this, uri, mediaKind).run()

    companion object {
        /** Sends [batchIndex] on the signal channel once per batch, so the feeder may send the next batch. */
        internal fun signalBatchAdvance(
            readyBatchCount: Int,
            batchSignalLock: Any,
            batchAdvanceSignals: Channel<Int>,
            signaledBatchIndices: BooleanArray,
            batchIndex: Int,
        ) {
            // The check and the set of the flag happen under the lock, so two threads cannot both
            // send the same index; indices out of range are ignored.
            val shouldSignal = synchronized(batchSignalLock) {
                (batchIndex in 0 until readyBatchCount && !signaledBatchIndices[batchIndex]).also {
                    if (it) signaledBatchIndices[batchIndex] = true
                }
            }
            // trySend on a closed channel returns a failure result instead of throwing, and that
            // result is ignored here.
            if (shouldSignal) batchAdvanceSignals.trySend(batchIndex)
        }

        const val CHANNEL_ID = "mimevex_uploads"
        // Shared by the foreground notification, the updates from createNotification and the
        // PendingIntent request code.
        const val NOTIFICATION_ID = 24081
        // Used both to split ready items into batches and as the capacity of inputChannel.
        internal const val FILE_BATCH_SIZE = 50
        internal const val HISTORY_COMMIT_BATCH_SIZE = 50
        // With retryCount starting at 0, an item gets at most two automatic re-queues before it is
        // marked "Gagal".
        private const val MAX_AUTOMATIC_RETRIES = 2
    }
}
