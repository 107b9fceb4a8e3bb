/*
 * Reads BIB numbers from a photo with ML Kit text recognition in a background WorkManager job,
 * stores the ranked candidates in BibIndexStore, and for Google Drive sources hands the record on
 * to RunnerBibSyncWorker. The enqueue functions filter by media kind and provider, pack the record
 * fields into input Data under the companion keys, and schedule unique work named from the record
 * id. doWork first writes a pending record, then runOcr scans the full image and, if needed, four
 * corner crops, with mergeResult folding every sighting into one map keyed by code. The top 30
 * candidates are then stored, and failures after the input check are written to the store and
 * reported as success.
 */
package com.mimevex.android.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BibIndexWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Runs on Dispatchers.IO because Tasks.await blocks the thread while ML Kit works. A blank
     * owner falls back to "default", and that owner scopes both the store and the runner config.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val id = inputData.getString(KEY_ID).orEmpty()
        val owner = inputData.getString(KEY_OWNER).orEmpty().ifBlank { "default" }
        val uriText = inputData.getString(KEY_URI).orEmpty()
        val store = BibIndexStore(applicationContext, owner)
        // Only a blank id or URI ends as Result.failure, and in that case nothing is written to
        // the store.
        if (id.isBlank() || uriText.isBlank()) return@withContext Result.failure()

        try {
            // The pending record is written before OCR so the item exists in the store while
            // recognition runs. A blank tree name becomes "Tanpa Event", a missing upload time
            // becomes now, and a blank event slug or name is filled from the owner's current
            // runner config.
            store.upsertPending(
                id = id,
                uri = uriText,
                fileName = inputData.getString(KEY_NAME).orEmpty(),
                treeName = inputData.getString(KEY_TREE).orEmpty().ifBlank { "Tanpa Event" },
                uploadedAt = inputData.getLong(KEY_UPLOADED_AT, System.currentTimeMillis()),
                sourceProvider = inputData.getString(KEY_PROVIDER).orEmpty(),
                sourceRef = inputData.getString(KEY_SOURCE_REF).orEmpty(),
                treeId = inputData.getString(KEY_TREE_ID).orEmpty(),
                previewUrl = inputData.getString(KEY_PREVIEW_URL).orEmpty(),
                originalUrl = inputData.getString(KEY_ORIGINAL_URL).orEmpty(),
                runnerEventSlug = inputData.getString(KEY_RUNNER_EVENT_SLUG).orEmpty()
                    .ifBlank {
                        RunnerPortalSyncService.currentConfig(applicationContext, owner).eventSlug
                    },
                runnerEventName = inputData.getString(KEY_RUNNER_EVENT_NAME).orEmpty()
                    .ifBlank {
                        RunnerPortalSyncService.currentConfig(applicationContext, owner).eventName
                    }
            )

            // Keyed by BIB code, so the same number seen in the full image and in crops merges
            // into one candidate. The map keeps first-seen order, and the stable sort below
            // preserves that order for full ties.
            val results = linkedMapOf<String, BibCandidate>()
            val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            // The recognizer is closed in finally, so it is released even when OCR throws or times
            // out.
            try {
                runOcr(recognizer, Uri.parse(uriText), results)
            } finally {
                recognizer.close()
            }

            // Candidates with the high-confidence flag come first, then higher confidence, then
            // more appearances, and at most 30 are kept.
            val candidates = results.values
                .sortedWith(
                    compareByDescending<BibCandidate> { it.highConfidence }
                        .thenByDescending { it.confidence }
                        .thenByDescending { it.appearances }
                )
                .take(30)

            store.complete(id, candidates)
            // The decision below is read back from the stored record, not from the input data, so
            // it reflects what the store kept for this id.
            val completed = store.get(id)
            // The provider match ignores case, and a missing record counts as not Google Drive.
            val shouldIntegrateGoogleDrive = completed?.sourceProvider
                ?.lowercase()
                ?.let { it == "google_drive" || it == "gdrive" }
                ?: false
            if (shouldIntegrateGoogleDrive) {
                val eventCode = completed?.runnerEventSlug.orEmpty()
                // Sync runs only when an event slug is known; otherwise the record gets a status
                // asking the user to choose a published event.
                if (eventCode.isNotBlank()) {
                    RunnerBibSyncWorker.enqueue(applicationContext, id, owner)
                } else {
                    store.updateRunnerStatus(
                        id = id,
                        status = "Pilih Event",
                        message = "Pilih event published pada menu Cari BIB agar foto Google Drive otomatis masuk Foto Online. Kode BIB akan disertakan bila tersedia."
                    )
                }
            }
            // The output carries the number of stored candidates under "bib_count".
            Result.success(workDataOf("bib_count" to candidates.size))
        } catch (_: SecurityException) {
            store.markUnavailable(
                id,
                "Akses ke file sumber berakhir. Tambahkan ulang file atau koreksi BIB secara manual."
            )
            Result.success()
        } catch (error: Exception) {
            store.complete(
                id = id,
                candidates = emptyList(),
                message = "OCR gagal: ${error.message ?: error.javaClass.simpleName}"
            )
            Result.success()
        }
    }

    private fun runOcr(
        recognizer: TextRecognizer,
        sourceUri: Uri,
        results: LinkedHashMap<String, BibCandidate>
    ) {
        // The full-image pass may take up to 75 seconds. A timeout throws out of runOcr into
        // doWork's catch.
        val first = Tasks.await(
            recognizer.process(InputImage.fromFilePath(applicationContext, sourceUri)),
            75,
            TimeUnit.SECONDS
        )
        mergeResult(results, first)

        // Without a high-confidence match, retry OCR on overlapping corner crops.
        if (results.values.any { it.highConfidence }) return
        // If the bitmap cannot be decoded, only the first-pass results remain.
        val original = decodeOrientedBitmap(sourceUri) ?: return
        // Each crop is 62% of each side. For example, a 4000x3000 image gives 2480x1860 crops at x
        // 0 or 1520 and y 0 or 1140, so four crops that overlap across the centre.
        val cropWidth = (original.width * 0.62f).toInt().coerceAtLeast(1)
        val cropHeight = (original.height * 0.62f).toInt().coerceAtLeast(1)
        // distinct collapses the two positions when the crop spans the whole side. A 1-pixel-wide
        // image gives crop width 1 and positions 0 and 0, leaving one column.
        val xPositions = listOf(
            0,
            (original.width - cropWidth).coerceAtLeast(0)
        ).distinct()
        val yPositions = listOf(
            0,
            (original.height - cropHeight).coerceAtLeast(0)
        ).distinct()
        for (top in yPositions) {
            for (left in xPositions) {
                // Bitmap.createBitmap can return the source bitmap itself when the crop covers all
                // of it, which is why recycling checks identity first.
                val crop = Bitmap.createBitmap(original, left, top, cropWidth, cropHeight)
                try {
                    // Crops use a shorter 45-second limit. Rotation is 0 because
                    // decodeOrientedBitmap already applied the EXIF orientation.
                    val result = Tasks.await(
                        recognizer.process(InputImage.fromBitmap(crop, 0)),
                        45,
                        TimeUnit.SECONDS
                    )
                    mergeResult(results, result)
                } finally {
                    if (crop !== original) crop.recycle()
                }
            }
        }
        original.recycle()
    }

    private fun mergeResult(
        results: LinkedHashMap<String, BibCandidate>,
        result: Text
    ) {
        // Line confidence is the mean of element confidences above zero. With none, average() is
        // NaN, so the line falls back to 0.82; for example, elements at 0.9 and 0.7 give 0.8.
        result.textBlocks.flatMap { it.lines }.forEach { line ->
            val elementConfidence = line.elements
                .mapNotNull { element ->
                    element.confidence.takeIf { it > 0f }?.toDouble()
                }
                .average()
                .takeIf { it.isFinite() }
                ?.toFloat()
                ?: 0.82f
            BibCode.candidates(line.text).forEach { match ->
                val confidence = (elementConfidence * match.multiplier).coerceIn(0f, 1f)
                val previous = results[match.code]
                // A new code starts with one appearance. A stronger sighting replaces the raw text
                // and confidence, while a weaker or equal one only adds to the count.
                results[match.code] = if (previous == null) {
                    BibCandidate(match.code, match.raw, confidence, 1)
                } else if (confidence > previous.confidence) {
                    previous.copy(
                        recognizedText = match.raw,
                        confidence = confidence,
                        appearances = previous.appearances + 1
                    )
                } else {
                    previous.copy(appearances = previous.appearances + 1)
                }
            }
        }
    }

    /**
     * Any exception inside returns null. The URI is opened three times: once for bounds, once for
     * pixels and once for EXIF.
     */
    private fun decodeOrientedBitmap(uri: Uri): Bitmap? = runCatching {
        val resolver = applicationContext.contentResolver
        var sampleSize = 1
        BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { bounds ->
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            val largest = maxOf(bounds.outWidth, bounds.outHeight)
            // The sample size doubles until the longest side divided by it is at most 3200. For
            // example, 8000 gives 1, then 2 (4000), then 4 (2000). Unknown bounds leave largest at
            // or below 0, so it stays 1.
            while (largest > 0 && largest / sampleSize > 3200) sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize.coerceAtLeast(1)
            // RGB_565 uses two bytes per pixel, half of ARGB_8888, which lowers memory for large
            // photos.
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        val bitmap = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, options)
        } ?: throw IllegalStateException("Bitmap sumber tidak dapat dibaca")
        // An unreadable EXIF block counts as no rotation, and the bitmap is used as decoded.
        val rotation = runCatching {
            resolver.openInputStream(uri)?.use {
                ExifInterface(it).rotationDegrees
            } ?: 0
        }.getOrDefault(0)
        if (rotation == 0) return@runCatching bitmap
        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
        // The rotation is applied with filtering. The unrotated bitmap is recycled only when a new
        // one was made.
        Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            true
        ).also { rotated ->
            if (rotated !== bitmap) bitmap.recycle()
        }
    }.getOrNull()

    companion object {
        // These keys tie the Data built in enqueueRecord to the reads in doWork, so a rename must
        // change both sides at once.
        private const val KEY_ID = "bib_id"
        private const val KEY_OWNER = "owner_key"
        private const val KEY_URI = "source_uri"
        private const val KEY_NAME = "file_name"
        private const val KEY_TREE = "tree_name"
        private const val KEY_UPLOADED_AT = "uploaded_at"
        private const val KEY_PROVIDER = "source_provider"
        private const val KEY_SOURCE_REF = "source_ref"
        private const val KEY_TREE_ID = "tree_id"
        private const val KEY_PREVIEW_URL = "preview_url"
        private const val KEY_ORIGINAL_URL = "original_url"
        private const val KEY_RUNNER_EVENT_SLUG = "runner_event_slug"
        private const val KEY_RUNNER_EVENT_NAME = "runner_event_name"

        // Only photos from "google_drive" or "gdrive" are queued. The record id is "owner:itemId",
        // a non-positive completedAt is replaced by now, and the event comes from the owner's
        // config at enqueue time.
        fun enqueue(
            context: Context,
            item: QueueStore.Item,
            provider: String = "fotoyu",
            providerFileId: String = "",
            remotePreviewUrl: String = "",
            remoteOriginalUrl: String = ""
        ) {
            if (!item.mediaKind.equals("photo", ignoreCase = true)) return
            if (provider.lowercase() !in setOf("google_drive", "gdrive")) return
            val config = RunnerPortalSyncService.currentConfig(context, item.ownerKey)
            enqueueRecord(
                context = context,
                id = "${item.ownerKey}:${item.id}",
                uri = item.uri,
                owner = item.ownerKey,
                name = item.name,
                treeId = item.tagId,
                treeName = item.treeName,
                uploadedAt = item.completedAt.takeIf { it > 0L } ?: System.currentTimeMillis(),
                sourceProvider = provider,
                sourceRef = providerFileId,
                previewUrl = remotePreviewUrl,
                originalUrl = remoteOriginalUrl,
                runnerEventSlug = config.eventSlug,
                runnerEventName = config.eventName
            )
        }

        // Re-queues an existing record under its own id, with the same provider filter, reusing
        // the event fields stored on the record.
        fun enqueueRecord(context: Context, record: BibRecord) {
            if (record.sourceProvider.lowercase() !in setOf("google_drive", "gdrive")) return
            enqueueRecord(
                context = context,
                id = record.id,
                uri = record.uri,
                owner = record.ownerKey,
                name = record.fileName,
                treeId = record.treeId,
                treeName = record.treeName,
                uploadedAt = record.uploadedAt,
                sourceProvider = record.sourceProvider,
                sourceRef = record.sourceRef,
                previewUrl = record.previewUrl,
                originalUrl = record.originalUrl,
                runnerEventSlug = record.runnerEventSlug,
                runnerEventName = record.runnerEventName
            )
        }

        private fun enqueueRecord(
            context: Context,
            id: String,
            uri: String,
            owner: String,
            name: String,
            treeId: String,
            treeName: String,
            uploadedAt: Long,
            sourceProvider: String,
            sourceRef: String,
            previewUrl: String,
            originalUrl: String,
            runnerEventSlug: String,
            runnerEventName: String
        ) {
            // The shared tag lets all BIB indexing jobs be queried or cancelled together.
            val request = OneTimeWorkRequestBuilder<BibIndexWorker>()
                .setInputData(
                    workDataOf(
                        KEY_ID to id,
                        KEY_OWNER to owner,
                        KEY_URI to uri,
                        KEY_NAME to name,
                        KEY_TREE to treeName,
                        KEY_UPLOADED_AT to uploadedAt,
                        KEY_PROVIDER to sourceProvider,
                        KEY_SOURCE_REF to sourceRef,
                        KEY_TREE_ID to treeId,
                        KEY_PREVIEW_URL to previewUrl,
                        KEY_ORIGINAL_URL to originalUrl,
                        KEY_RUNNER_EVENT_SLUG to runnerEventSlug,
                        KEY_RUNNER_EVENT_NAME to runnerEventName
                    )
                )
                .addTag("mimevex-bib-index")
                .build()

            // nameUUIDFromBytes is deterministic, so one record id always yields the same unique
            // work name. REPLACE cancels any pending or running job for that record before
            // starting the new one.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(
                    "mimevex-bib-${UUID.nameUUIDFromBytes(id.toByteArray())}",
                    ExistingWorkPolicy.REPLACE,
                    request
                )
        }
    }
}
