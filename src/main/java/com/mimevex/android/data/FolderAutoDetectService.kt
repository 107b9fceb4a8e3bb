package com.mimevex.android.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.provider.DocumentsContract
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.exifinterface.media.ExifInterface
import com.mimevex.android.MainActivity
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service that polls the selected folder tree for Auto Deteksi Folder.
 *
 * A cancellable poll inventories the tree; persisted signatures and queued
 * document identities prevent duplicates.
 */
class FolderAutoDetectService : Service() {
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    private var watchJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
        startForegroundCompat(buildNotification("Menyiapkan pemantauan folder…"))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            FolderAutoDetectStore.setEnabled(this, false)
            stopSelf()
            return START_NOT_STICKY
        }
        val config = FolderAutoDetectStore.config(this)
        if (!config.enabled) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Once onDestroy has cancelled the scope, a late start command launches nothing.
        if (scope.coroutineContext[Job]?.isActive != true) return START_NOT_STICKY
        // Repeated start commands reuse the running loop instead of starting a second poller.
        if (watchJob == null) {
            watchJob = scope.launch { watchLoop() }
        }
        // After the system restarts the service the intent is null, and config is reloaded from
        // the store.
        return START_STICKY
    }

    private suspend fun watchLoop() {
        MimeVexLog.write(this, "INFO", "FOLDER_AUTO_WATCH_START")
        while (currentCoroutineContext().isActive) {
            val config = FolderAutoDetectStore.config(this)
            // Re-read on every pass, so disabling or clearing the folder ends the loop within one
            // poll interval.
            if (!config.enabled || config.folderUri.isBlank()) break
            try {
                val found = scan(config)
                if (found.queued > 0) {
                    MimeVexLog.write(this, "INFO", "FOLDER_AUTO_QUEUE_ADD folder=${config.folderName} count=${found.queued}")
                    updateNotification("${found.queued} file baru masuk Antrean")
                    enqueueUploadWork(this, config.owner)
                } else {
                    updateNotification("Memantau ${config.folderName}")
                }
            } catch (throwable: Throwable) {
                val message = throwable.message ?: throwable.javaClass.simpleName
                MimeVexLog.write(this, "ERROR", "FOLDER_AUTO_ERROR: $message")
                updateNotification("Pemantauan folder mengalami error")
            }
            // Polls every 8 s while any item is waiting, preparing or uploading, otherwise every
            // 2.5 s.
            val active = QueueStore(this, config.owner).all().any {
                it.status == "Menunggu" || it.status == "Menyiapkan" || it.status == "Uploading"
            }
            delay(if (active) 8_000L else 2_500L)
        }
        MimeVexLog.write(this, "INFO", "FOLDER_AUTO_WATCH_STOP")
        // Stopping here removes the foreground notification once watching ends.
        stopSelf()
    }

    private fun scan(config: FolderAutoDetectStore.Config): ScanResult {
        val treeUri = Uri.parse(config.folderUri)
        val root = DocumentFile.fromTreeUri(this, treeUri)
            ?: error("Folder tidak dapat diakses")
        val files = mutableListOf<DocumentFile>()
        collectFiles(root, files)
        val extensions = if (config.media == "video") {
            setOf("mp4", "mov", "m4v", "webm", "mkv", "avi")
        } else {
            setOf("jpg", "jpeg", "png", "webp", "heic", "heif")
        }
        val mediaFiles = files.filter { it.isFile && extension(it.name).lowercase(Locale.US) in extensions }
        // The first scan after enabling only marks every existing file as seen and queues nothing,
        // so files present before watching began are not uploaded.
        if (!config.baselined) {
            FolderAutoDetectStore.addSeen(this, mediaFiles.map(::signature))
            FolderAutoDetectStore.setBaselined(this, true)
            MimeVexLog.write(this, "INFO", "FOLDER_AUTO_BASELINE folder=${config.folderName} files=${mediaFiles.size}")
            return ScanResult(0)
        }
        val seen = FolderAutoDetectStore.seen(this)
        val queue = QueueStore(this, config.owner)
        // Compared by authority and document ID, not by the full URI string, because queued URIs
        // are tree-scoped and may differ in form from listed ones.
        val queued = queue.all().map { documentIdentity(it.uri) }.toSet()
        val now = System.currentTimeMillis()
        val fresh = mediaFiles.filter {
            val modified = it.lastModified()
            // Files modified less than 1800 ms ago are skipped and picked up by a later poll. A
            // lastModified of 0 or less means unknown and counts as stable, so such files are not
            // held back.
            val stableByAge = modified <= 0L || now - modified >= 1800L
            // A file is new only when its signature is unseen and no queue entry points at the
            // same document. An overwritten file with a new size or time is queued again unless it
            // is still in the queue.
            signature(it) !in seen && documentIdentity(it.uri.toString()) !in queued && stableByAge
        }
        if (fresh.isEmpty()) return ScanResult(0)
        // Every item queued in one poll shares this session ID.
        val session = UUID.randomUUID().toString()
        val items = fresh.mapNotNull { document ->
            runCatching { document to buildItem(config, treeUri, document, session) }
                .onFailure { throwable ->
                    val message = throwable.message ?: throwable.javaClass.simpleName
                    MimeVexLog.write(this, "ERROR", "FOLDER_AUTO_ITEM_ERROR name=${document.name}: $message")
                }
                .getOrNull()
        }
        if (items.isEmpty()) return ScanResult(0)
        // Items go into the queue before their signatures are marked seen. If the process dies in
        // between, the queued document identities stop the next poll from adding them twice.
        queue.addAll(items.map { it.second })
        // Only built items are marked seen, so a document whose item failed to build is retried on
        // the next poll.
        FolderAutoDetectStore.addSeen(this, items.map { signature(it.first) })
        return ScanResult(items.size)
    }

    private fun buildItem(
        config: FolderAutoDetectStore.Config,
        treeUri: Uri,
        document: DocumentFile,
        session: String,
    ): QueueStore.Item {
        val now = System.currentTimeMillis()
        // A nameless document gets a timestamped name such as photo_1700000000000.jpg.
        val name = document.name.orEmpty().ifBlank { "photo_$now.jpg" }
        val takenAt = if (config.exif && config.media == "photo") {
            ""
        } else {
            val modified = document.lastModified()
            // An unknown modification time falls back to now, so takenAt is never the epoch.
            val safeMillis = if (modified > 0L) modified else now
            Instant.ofEpochMilli(safeMillis).toString()
        }
        return QueueStore.Item(
            ownerKey = config.owner,
            uri = treeScopedDocumentUri(treeUri, document.uri).toString(),
            name = safeName(name, config.media),
            mediaKind = config.media,
            treeId = config.treeId,
            tagId = config.tagId.ifBlank { config.treeId },
            treeName = config.treeName,
            locationName = config.locationName,
            price = config.price,
            locationJson = config.locationJson,
            currencyId = config.currencyId,
            description = config.description,
            profile = config.profile,
            customPx = config.customPx,
            quality = config.quality,
            autoRotate = config.rotate,
            originalAt = takenAt,
            uploadSessionId = session,
            updatedAt = now,
        )
    }

    /**
     * Rebuilds the document URI under the selected tree when the document
     * belongs to that tree; otherwise the document URI is returned unchanged.
     */
    private fun treeScopedDocumentUri(treeUri: Uri, documentUri: Uri): Uri {
        if (!DocumentsContract.isTreeUri(treeUri)) return documentUri
        if (treeUri.authority.isNullOrBlank() || treeUri.authority != documentUri.authority) return documentUri
        val rootDocumentId = runCatching { DocumentsContract.getTreeDocumentId(treeUri) }.getOrNull().orEmpty()
        val documentId = runCatching { DocumentsContract.getDocumentId(documentUri) }.getOrNull().orEmpty()
        if (rootDocumentId.isBlank() || documentId.isBlank()) return documentUri
        // Prefix match on a slash boundary: root "A/B" contains "A/B/c.jpg" but not "A/BC/c.jpg".
        val insideTree = documentId == rootDocumentId || documentId.startsWith(rootDocumentId.trimEnd('/') + "/")
        if (!insideTree) return documentUri
        return runCatching { DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId) }
            .getOrDefault(documentUri)
    }

    private data class ScanResult(val queued: Int)

    private fun collectFiles(root: DocumentFile, output: MutableList<DocumentFile>) {
        /**
         * Each entry pairs a directory with its depth. The root is depth 0, and directories deeper
         * than 24 levels are not entered.
         */
        val directories = mutableListOf(root to 0)
        val visited = HashSet<String>()
        var index = 0
        var inspected = 0
        val maxNodes = 25_000
        val maxDepth = 24
        // Breadth-first walk, bounded by node count and depth.
        while (index < directories.size && inspected < maxNodes) {
            val (current, depth) = directories[index++]
            // Skips a directory already listed through another path.
            if (!visited.add(current.uri.toString())) continue
            // An unreadable directory is treated as empty instead of aborting the whole scan.
            val children = runCatching { current.listFiles() }.getOrDefault(emptyArray())
            for (child in children) {
                inspected += 1
                runCatching {
                    if (child.isDirectory && depth < maxDepth) directories.add(child to depth + 1)
                    else if (child.isFile) output.add(child)
                }
                // Files and directories both count. The walk stops at 25,000 inspected children
                // even mid-directory, so the file list can be partial.
                if (inspected >= maxNodes) break
            }
        }
        if (inspected >= maxNodes) {
            MimeVexLog.write(this, "WARN", "FOLDER_SCAN_LIMIT_REACHED nodes=$maxNodes path=${FolderAutoDetectStore.config(this).folderName}")
        }
    }

    private fun extension(name: String?): String = (name ?: "").substringAfterLast('.', "")

    /**
     * A string that is not a document URI is returned unchanged, so matching falls back to exact
     * string equality.
     */
    private fun documentIdentity(uri: String): String = runCatching {
        val parsed = Uri.parse(uri)
        val documentId = DocumentsContract.getDocumentId(parsed)
        (parsed.authority.orEmpty()) + "|" + documentId
    }.getOrDefault(uri)

    /**
     * Changes whenever length or modification time changes, so a rewritten file counts as unseen.
     */
    private fun signature(document: DocumentFile): String =
        "${document.uri}|${document.length()}|${document.lastModified()}"

    private fun safeName(name: String, media: String): String {
        val current = extension(name).lowercase(Locale.US)
        val valid = if (media == "photo") current in setOf("jpg", "jpeg", "png", "webp", "heic", "heif")
        else current in setOf("mp4", "mov", "m4v", "webm", "mkv", "avi")
        if (valid) return name
        // Appends instead of replacing: "clip.gif" as a photo becomes "clip.gif.jpg".
        return if (media == "photo") "$name.jpg" else "$name.mp4"
    }

    private fun readExifDate(uri: Uri): String? = runCatching {
        contentResolver.openInputStream(uri)?.use { input ->
            val exif = ExifInterface(input)
            val raw = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                ?: exif.getAttribute(ExifInterface.TAG_DATETIME)
            if (raw.isNullOrBlank()) null
            else SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(raw)?.let {
                Instant.ofEpochMilli(it.time).toString()
            }
        }
    }.getOrNull()

    private fun createChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "MimeVex Auto Deteksi Folder",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
    }

    private fun buildNotification(text: String): Notification {
        val open = PendingIntent.getActivity(
            this,
            NOTIFICATION_ID,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_upload)
            .setContentTitle("MimeVex — Auto Deteksi Folder")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun updateNotification(text: String) {
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification(text))
    }

    private fun startForegroundCompat(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The overload that takes a service type exists only from Q onward.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    override fun onDestroy() {
        watchJob?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "mimevex_folder_watch"
        private const val NOTIFICATION_ID = 24_089
        const val ACTION_START = "com.mimevex.android.folder.START"
        const val ACTION_STOP = "com.mimevex.android.folder.STOP"

        fun start(context: Context) {
            val intent = Intent(context, FolderAutoDetectService::class.java).setAction(ACTION_START)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, FolderAutoDetectService::class.java).setAction(ACTION_STOP))
        }
    }
}
