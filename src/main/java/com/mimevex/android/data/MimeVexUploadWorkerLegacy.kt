/*
 * The worker's older upload path (uploadAll), from another version of the app. It rests on about
 * fifteen classes defined nowhere in this tree (UploadWorkingSetHub, FotoYuBatchInput, BibScanner,
 * TrialQuotaPolicy, ...), so it stays out of the build (pom.xml build.excluded). doWork runs the
 * newer pipeline instead: BatchFeeder -> runPreparers -> UploadLoop -> processPrepared.
 */
package com.mimevex.android.data

import androidx.work.CoroutineWorker
import androidx.work.workDataOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

// Uses MimeVexUploadWorker members (applicationContext, setForeground, createForegroundInfo, completedCount).
    private suspend fun CoroutineScope.uploadAll(worker: CoroutineWorker): Result {
        // QueueStore is built from the context alone, without an owner key.
        val context = applicationContext
        val store = QueueStore(context)

        // Items still marked Uploading are picked up again together with waiting and failed ones.
        val ready = store.all().filter {
            // Only these three statuses are selected. Items in any other status, including
            // "Menyiapkan", are left untouched by this run.
            it.status == "Menunggu" ||
                    it.status == "Gagal" ||
                    it.status == "Uploading"
        }

        if (ready.isEmpty()) {
            // The foreground notification is posted even when the run is about to return.
            setForeground(createForegroundInfo("Menyiapkan upload…"))
            // With nothing ready, the run succeeds only if some item is already Selesai. An empty
            // queue fails.
            return if (completedCount(store) > 0) {
                Result.success()
            } else {
                Result.failure()
            }
        }

        // The parallelism value appears only in the notification text and the progress data. Every
        // async job below is started regardless of it.
        val parallelism = adaptiveParallelism(ready)

        // Each ready item gets its own async job at once. index is the item's position in ready
        // and is reused as its batch and file index.
        val uploadJobs = ready.mapIndexed { index, item ->
            async(Dispatchers.IO) {

                    // The check runs only when the commercial unlock is present. canUpload gets
                    // fixed arguments, so its answer does not depend on the item.
                    if (
                        LicenseEntitlement.hasCommercialUnlock(context) &&
                        !TrialQuotaPolicy.canUpload(
                            licenseActive = true,
                            licenseState = null,
                            quotaExhausted = false
                        )
                    ) {
                        // This early return happens before acceptance, so the queue entry keeps
                        // its previous status and the outcome carries no duration.
                        return@async FotoYuUploadService.UploadOutcome(
                            ok = false,
                            message = "Lisensi MimeVex tidak valid atau sudah kedaluwarsa."
                        )
                    }

                    // The stored path is used directly as a content URI.
                    val queueUri = android.net.Uri.parse(item.path)

                    // Acceptance and the first status change run on the main thread. A rejected
                    // URI pauses the item and ends its job as not ok.
                    val accepted = withContext(Dispatchers.Main.immediate) {
                        // acceptExternal receives the item id and the QUEUE source along with the
                        // URI, and its answer decides whether the item goes on.
                        if (!UploadWorkingSetHub.acceptExternal(
                                context,
                                queueUri,
                                item.id,
                                UploadPendingSource.QUEUE
                            )
                        ) {
                            // Only execution and the messages change. The status string stays as
                            // it was, so the item keeps its place in later status filters.
                            store.updateVolatile(item.id) {
                                it.copy(
                                    execution = QueueExecution.PAUSED,
                                    statusMessage = "File belum siap diupload. Coba pilih ulang file.",
                                    errorMessage = "",
                                    updatedAt = System.currentTimeMillis(),
                                )
                            }
                            return@withContext false
                        }
                        // Acceptance sets progress to 10. Later updates on the direct path keep it
                        // at 10 or above.
                        store.updateVolatile(item.id) {
                            it.copy(
                                status = "Uploading",
                                progress = 10,
                                statusMessage = "Persiapan file…",
                                errorMessage = "",
                                updatedAt = System.currentTimeMillis()
                            )
                        }
                        true
                    }
                    // The rejection message repeats the one written to the store, so the outcome
                    // and the queue entry agree.
                    if (!accepted) {
                        return@async FotoYuUploadService.UploadOutcome(
                            ok = false,
                            message = "File belum siap diupload. Coba pilih ulang file."
                        )
                    }

                    // startedAt is taken after acceptance, so durations exclude the wait for the
                    // main thread.
                    val startedAt = System.currentTimeMillis()
                    // The lambda's last expression is the outcome, which becomes the result of the
                    // async job.
                    return@async withContext(Dispatchers.IO) {
                        // batchFolderId is always empty here, so item.folderId is the only folder
                        // input.
                        val folderId = FotoYuFolderIdResolver.resolve(
                            preferredFolderId = item.folderId,
                            batchFolderId = ""
                        )

                        // A stored originalAt wins, and only a blank one is read from file
                        // metadata.
                        val originalAt = if (item.originalAt.isNotBlank()) {
                            item.originalAt
                        } else {
                            // resolveOriginalAt gets the path and the media kind to read the date
                            // from the file.
                            resolveOriginalAt(context, item.path, item.mediaKind)
                        }
                        // The media kind is compared without regard to case, so "Photo" and
                        // "PHOTO" are scanned too.
                        val extractedBib = if (item.mediaKind.equals("photo", ignoreCase = true)) {
                            BibScanner.scan(context, item.path)
                        } else {
                            com.mimevex.android.model.ExtractedBib.none()
                        }

                        // A bib already stored is kept. The scanned one replaces it only when the
                        // stored bibNumber is "none". Byte and speed counters restart at zero.
                        store.updateVolatile(item.id) {
                            // This update writes again the status, progress and message set at
                            // acceptance, and also stores the folder and originalAt. The resolved
                            // originalAt is also what the direct path passes on.
                            it.copy(
                                folderId = folderId,
                                originalAt = originalAt,
                                extractedBib = if (it.extractedBib.bibNumber == "none") {
                                    extractedBib
                                } else {
                                    it.extractedBib
                                },
                                status = "Uploading",
                                progress = 10,
                                statusMessage = "Persiapan file…",
                                errorMessage = "",
                                uploadedBytes = 0L,
                                totalBytes = 0L,
                                uploadSpeedBps = 0.0,
                                updatedAt = System.currentTimeMillis()
                            )
                        }

                        // One try covers both upload paths, so any throwable from either ends up
                        // as the single outcome below.
                        val outcome = try {
                            // Both conditions must hold, so a photo in a mode without parallel
                            // preparation still takes the batch path.
                            val qualifiesForParallelPreparation =
                                FotoYuModeCapabilities.FotoYu.supportsParallelPreparation &&
                                item.mediaKind.equals("photo", ignoreCase = true)

                            // Non-photos, or modes without parallel preparation, go through a
                            // one-file batch. Photos in supporting modes use uploadFile directly.
                            if (!qualifiesForParallelPreparation) {
                                // batchId joins tree, tag and location with "|", for example
                                // t1|g2|Park. fileIndex is zero-based and currentFileNumber
                                // one-based, so index 0 of five ready items is file 1 of 5.
                                val batchInput = FotoYuBatchInput(
                                    batchId = "${item.treeId}|${item.tagId}|${item.locationName}",
                                    batchIndex = index,
                                    totalFiles = ready.size,
                                    files = listOf(
                                        FotoYuBatchFileInput(
                                            item = item,
                                            fileIndex = index,
                                            currentFileNumber = index + 1,
                                            totalFiles = ready.size
                                        )
                                    )
                                )
                                // The bridge's batch id is built the same way as batchId, so
                                // progress events line up with the batch.
                                val progressBridge = UploadProgressBridge(
                                    uploadBatchId = "${item.treeId}|${item.tagId}|${item.locationName}",
                                    publisher = UploadProgressHub,

                                    onStageChanged = { stageUpdate ->
                                        store.updateVolatile(stageUpdate.uploadId) {
                                            // The status becomes "Selesai" only when the stage
                                            // text is exactly that; any other text keeps
                                            // "Uploading". The percent is clamped to 0..100.
                                            it.copy(
                                                status = if (stageUpdate.status == "Selesai") "Selesai" else "Uploading",
                                                progress = stageUpdate.percent.coerceIn(0, 100),
                                                statusMessage = stageUpdate.status,
                                                updatedAt = stageUpdate.updatedAt
                                            )
                                        }
                                    },
                                    onSpeedSampled = { sample ->
                                        UploadTelemetry.updateSpeed(
                                            applicationContext,
                                            sample.uploadId,
                                            sample.speedBytesPerSecond
                                        )
                                    }
                                )

                                // Bib sync and resume checkpoints are off and pipelineDepth is 1.
                                // Only the first result of the returned list is used.
                                val serverResult = FotoYuUploadService.uploadBatch(
                                    baseUrl = FotoYuConfig.BASE_URL,
                                    userToken = FotoYuConfig.USER_TOKEN,
                                    batchInput = batchInput,
                                    sharedFolderId = "",
                                    syncRecognizedBibs = false,
                                    progressBridge = progressBridge,
                                    onIndexFile = { indexRequest ->
                                        val itemByUri = store.all().firstOrNull {
                                            // The queue item is found by comparing its path string
                                            // with the indexing request's URI, and the first match
                                            // wins.
                                            it.path == indexRequest.uri.toString()
                                        }

                                        if (itemByUri != null && indexRequest.contentId.isNotBlank()) {
                                            // Indexing is queued only when a queue item matched
                                            // and the request carries a non-blank content id.
                                            BibIndexWorker.enqueue(
                                                context = applicationContext,
                                                item = itemByUri,
                                                sourceType = "fotoyu",
                                                sourceFileId = indexRequest.contentId,
                                                previewUrl = indexRequest.fileUrl,
                                                originalUrl = indexRequest.originalDownloadUrl,
                                            )
                                        }
                                    },
                                    enableResumeCheckpoint = false,
                                    pipelineDepth = 1,
                                ).firstOrNull()

                                // An empty result list becomes a failed outcome instead of a null.
                                if (serverResult != null) {
                                    serverResult.copy(
                                        duration = System.currentTimeMillis() - startedAt
                                    )
                                } else {
                                    FotoYuUploadService.UploadOutcome(
                                        ok = false,
                                        message = "Batch tidak menghasilkan hasil upload."
                                    )
                                }
                            } else {
                                // item.path is passed as the filename. Tags hold the tree and
                                // location names, skipping blank ones, so they range from zero to
                                // two entries.
                                FotoYuUploadService.uploadFile(
                                    filename = item.path,
                                    originalAt = originalAt,
                                    caption = item.description,
                                    tags = listOfNotNull(
                                        item.treeName.takeIf { it.isNotBlank() },
                                        item.locationName.takeIf { it.isNotBlank() }
                                    ),
                                    tree = FotoYuApi.Tree(
                                        id = item.treeId,
                                        tagId = item.tagId,
                                        name = item.treeName,
                                        locationName = item.locationName
                                    ),
                                    price = item.price,
                                    currency = item.currencyId,
                                    onProgress = { percent, status ->
                                        val progressAt = System.currentTimeMillis()
                                        store.updateVolatile(item.id) {
                                            // The percent is clamped to 10..95 both here and in
                                            // the event emitted below, so 3 shows as 10 and 99 as
                                            // 95. The event reports zero bytes and batch 0 of 1.
                                            it.copy(
                                                status = "Uploading",
                                                progress = percent.coerceIn(10, 95),
                                                statusMessage = status,
                                                updatedAt = progressAt
                                            )
                                        }

                                        UploadProgressHub.emit(
                                            UploadProgressEvent(
                                                uploadId = item.id,
                                                filename = item.path.substringAfterLast('/').substringAfterLast('\\'),
                                                bytesUploaded = 0L,
                                                totalBytes = 0L,
                                                percent = percent.coerceIn(10, 95),
                                                speedBytesPerSecond = 0.0,
                                                currentBatchIndex = 0,
                                                totalBatches = 1,
                                                status = status,
                                                updatedAt = progressAt
                                            )
                                        )
                                    }
                                )
                            }
                        } catch (error: Throwable) {
                            // Any throwable becomes a failed outcome, named by its class when the
                            // message is blank.
                            FotoYuUploadService.UploadOutcome(
                                ok = false,
                                message = error.message.orEmpty().ifBlank {
                                    // An exception with no message is named by its class, so an
                                    // IOException without text reports "IOException".
                                    error::class.java.simpleName
                                }
                            )
                        }

                        // Duration is stamped here for both paths, replacing the one the batch
                        // path set.
                        outcome.copy(duration = System.currentTimeMillis() - startedAt)
                    }

            }
        }

        // This runs after every job has been launched, so some uploads may already be under way
        // when progress is first set to zero.
        withContext(Dispatchers.Main.immediate) {
            setForeground(createForegroundInfo("Upload $parallelism file berjalan paralel…"))
            // The first progress data has no successful or failed keys. Those appear with the
            // first finished job.
            worker.setProgress(
                workDataOf(
                    "completed" to 0,
                    "total" to ready.size,
                    "parallelism" to parallelism
                )
            )
        }

        var completed = 0
        var successfulCount = 0
        var failedCount = 0
        // Jobs are awaited in list order, so "completed" advances in that order, not by finish
        // time. An await that throws counts as failed.
        uploadJobs.forEach { job ->
                if (runCatching { job.await() }.getOrNull()?.ok == true) successfulCount++ else failedCount++
                completed++

                withContext(Dispatchers.Main.immediate) {
                    // Each report carries the running counts. With five ready items, after the
                    // third await with two ok this is completed 3, successful 2, failed 1.
                    worker.setProgress(
                        workDataOf(
                            "completed" to completed,
                            "total" to ready.size,
                            "successful" to successfulCount,
                            "failed" to failedCount,
                            "parallelism" to parallelism
                        )
                    )
                }
        }

        // All failed gives failure. Partial failure still succeeds but carries the failed count.
        // Full success carries no data.
        return when {
            // With four items of which three succeed, the second branch applies and the run
            // succeeds with the message "1 file gagal diupload.".
            successfulCount == 0 -> Result.failure(
                workDataOf("error" to "Upload gagal untuk seluruh file.")
            )
            failedCount > 0 -> Result.success(
                workDataOf("error" to "$failedCount file gagal diupload.")
            )
            else -> Result.success()
        }
    }
