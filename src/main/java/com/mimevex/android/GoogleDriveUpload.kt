/*
 * Uploads the queued content URIs to a Google Drive folder in batches and skips any file whose
 * content is already known remotely or repeats inside the same batch. Each loop pass asks
 * GoogleDriveAdaptiveController for a concurrency limit based on current RAM and thermal status.
 * It then hashes that many files in parallel on the IO dispatcher and uploads one representative
 * per unseen hash in parallel, and feeds the bytes, elapsed time, failures and rate-limit hints
 * back through recordBatch. The remote inventory map is loaded alongside the first batch's hashing
 * and is updated in place after each upload, so later batches skip content uploaded earlier in the
 * run. The finally block stamps the finish time and clears uploading on every exit path.
 */
package com.mimevex.android

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.BibIndexWorker
import com.mimevex.android.data.DriveFolder
import com.mimevex.android.data.MimeVexLog
import com.mimevex.android.data.GoogleDriveAdaptiveController
import com.mimevex.android.data.QueueStore
import com.mimevex.android.data.WatermarkSettingsStore
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Algoritme: dedupe isi identik + kapasitas adaptif berbasis throughput MD5-verified.
internal suspend fun CoroutineScope.runGoogleDriveUpload(
    context: Context,
    files: MutableState<List<Uri>>,
    status: MutableState<String>,
    targetFolder: String,
    accessToken: MutableState<String>,
    selectedFolder: MutableState<DriveFolder?>,
    currentFolderName: MutableState<String>,
    uploadFinishedAt: MutableState<String>,
    uploading: MutableState<Boolean>,
) {
    // Works on a snapshot, so batch boundaries stay fixed even if the files state changes while
    // the run is in progress.
    val queued = files.value.toList()
    var uploadedCount = 0
    val remainingFiles = mutableListOf<Uri>()
    val failureMessages = mutableListOf<String>()
    // The watermark setting is read once per run and only passed to the controller, which may size
    // its limits around it.
    val watermarkDuringUpload = WatermarkSettingsStore.load(context).applyDuringDriveUpload
    val memoryInfo = ActivityManager.MemoryInfo()
    val activityManager = context.getSystemService(
        Context.ACTIVITY_SERVICE,
    ) as? ActivityManager
    activityManager?.getMemoryInfo(memoryInfo)
    // When ActivityManager is unavailable, 1 GiB (1,073,741,824 bytes) is assumed, and the same
    // fallback is reused for every later memory reading.
    val availableRamBytes =
        (if (activityManager != null) memoryInfo.availMem else 1024L * 1024L * 1024L)
    val adaptiveController = GoogleDriveAdaptiveController(
        availableRamBytes = availableRamBytes,
        cpuCores = Runtime.getRuntime().availableProcessors(),
        watermarkEnabled = watermarkDuringUpload,
    )
    // Counts every skipped file: groups whose hash is already in the inventory, copies that share
    // a representative's hash, and uploads that the upload result reports as duplicates.
    var duplicateCount = 0
    try {
        status.value = "Memuat pemeriksaan duplikat Google Drive dan menyiapkan file…"

        // Inventaris Drive dimuat paralel dan baru ditunggu setelah batch pertama selesai di-hash.
        val driveInventoryDeferred = async(Dispatchers.IO) {
            loadRemoteInventory(targetFolder, accessToken)
        }
        // Null until the first batch awaits the deferred; after that the cached map is reused, so
        // only the first batch waits for the download.
        var driveInventory: MutableMap<String, String>? = null
        var batchNumber = 0
        var processed = 0
        // Progress relies on the limit from refreshDeviceLimit being at least 1, because processed
        // advances only by the batch size.
        while (processed < queued.size) {
            val runtimeMemoryInfo = ActivityManager.MemoryInfo()
            activityManager?.getMemoryInfo(runtimeMemoryInfo)
            // Thermal status is read only on API 29 and later; older devices always report
            // THERMAL_STATUS_NONE, so heat never lowers the limit there.
            val thermalStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val manager =
                    context.getSystemService(Context.POWER_SERVICE) as? PowerManager
                manager?.currentThermalStatus ?: PowerManager.THERMAL_STATUS_NONE
            } else {
                PowerManager.THERMAL_STATUS_NONE
            }
            val concurrentUploads = adaptiveController.refreshDeviceLimit(
                availableRamBytes = if (activityManager != null) runtimeMemoryInfo.availMem else availableRamBytes,
                thermalStatus = thermalStatus,
            )
            // Example: with 10 queued files, processed 8 and a limit of 4, subList(8, 10) takes
            // two files, and the status shows 9–10.
            val batch = queued.subList(processed, min(queued.size, processed + concurrentUploads))
            val batchFrom = processed + 1
            processed += batch.size
            val batchTo = processed
            batchNumber += 1
            status.value =
                "Memeriksa duplikat $batchFrom–$batchTo dari ${queued.size} file secara paralel…"

            // coroutineScope returns only after every hash job in the batch has finished, so the
            // inventory check below sees the whole batch.
            val hashed = coroutineScope {
                batch.map { source ->
                    async(Dispatchers.IO) {
                        // When no display name is found, a timestamped fallback name is used,
                        // which then also appears in failure messages.
                        val fileName = source.displayName(context, "gdrive_upload_${System.currentTimeMillis()}")
                        val mime = context.contentResolver.getType(source) ?: source.guessedMime(fileName)
                        // An unreadable descriptor or a null result gives size 0; the size only
                        // feeds the throughput estimate, not the upload itself.
                        val size = runCatching {
                            context.contentResolver.openFileDescriptor(source, "r")?.use { it.statSize }
                        }.getOrNull() ?: 0L
                        // A hashing failure is caught per file and kept as a message, so one
                        // unreadable file does not cancel its siblings.
                        val hash = runCatching { sha256Hex(source, context, fileName) }
                        DrivePreparedHash(
                            uri = source,
                            fileName = fileName,
                            mime = mime,
                            sizeBytes = size,
                            contentHash = hash.getOrNull(),
                            error = hash.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName },
                        )
                    }
                }.awaitAll()
            }

            val inventory = driveInventory ?: driveInventoryDeferred.await().also { driveInventory = it }
            // Grouping by hash collapses identical content inside a batch: only the first file of
            // each group is uploaded, and the rest share its outcome.
            val identical = hashed
                .filter { it.contentHash != null }
                .groupBy { it.contentHash!! }
            // Files without a hash go back to the queue with a reason; when the exception has no
            // message, a fixed text is shown instead.
            hashed
                .filter { it.contentHash == null }
                .forEach {
                    remainingFiles += it.uri
                    failureMessages += "${it.fileName}: pemeriksaan checksum gagal — ${it.error ?: "file tidak dapat dibaca"}"
                }

            val uploadCandidates = mutableListOf<Pair<DrivePreparedHash, List<DrivePreparedHash>>>()
            // A group whose hash is already a key in the inventory is counted as duplicate in
            // full, and none of its files is uploaded.
            identical.forEach { (hash, group) ->
                if (inventory.containsKey(hash)) {
                    duplicateCount += group.size
                } else {
                    uploadCandidates += group.first() to group.drop(1)
                }
            }

            var batchUploadBytes = 0L
            var batchFailures = 0
            var batchRateLimit = false
            // The timer starts even when there is nothing to upload; in that case recordBatch gets
            // zero bytes over a few milliseconds.
            val uploadStartMs = SystemClock.elapsedRealtime()
            if (uploadCandidates.isNotEmpty()) {
                status.value =
                    "Mengupload ${uploadCandidates.size} file; kapasitas adaptif $concurrentUploads proses…"
                // Each upload is wrapped in runCatching so one failed request neither cancels the
                // others nor escapes to the outer catch.
                val outcomes = coroutineScope {
                    uploadCandidates.map { (representative, duplicates) ->
                        async(Dispatchers.IO) {
                            Triple(
                                representative,
                                duplicates,
                                runCatching {
                                    uploadFileToDrive(
                                        context = context,
                                        uri = representative.uri,
                                        accessToken = accessToken.value,
                                        targetFolder = targetFolder,
                                        contentHash = representative.contentHash,
                                        existingFileId = inventory[representative.contentHash],
                                    )
                                },
                            )
                        }
                    }.awaitAll()
                }
                outcomes.forEach { outcome ->
                    val (representative, duplicates, uploadResult) = outcome
                    // The new remote id is stored under the content hash, so later batches with
                    // the same content are counted as duplicates instead of uploaded.
                    uploadResult.onSuccess { result ->
                        val remoteId = result.optString("id").trim()
                        // The upload result can report the file as a duplicate itself; the
                        // representative and its copies then count as duplicates and are not
                        // indexed.
                        val duplicateByAuthoritativeCheck =
                            result.optBoolean("mimevexDuplicate", false)
                        representative.contentHash?.let { hash ->
                            if (remoteId.isNotBlank()) inventory[hash] = remoteId
                        }
                        // Drive's md5Checksum is lowercased and accepted only as exactly 32 hex
                        // characters with a non-blank id; it is then added as a second inventory
                        // key for the same file.
                        val remoteMd5 = result.optString("md5Checksum")
                            .trim()
                            .lowercase(Locale.US)
                            .takeIf { it.matches(Regex("^[0-9a-f]{32}$")) && remoteId.isNotBlank() }
                        remoteMd5?.let { inventory[it] = remoteId }
                        if (duplicateByAuthoritativeCheck) {
                            duplicateCount += duplicates.size + 1
                        } else {
                            // A duplicate reported by the upload adds no bytes, so only real
                            // transfers affect the speed estimate.
                            uploadedCount += 1
                            // Hanya byte yang benar-benar terupload yang dihitung untuk estimasi kecepatan.
                            batchUploadBytes += representative.sizeBytes
                            // Hanya file foto yang didaftarkan ke BIB Indexer.
                            val fileName = representative.fileName
                            val mime = representative.mime
                            // With no dot in the name, the default gives an empty extension, so
                            // only the MIME prefix can qualify the file.
                            val extension = fileName.substringAfterLast('.', "").lowercase(Locale.US)
                            val isPhotoBibCandidate =
                                mime.startsWith("image/") ||
                                    extension in setOf(
                                        "jpg", "jpeg", "png", "heic", "heif", "webp",
                                        "bmp", "tif", "tiff", "dng", "cr2", "cr3",
                                        "nef", "arw", "raf", "orf", "rw2",
                                    )
                            if (isPhotoBibCandidate) {
                                // The owner is the trimmed, lowercased username, or "default" when
                                // there is no account or the name is blank.
                                val owner = AuthStore(context)
                                    .account()
                                    ?.username
                                    ?.trim()
                                    ?.lowercase(Locale.US)
                                    .orEmpty()
                                    .ifBlank { "default" }
                                // nameUUIDFromBytes derives a name-based UUID from the URI string,
                                // so the same source URI always maps to the same indexed item id.
                                val deterministicId =
                                    "gdrive:" +
                                        UUID.nameUUIDFromBytes(
                                            representative.uri.toString().toByteArray(Charsets.UTF_8),
                                        )
                                // The selected folder's name wins; the current folder name is used
                                // only when nothing is selected.
                                val targetName = selectedFolder.value?.name
                                    ?: currentFolderName.value
                                val indexedItem = QueueStore.Item(
                                    deterministicId,
                                    owner,
                                    representative.uri.toString(),
                                    fileName,
                                    "photo",
                                    "",
                                    "",
                                    targetName,
                                    status = "Selesai",
                                    progress = 100,
                                    updatedAt = System.currentTimeMillis(),
                                )
                                // The id is URL-encoded before it is appended to the query
                                // strings; both URLs stay empty when no id was returned.
                                val encodedDriveId =
                                    URLEncoder.encode(remoteId, "UTF-8")
                                val previewUrl = if (remoteId.isNotBlank()) {
                                    "https://drive.google.com/thumbnail?id=" + encodedDriveId
                                } else {
                                    ""
                                }
                                val originalUrl = if (remoteId.isNotBlank()) {
                                    "https://drive.google.com/uc?export=download&id=" +
                                        encodedDriveId
                                } else {
                                    ""
                                }
                                // A failure to enqueue indexing is only logged as a warning; the
                                // file still counts as uploaded and is not requeued.
                                runCatching {
                                    BibIndexWorker.enqueue(
                                        context = context,
                                        item = indexedItem,
                                        provider = "google_drive",
                                        providerFileId = remoteId,
                                        remotePreviewUrl = previewUrl,
                                        remoteOriginalUrl = originalUrl,
                                    )
                                }.onFailure {
                                    MimeVexLog.write(
                                        context,
                                        "WARN",
                                        "BIB_DRIVE_INDEX_ENQUEUE_FAILED " +
                                            "file=${indexedItem.name} reason=${it.message}",
                                    )
                                }
                            }
                            // Duplikat identik lain dalam batch yang sama ditandai,
                            // tetapi tidak ditambahkan ke indexer dua kali.
                            duplicateCount += duplicates.size
                        }
                    }.onFailure { error ->
                        batchFailures += 1
                        // Rate limiting is detected only by the error text containing "429" or
                        // "rateLimit", and it marks the whole batch for recordBatch.
                        if (error.message?.contains("429") == true ||
                            error.message?.contains("rateLimit", ignoreCase = true) == true
                        ) {
                            batchRateLimit = true
                        }
                        // The representative and each of its copies go back to the queue with the
                        // same error, so a retry hashes and groups them again.
                        listOf(representative).plus(duplicates).forEach { failed ->
                            remainingFiles += failed.uri
                            failureMessages += "${failed.fileName}: ${error.message ?: error.javaClass.simpleName}"
                        }
                    }
                }
            }

            // Clamped to at least 1 ms so the elapsed time passed to the controller is never zero.
            val uploadElapsedMs = max(1L, SystemClock.elapsedRealtime() - uploadStartMs)
            val memoryAfter = ActivityManager.MemoryInfo()
            activityManager?.getMemoryInfo(memoryAfter)
            val thermalAfter = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val manager =
                    context.getSystemService(Context.POWER_SERVICE) as? PowerManager
                manager?.currentThermalStatus ?: PowerManager.THERMAL_STATUS_NONE
            } else {
                PowerManager.THERMAL_STATUS_NONE
            }
            // The returned limit is only shown in the status; the next pass sizes its batch from a
            // fresh refreshDeviceLimit call.
            val nextLimit = adaptiveController.recordBatch(
                transferredBytes = batchUploadBytes,
                elapsedMillis = uploadElapsedMs,
                failures = batchFailures,
                rateLimited = batchRateLimit,
                availableRamBytes = if (activityManager != null) memoryAfter.availMem else availableRamBytes,
                thermalStatus = thermalAfter,
            )
            status.value =
                "Google Drive • batch $batchNumber selesai • kecepatan rata-rata " +
                    "${"%.1f".format(Locale.US, adaptiveController.averageBytesPerSecond / 1_048_576.0)} MB/s " +
                    "• proses berikutnya $nextLimit"
        }
        // Only files that failed hashing or upload remain queued; uploads and skipped duplicates
        // leave the queue.
        files.value = remainingFiles
        status.value =
            if (remainingFiles.isEmpty()) {
                "Selesai: $uploadedCount file baru diupload, $duplicateCount duplikat dilewati."
            } else {
                "Selesai: $uploadedCount berhasil, $duplicateCount duplikat dilewati, " +
                    "${remainingFiles.size} gagal. File gagal tetap di antrean agar bisa dicoba ulang. " +
                    failureMessages.take(2).joinToString("; ")
            }
    } catch (error: Exception) {
        // The files state is not changed on this path, so the whole queue stays as it was,
        // including files already uploaded in this run.
        status.value = explainDriveApiError(
            "Upload berhenti setelah $uploadedCount file berhasil",
            error,
        )
    } finally {
        // Runs on success and on error alike; the time is formatted in the device's default
        // locale.
        uploadFinishedAt.value = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(Date())
        uploading.value = false
    }
}
