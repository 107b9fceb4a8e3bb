/*
 * Clears app-owned preview, image cache and temporary import files, and estimates or reports the
 * bytes and files involved. estimateSafeCacheBytes and clearSafeCache cover the same four
 * directory roots and the same stale .tmp rule in filesDir/watermarks, so the estimate matches
 * what a clear would target. The selected-preview URI in shared preferences is shared state.
 * clearSafeCache drops it when it points into a deleted root, and onAppStart first moves it from
 * filesDir into cacheDir before the filesDir copies are removed. Each step of onAppStart runs in
 * its own runCatching, so one failure does not stop the later steps.
 */
package com.mimevex.android.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID

object AppStorageCleanup {
    private const val UPLOAD_TEMP_DIR = "mimevex-upload-temp"
    private const val PREVIEW_PREFS = "mimevex_watermark_preview"
    private const val PREVIEW_KEY = "selected_preview_uri"
    private const val PREVIEW_DIR = "watermark-preview-thumbnails"
    private const val LEGACY_PREVIEW_DIR = "watermark-preview"
    /**
     * One hour, or 3,600,000 ms. A .tmp file last modified 59 minutes ago is kept, and one
     * modified 61 minutes ago is stale.
     */
    private const val STALE_IMPORT_RETENTION_MS = 60L * 60 * 1000

    /**
     * protectedUploadFiles counts video- files in the upload temp dir, which clearSafeCache only
     * counts and never deletes.
     */
    data class CacheCleanupResult(
        val bytesFreed: Long,
        val filesDeleted: Int,
        val protectedUploadFiles: Int
    )

    fun estimateSafeCacheBytes(context: Context): Long {
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        val roots = listOf(
            File(app.cacheDir, "image_cache"),
            File(app.cacheDir, PREVIEW_DIR),
            File(app.filesDir, PREVIEW_DIR),
            File(app.filesDir, LEGACY_PREVIEW_DIR)
        )
        val rootBytes = roots.sumOf(::treeSize)
        /**
         * listFiles returns null for a missing or unreadable directory, and orEmpty turns that
         * into a zero sum.
         */
        val staleImportBytes = File(app.filesDir, "watermarks")
            .listFiles()
            .orEmpty()
            .filter {
                it.isFile &&
                    it.name.endsWith(".tmp", ignoreCase = true) &&
                    now - it.lastModified() >= STALE_IMPORT_RETENTION_MS
            }
            .sumOf { it.length() }
        return rootBytes + staleImportBytes
    }

    fun clearSafeCache(context: Context): CacheCleanupResult {
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        var bytes = 0L
        var files = 0
        val watermarkPreferences = app.getSharedPreferences(PREVIEW_PREFS, Context.MODE_PRIVATE)
        // A missing key gives an empty string, which has no file scheme, so selectedPreviewFile
        // ends up null.
        val selectedPreview = watermarkPreferences.getString(PREVIEW_KEY, "").orEmpty()
        // canonicalFile can throw IOException, so any failure here just means there is no selected
        // file to protect.
        val selectedPreviewFile = runCatching {
            Uri.parse(selectedPreview)
                .takeIf { it.scheme.equals("file", ignoreCase = true) }
                ?.let { File(it.path ?: "").canonicalFile }
        }.getOrNull()
        val generatedPreviewRoots = listOf(
            File(app.cacheDir, PREVIEW_DIR).canonicalFile,
            File(app.filesDir, PREVIEW_DIR).canonicalFile,
            File(app.filesDir, LEGACY_PREVIEW_DIR).canonicalFile
        )
        // The trailing separator stops filesDir/watermark-preview-thumbnails/x from matching the
        // root filesDir/watermark-preview on a bare prefix.
        val selectedPointsToGeneratedPreview = selectedPreviewFile?.canonicalPath.let { path ->
            path != null && generatedPreviewRoots.any { root ->
                path.startsWith(root.canonicalPath + File.separator)
            }
        }
        listOf(
            File(app.cacheDir, "image_cache"),
            File(app.cacheDir, PREVIEW_DIR),
            File(app.filesDir, PREVIEW_DIR),
            File(app.filesDir, LEGACY_PREVIEW_DIR)
        ).forEach { root ->
            val (size, count) = treeStats(root)
            if (root.exists() && runCatching { root.deleteRecursively() }.getOrDefault(false)) {
                bytes += size
                files += count
            }
        }

        val uploadDir = File(app.cacheDir, UPLOAD_TEMP_DIR)
        val protectedVideos = uploadDir.listFiles().orEmpty().count { it.isFile && it.name.startsWith("video-") }

        File(app.filesDir, "watermarks").listFiles().orEmpty().forEach { file ->
            if (file.isFile &&
                file.name.endsWith(".tmp", ignoreCase = true) &&
                now - file.lastModified() >= STALE_IMPORT_RETENTION_MS
            ) {
                // The length is read before delete, because it cannot be read afterwards.
                val size = file.length()
                if (runCatching { file.delete() }.getOrDefault(false)) {
                    bytes += size
                    files += 1
                }
            }
        }
        // The key is removed only after the roots are gone, so the selection never keeps pointing
        // at a deleted file.
        if (selectedPointsToGeneratedPreview) {
            watermarkPreferences.edit().remove(PREVIEW_KEY).apply()
        }
        return CacheCleanupResult(
            bytesFreed = bytes,
            filesDeleted = files,
            protectedUploadFiles = protectedVideos
        )
    }

    private fun treeSize(file: File): Long = treeStats(file).first

    /**
     * Recursively returns (bytes, file count), with directories themselves counting zero. For
     * example, files of 100 and 250 bytes plus a subdirectory holding 50 bytes give (400, 3). A
     * missing path gives (0, 0).
     */
    private fun treeStats(file: File): Pair<Long, Int> {
        if (!file.exists()) return 0L to 0
        if (file.isFile) return file.length() to 1
        return file.listFiles().orEmpty().fold(0L to 0) { acc, child ->
            val value = treeStats(child)
            (acc.first + value.first) to (acc.second + value.second)
        }
    }

    fun onAppStart(context: Context) {
        val app = context.applicationContext
        // This runs first, so a selected preview in filesDir/watermark-preview-thumbnails is
        // copied into cacheDir before that directory is deleted.
        runCatching { migrateAndPruneLegacyPreview(app) }
        runCatching {
            val prefs = app.getSharedPreferences(PREVIEW_PREFS, Context.MODE_PRIVATE)
            val selected = prefs.getString(PREVIEW_KEY, "").orEmpty()
            val selectedFile = Uri.parse(selected).takeIf { it.scheme.equals("file", ignoreCase = true) }?.let { File(it.path ?: "").canonicalFile }
            val legacy = File(app.filesDir, LEGACY_PREVIEW_DIR).canonicalFile
            // Only a file directly inside the legacy directory clears the key. The directory is
            // then deleted whether or not the key matched.
            if (selectedFile?.parentFile?.canonicalFile == legacy) prefs.edit().remove(PREVIEW_KEY).apply()
            legacy.deleteRecursively()
        }
        runCatching { File(app.cacheDir, "image_cache").deleteRecursively() }
        runCatching { FotoYuUploadService.cleanupStaleTemporaryFiles(app) }
        runCatching {
            app.deleteSharedPreferences("mimevex_upload_telemetry")
        }
        runCatching {
            File(app.filesDir, "watermarks").listFiles()?.forEach { file ->
                if (file.isFile && file.name.startsWith("watermark-") && file.name.endsWith(".tmp", ignoreCase = true)) {
                    file.delete()
                }
            }
        }
    }

    /**
     * Deletes only preview-*.webp files sitting directly in either preview-thumbnail root. Blank,
     * non-file or outside URIs are ignored, and exceptions are swallowed.
     */
    fun deleteOwnedPreviewThumbnail(context: Context, uriString: String) {
        if (uriString.isBlank()) return
        runCatching {
            val uri = Uri.parse(uriString)
            if (!uri.scheme.equals("file", ignoreCase = true)) return@runCatching
            val file = File(uri.path ?: return@runCatching).canonicalFile
            val root = File(context.applicationContext.filesDir, PREVIEW_DIR).canonicalFile
            val cacheRoot = File(context.applicationContext.cacheDir, PREVIEW_DIR).canonicalFile
            val parent = file.parentFile?.canonicalFile ?: return@runCatching
            if ((parent == root || parent == cacheRoot) &&
                file.name.startsWith("preview-") &&
                file.extension.equals("webp", ignoreCase = true)
            ) {
                file.delete()
                // The parent is removed once it is empty. A null listing also counts as empty
                // here.
                runCatching { if (parent.listFiles().isNullOrEmpty()) parent.delete() }
            }
        }
    }

    private fun migrateAndPruneLegacyPreview(context: Context) {
        val prefs = context.getSharedPreferences(PREVIEW_PREFS, Context.MODE_PRIVATE)
        val selected = prefs.getString(PREVIEW_KEY, "").orEmpty()
        val legacyRoot = File(context.filesDir, PREVIEW_DIR).canonicalFile
        val cacheRoot = File(context.cacheDir, PREVIEW_DIR).canonicalFile
        // The directory is created so that it exists as the copy target before the isDirectory
        // check below.
        if (!cacheRoot.exists()) cacheRoot.mkdirs()
        var selectedCandidate = selected
        val selectedFile = runCatching { Uri.parse(selected).takeIf { it.scheme.equals("file", ignoreCase = true) }?.let { File(it.path ?: "").canonicalFile } }.getOrNull()
        // Migration needs an existing file directly in the filesDir root and a usable cache
        // directory.
        if (selectedFile?.parentFile?.canonicalFile == legacyRoot && selectedFile.isFile && cacheRoot.isDirectory) {
            // The random name keeps the preview-*.webp pattern, so the pruning below and
            // deleteOwnedPreviewThumbnail still recognise it.
            val migrated = File(cacheRoot, "preview-${UUID.randomUUID()}.webp")
            val copied = runCatching {
                FileInputStream(selectedFile).use { input -> FileOutputStream(migrated).use { output -> input.copyTo(output) } }
                // The copy succeeds only if a non-empty file results. An empty or missing copy
                // counts as a failure.
                migrated.isFile && migrated.length() > 0L
            }.getOrDefault(false)
            if (copied) {
                selectedCandidate = Uri.fromFile(migrated).toString()
                prefs.edit().putString(PREVIEW_KEY, selectedCandidate).apply()
            } else {
                // On failure the partial copy is removed and the selection cleared, because the
                // source directory is deleted at the end anyway.
                runCatching { migrated.delete() }
                selectedCandidate = ""
                prefs.edit().remove(PREVIEW_KEY).apply()
            }
        } else if (selectedFile?.parentFile?.canonicalFile == legacyRoot || selectedFile?.parentFile?.canonicalFile == cacheRoot) {
            if (!selectedFile.isFile) {
                selectedCandidate = ""
                prefs.edit().remove(PREVIEW_KEY).apply()
            }
        }
        // This is re-derived from selectedCandidate, so a freshly migrated copy is the file spared
        // by the pruning loop.
        val selectedCanonical = runCatching { Uri.parse(selectedCandidate).takeIf { it.scheme.equals("file", ignoreCase = true) }?.let { File(it.path ?: "").canonicalFile } }.getOrNull()
        cacheRoot.listFiles().orEmpty().forEach { file ->
            if (file.isFile && file.name.startsWith("preview-") && file.extension.equals("webp", ignoreCase = true) && file != selectedCanonical) {
                runCatching { file.delete() }
            }
            // Leftover .tmp files in the cache root are deleted regardless of age.
            if (file.isFile && file.name.endsWith(".tmp", ignoreCase = true)) runCatching { file.delete() }
        }
        // This runs last, after any copy has finished reading from the directory.
        legacyRoot.deleteRecursively()
    }
}
