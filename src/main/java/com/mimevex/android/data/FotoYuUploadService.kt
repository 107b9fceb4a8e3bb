/*
 * Prepares photos and videos from content URIs and sends them to a remote media API in three
 * steps: ask for a signed storage link, PUT the payload to that link, then register the content
 * with tag, price, currency and location. uploadPreparedMedia first offers a PreparedMedia to
 * CloudUploadQueueClient and falls back to uploadDirect only when that returns null. uploadMedia
 * is a separate photo-only path that prepares, links, uploads through HttpURLConnection with its
 * own retry, and registers in one call. Both paths share the JSON key search helpers, the
 * duplicate-text regex and TRANSIENT_CODES. A prepared video stays in a cache file until cleanup
 * runs or cleanupStaleTemporaryFiles removes it an hour later.
 */
package com.mimevex.android.data

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state apart from the lazily built storageClient, which every putPayload call
 * shares.
 */
object FotoYuUploadService {

    /**
     * The outcome of one upload, from the direct path (link, PUT, register) or the cloud queue.
     * retryable marks failures worth an automatic retry (network, HTTP 408/429/5xx).
     */
    data class UploadResult(
        val ok: Boolean,
        val message: String,
        val duplicate: Boolean = false,
        val retryable: Boolean = false,
        val duration: Long = 0L,
        val contentId: String = "",
        val creationId: String = "",
        val fileId: String = "",
        val previewUrl: String = "",
        val originalUrl: String = "",
        val storageBytes: Long = 0L,
        val storageStartedAtMs: Long = 0L,
        val storageFinishedAtMs: Long = 0L,
        val storageAttempts: Int = 0,
        val linkAttempts: Int = 0,
        val registerHttpCode: Int = 0,
        val registerResponseValid: Boolean = false,
        val registerContentIdentityFound: Boolean = false,
    ) {
        /**
         * Clamped at zero, so a result that never reached storage (both stamps 0) or a clock step
         * backwards reports 0 ms, not a negative value.
         */
        val storageDurationMs: Long get() = (storageFinishedAtMs - storageStartedAtMs).coerceAtLeast(0L)
        /**
         * Bytes per second over the storage phase, for example 2,000,000 bytes in 4,000 ms gives
         * 500,000.0; a zero duration yields 0.0 instead of dividing by zero.
         */
        val storageAverageBytesPerSecond: Double
            get() = if (storageDurationMs > 0L) storageBytes * 1000.0 / storageDurationMs else 0.0
    }

    /**
     * A file ready to send: a photo re-encoded in memory, or a video copied to a temporary file
     * (bytes then empty). signature is the MD5 hex of the payload.
     */
    class PreparedMedia(
        val mediaKind: String,
        val bytes: ByteArray,
        val signature: String,
        val width: Int,
        val height: Int,
        val size: Long = bytes.size.toLong(),
        val extension: String = "jpg",
        private val file: File? = null,
    ) {
        /**
         * Videos become "video/<extension>", except that "mov" maps to video/quicktime, so "mp4"
         * gives video/mp4; every other kind is image/jpeg whatever its extension.
         */
        val contentType: String
            get() = if (mediaKind == "video") "video/" + (if (extension == "mov") "quicktime" else extension) else "image/jpeg"

        /**
         * Each call returns a new stream positioned at the start: the temporary file when one
         * exists, otherwise the in-memory bytes.
         */
        fun openPayloadStream(): InputStream = file?.inputStream() ?: ByteArrayInputStream(bytes)

        /**
         * Only prepared videos own a file, so for photos this does nothing.
         */
        fun cleanup() {
            file?.delete()
        }
    }

    /** Resizes to [maxDimension], rotates from EXIF and re-encodes as JPEG, with the watermark when it applies during upload. */
    fun prepareMedia(
        resolver: ContentResolver,
        uri: Uri,
        maxDimension: Int,
        jpegQuality: Int,
        context: Context,
    ): PreparedMedia {
        // Null unless the stored settings ask for the watermark during upload, in which case the
        // transform below passes the bitmap through unchanged.
        val watermark = WatermarkSettingsStore.load(context).takeIf { it.applyDuringUpload }
        // EXIF rotation is always on here, while uploadMedia lets the caller choose.
        val photo = preparePhoto(resolver, uri, maxDimension, jpegQuality, autoRotate = true) { bitmap ->
            if (watermark != null) WatermarkProcessor.applyToBitmap(context, bitmap, watermark) else bitmap
        }
        // The signature is hashed over the final JPEG bytes, so it reflects resizing, rotation and
        // any watermark rather than the source file.
        return PreparedMedia("photo", photo.bytes, photo.bytes.md5Hex(), photo.width, photo.height)
    }

    /** Copies the video to a temporary file under the cache, hashing it on the way. */
    fun prepareVideoMedia(context: Context, uri: Uri, name: String): PreparedMedia {
        // Takes the text after the last dot, lowercased. "clip.MOV" gives "mov", a name without a
        // dot gives "mp4", and a trailing dot ("clip.") yields a blank string that also falls back
        // to "mp4".
        val extension = name.substringAfterLast('.', "mp4").lowercase(Locale.US).ifBlank { "mp4" }
        // The result of mkdirs is ignored; a directory that already exists is fine.
        val dir = File(context.cacheDir, UPLOAD_TEMP_DIR).apply { mkdirs() }
        // A random UUID keeps concurrent preparations from writing to the same file.
        val file = File(dir, "video-${UUID.randomUUID()}.$extension")
        val digest = MessageDigest.getInstance("MD5")
        try {
            // A null stream is turned into FileNotFoundException, so the catch below still removes
            // the empty file.
            val input = context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
            input.use { source ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(256 * 1024)
                    // Copies in 256 KiB chunks and feeds the same bytes to the digest, so the hash
                    // matches the file without reading it a second time.
                    while (true) {
                        val read = source.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
        } catch (error: Exception) {
            // Removes the partial copy before rethrowing, so a failed copy does not wait for the
            // hourly stale cleanup.
            file.delete()
            throw error
        }
        val retriever = MediaMetadataRetriever()
        // Missing or unreadable metadata yields 0 x 0 rather than failing, and those zeros go into
        // the link and register bodies.
        val (width, height) = try {
            retriever.setDataSource(context, uri)
            val w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            val h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
            w to h
        } catch (_: Exception) {
            0 to 0
        } finally {
            // Release can itself throw; its failure is swallowed so the prepared file is still
            // returned.
            runCatching { retriever.release() }
        }
        // Two lowercase hex digits per digest byte, the same format that md5Hex produces for
        // photos.
        val signature = digest.digest().joinToString("") { "%02x".format(it) }
        // The byte array stays empty and size comes from the copied file, so openPayloadStream
        // reads from disk.
        return PreparedMedia("video", ByteArray(0), signature, width, height, file.length(), extension, file)
    }

    /** Deletes temporary upload files older than an hour, left behind by a stopped run. */
    fun cleanupStaleTemporaryFiles(context: Context) {
        // One hour in milliseconds, 3,600,000; files modified within that window are kept.
        val cutoff = System.currentTimeMillis() - 60L * 60L * 1000L
        // listFiles returns null when the directory does not exist, and orEmpty turns that into a
        // no-op.
        File(context.cacheDir, UPLOAD_TEMP_DIR).listFiles().orEmpty()
            .filter { it.isFile && it.lastModified() < cutoff }
            .forEach { it.delete() }
    }

    /**
     * Sends a prepared file: through the cloud queue when the licence enables it (a null answer
     * means it was not used), else directly to FotoYu with link, PUT and register.
     */
    suspend fun uploadPreparedMedia(
        baseUrl: String,
        token: String,
        prepared: PreparedMedia,
        filename: String,
        tree: FotoYuApi.Tree,
        price: Double,
        currencyId: String,
        originalAt: String,
        caption: String,
        context: Context,
        onProgress: (Int, String) -> Unit,
        onSpeed: (Double) -> Unit,
        uploadId: String,
    ): UploadResult {
        // Taken before the cloud attempt, so the reported duration covers the cloud try and any
        // direct fallback.
        val startedAt = System.currentTimeMillis()
        val cloud = CloudUploadQueueClient.tryUploadPhoto(
            context, token, prepared, filename, tree, price, currencyId, originalAt, caption, uploadId, onProgress, onSpeed
        )
        // The direct path does blocking HTTP, so it runs on the IO dispatcher.
        val result = cloud ?: try {
            withContext(Dispatchers.IO) {
                uploadDirect(baseUrl, token, prepared, filename, tree, price, currencyId, originalAt, caption, onProgress, onSpeed)
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is never turned into an ordinary failed
            // result.
            throw e
        } catch (e: IOException) {
            // Any I/O failure, including network errors thrown out of putPayload, is marked
            // retryable.
            UploadResult(false, "Upload gagal: ${e.message ?: e.javaClass.simpleName}", retryable = true)
        } catch (e: IllegalStateException) {
            // IllegalStateException is retryable only when it wraps an IOException.
            UploadResult(false, e.message ?: "Upload gagal", retryable = e.cause is IOException)
        } catch (e: Exception) {
            // Every other exception gives a failure that is not retryable.
            UploadResult(false, "Upload gagal: ${e.message ?: e.javaClass.simpleName}")
        }
        // Overwrites any duration the cloud or direct result carried with the total wall time.
        return result.copy(duration = System.currentTimeMillis() - startedAt)
    }

    /**
     * Runs link, storage PUT and register in that order, each step feeding the next: the link
     * response supplies the signed URL and upload key that the register body cites. Storage timing
     * is captured in an UploadResult that every later return copies, so failures after the PUT
     * still report bytes, timing and attempt counts. Returns failures as results; exceptions
     * propagate to uploadPreparedMedia.
     */
    private suspend fun uploadDirect(
        baseUrl: String,
        token: String,
        prepared: PreparedMedia,
        filename: String,
        tree: FotoYuApi.Tree,
        price: Double,
        currencyId: String,
        originalAt: String,
        caption: String,
        onProgress: (Int, String) -> Unit,
        onSpeed: (Double) -> Unit,
    ): UploadResult {
        // Videos keep the trimmed file name, or "video.<extension>" when it is blank; photos
        // always get a .jpg title from safePhotoTitle.
        val title = if (prepared.mediaKind == "video") filename.trim().ifBlank { "video.${prepared.extension}" } else safePhotoTitle(filename)
        onProgress(8, "Meminta URL upload FotoYu")
        // One content entry that describes the payload: its dimensions, byte size, extension, MD5
        // signature and an empty file object.
        val linkBody = JSONObject().put("contents", JSONArray().put(JSONObject().apply {
            put("height", prepared.height)
            put("width", prepared.width)
            put("size", prepared.size)
            put("extension", prepared.extension)
            put("file", JSONObject())
            put("signature", prepared.signature)
        }))
        val link = requestJson(baseUrl, "/gs/v3/creations/link", "POST", token, linkBody.toString())
        // The duplicate flag comes from regex matching on the body, not from the status code.
        if (link.code !in 200..299) {
            return UploadResult(false, "FotoYu Link HTTP ${link.code}: ${link.body.shorten()}", link.body.isDuplicate(),
                retryable = link.code in TRANSIENT_CODES, linkAttempts = 1)
        }
        val linkRoot = JSONObject(link.body)
        // findDeep accepts any of these keys and returns the first one met while walking the
        // document, not the first key in this list.
        val signedUrl = linkRoot.findDeep(
            "uploadUrl", "upload_url", "originalLink", "original_link", "presignedUrl", "presigned_url", "url", "link"
        ) ?: return UploadResult(false, "FotoYu gagal memberikan URL upload", linkAttempts = 1)
        // A missing key becomes an empty upload_key in the register body rather than an error.
        val uploadKey = linkRoot.findDeepPreferred("upload_key", "uploadKey", "key") ?: ""

        onProgress(10, "Uploading ke FotoYu")
        val storageStartedAt = System.currentTimeMillis()
        var attempts = 0
        // The loop always runs at least once, so this code 0 placeholder is always replaced.
        var put = HttpResult(0, "")
        // At most three attempts; only transient statuses are tried again, after 1.5 s and 3 s.
        while (attempts < 3) {
            attempts += 1
            put = putPayload(signedUrl, prepared) { sent, total, bytesPerSecond ->
                onSpeed(bytesPerSecond)
                // Maps sent/total onto 10..95, for example half of the payload sent gives 10 +
                // 42.5 = 52; total is floored at 1 so an empty payload does not divide by zero.
                onProgress((10 + (sent.toDouble() / total.coerceAtLeast(1L)) * 85).toInt().coerceIn(10, 95), "Uploading ke FotoYu")
            }
            if (put.code !in TRANSIENT_CODES || attempts == 3) break
            delay(attempts * 1_500L)
        }
        val storageFinishedAt = System.currentTimeMillis()
        // Holds storage metrics only; each following return copies it, keeping those numbers on
        // later failures.
        val storage = UploadResult(false, "", storageBytes = prepared.size, storageStartedAtMs = storageStartedAt,
            storageFinishedAtMs = storageFinishedAt, storageAttempts = attempts, linkAttempts = 1)
        if (put.code !in 200..299) {
            return storage.copy(message = "Storage upload HTTP ${put.code}: ${put.body.shorten()}", retryable = put.code in TRANSIENT_CODES)
        }

        onProgress(97, "Register ke FotoYu")
        // These checks run after the PUT, so the payload is already in storage when they reject.
        if (currencyId.isBlank()) return storage.copy(message = "Currency ID akun FotoYu belum tersedia")
        if (tree.tagId.isBlank() && tree.id.isBlank()) return storage.copy(message = "FotoTree tidak memiliki tag_id")
        val takenAt = originalAt.ifBlank { Instant.now().toString() }
        // The tree's tagId is preferred; its id is used only when tagId is blank.
        val selectedTag = tree.tagId.ifBlank { tree.id }
        val uploadBody = JSONObject().apply {
            put("currency_id", currencyId)
            put("description", caption)
            put("is_bibs", JSONArray().put(JSONObject().put("tag_id", selectedTag).put("is_bib", false)))
            put("nickname", JSONArray())
            put("price", price)
            put("resend", true)
            put("tag_ids", JSONArray().put(selectedTag))
            put("location", tree.locationJson)
            put("contents", JSONArray().put(JSONObject().apply {
                put("title", title)
                // The register body cites the storage object by its URL with the query and
                // fragment removed.
                put("content", stripQuery(signedUrl))
                put("extension", prepared.extension)
                put("height", prepared.height)
                put("width", prepared.width)
                put("size", prepared.size)
                put("signature", prepared.signature)
                put("upload_key", uploadKey)
            }))
            put("original_at", takenAt)
            // Epoch seconds of takenAt; if originalAt is not ISO-8601 this falls back to now,
            // while original_at still carries the raw string.
            put("unix_original_at", runCatching { Instant.parse(takenAt).epochSecond }
                .getOrDefault(System.currentTimeMillis() / 1_000L))
        }
        val register = requestJson(baseUrl, "/gs/v4/creations", "POST", token, uploadBody.toString())
        // A body that is not a JSON object gives null, which shows up as registerResponseValid =
        // false and empty ids.
        val registerRoot = runCatching { JSONObject(register.body) }.getOrNull()
        val contentId = registerRoot?.findDeepPreferred("content_id", "contentId").orEmpty()
        val registered = storage.copy(
            registerHttpCode = register.code,
            registerResponseValid = registerRoot != null,
            registerContentIdentityFound = contentId.isNotBlank(),
        )
        // Checked before the status code, so duplicate text in any response ends as ok = false
        // with duplicate = true.
        if (register.body.isDuplicate()) {
            return registered.copy(message = "Duplikat: file ini sudah pernah di-upload ke FotoYu.", duplicate = true)
        }
        if (register.code !in 200..299) {
            return registered.copy(message = "Register FotoYu HTTP ${register.code}: ${register.body.shorten()}",
                retryable = register.code in TRANSIENT_CODES)
        }
        onProgress(100, "Berhasil di-upload ke FotoYu")
        // Ids use findDeepPreferred, so content_id beats contentId wherever each sits; creationId
        // falls back to a plain "id" key.
        return registered.copy(
            ok = true,
            message = "Berhasil di-upload ke FotoYu",
            contentId = contentId,
            creationId = registerRoot?.findDeepPreferred("creation_id", "creationId", "id").orEmpty(),
            fileId = registerRoot?.findDeepPreferred("file_id", "fileId").orEmpty(),
            previewUrl = registerRoot?.findDeep("preview_url", "previewUrl", "thumbnail_url", "watermarked_url").orEmpty(),
            originalUrl = registerRoot?.findDeep("original_url", "originalUrl", "original_download_url", "download_url").orEmpty(),
        )
    }

    /**
     * Built on first use and shared by every storage PUT: 30 s to connect, 120 s for each read and
     * write.
     */
    private val storageClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /**
     * The x-amz-meta headers pass the image dimensions to storage as S3-style user metadata, next
     * to the payload's content type and length.
     */
    private fun putPayload(url: String, prepared: PreparedMedia, onProgress: (Long, Long, Double) -> Unit): HttpResult {
        val request = Request.Builder()
            .url(url)
            .put(PayloadRequestBody(prepared.contentType, prepared.size, prepared, onProgress))
            .header("x-amz-meta-imageheight", prepared.height.toString())
            .header("x-amz-meta-imagewidth", prepared.width.toString())
            .build()
        // Executes synchronously; use closes the response after its body is read in full, and
        // network exceptions propagate to the caller.
        return storageClient.newCall(request).execute().use { HttpResult(it.code, it.body?.string().orEmpty()) }
    }

    /**
     * Photo-only path that skips the cloud queue and the watermark. Its results carry only ok,
     * message and duplicate, with no timing, ids or retryable flag. Anything other than "photo" is
     * rejected at once without touching the file.
     */
    suspend fun uploadMedia(
        resolver: ContentResolver,
        baseUrl: String,
        token: String,
        uri: Uri,
        fileName: String,
        tree: FotoYuApi.Tree,
        price: Double,
        currencyId: String,
        mediaKind: String,
        maxDimension: Int,
        jpegQuality: Int,
        autoRotate: Boolean,
        originalAt: String = "",
        description: String = "",
        onProgress: (Int, String) -> Unit,
        onSpeed: (Double) -> Unit = {}
    ): UploadResult {
        return try {
            // A return inside the try leaves the whole function, so none of the later steps run.
            if (mediaKind != "photo") {
                return UploadResult(false, "Upload video native sedang disiapkan; gunakan Upload Foto untuk tahap ini.")
            }
            onProgress(5, "Menyiapkan file")
            val photo = preparePhoto(
                resolver = resolver,
                uri = uri,
                maxDimension = maxDimension,
                quality = jpegQuality,
                autoRotate = autoRotate
            )
            // Hashed over the re-encoded JPEG, the same bytes the storage PUT sends.
            val md5 = photo.bytes.md5Hex()
            val title = safePhotoTitle(fileName)
            val extension = "jpg"
            onProgress(8, "Meminta URL upload FotoYu")

            val linkBody = JSONObject().apply {
                put("contents", JSONArray().put(JSONObject().apply {
                    put("height", photo.height)
                    put("width", photo.width)
                    put("size", photo.bytes.size)
                    put("extension", extension)
                    put("file", JSONObject())
                    put("signature", md5)
                }))
            }
            val link = requestJson(baseUrl, "/gs/v3/creations/link", "POST", token, linkBody.toString())
            if (link.code !in 200..299) {
                // Positional third argument: the duplicate flag from the body text.
                return UploadResult(false, "FotoYu Link HTTP ${link.code}: ${link.body.shorten()}", link.body.isDuplicate())
            }

            val linkRoot = JSONObject(link.body)
            val signedUrl = linkRoot.findDeep(
                "uploadUrl", "upload_url", "originalLink", "original_link", "presignedUrl", "presigned_url", "url", "link"
            ) ?: return UploadResult(false, "FotoYu gagal memberikan URL upload")
            val uploadKey = linkRoot.findDeepPreferred("upload_key", "uploadKey", "key") ?: ""

            onProgress(10, "Uploading ke FotoYu")

            // Retries and network errors are handled inside putSignedWithRetry; an exhausted retry
            // ends up in the catch below.
            val put = putSignedWithRetry(signedUrl, photo.bytes, photo.height, photo.width) { sentBytes, totalBytes, bytesPerSec ->
                val progress = 10 + ((sentBytes.toDouble() / totalBytes.coerceAtLeast(1L)) * 85).toInt()
                onSpeed(bytesPerSec)
                onProgress(progress.coerceIn(10, 95), "Uploading ke FotoYu")
            }
            if (put.code !in 200..299) {
                return UploadResult(false, "Storage upload HTTP ${put.code}: ${put.body.shorten()}")
            }

            onProgress(97, "Register ke FotoYu")
            // As in uploadDirect, these checks run only after the payload has been stored.
            if (currencyId.isBlank()) return UploadResult(false, "Currency ID akun FotoYu belum tersedia")
            if (tree.tagId.isBlank() && tree.id.isBlank()) {
                return UploadResult(false, "FotoTree tidak memiliki tag_id")
            }

            val takenAt = originalAt.ifBlank { Instant.now().toString() }
            val selectedTag = tree.tagId.ifBlank { tree.id }
            val uploadBody = JSONObject().apply {
                put("currency_id", currencyId)
                put("description", description)
                put("is_bibs", JSONArray().put(JSONObject().apply {
                    put("tag_id", selectedTag)
                    put("is_bib", false)
                }))
                put("nickname", JSONArray())
                put("price", price)
                put("resend", true)
                put("tag_ids", JSONArray().put(selectedTag))
                put("location", tree.locationJson)
                put("contents", JSONArray().put(JSONObject().apply {
                    put("title", title)
                    // The content field carries the signed URL without its query string.
                    put("content", stripQuery(signedUrl))
                    put("extension", extension)
                    put("height", photo.height)
                    put("width", photo.width)
                    put("size", photo.bytes.size)
                    put("signature", md5)
                    put("upload_key", uploadKey)
                }))
                put("original_at", takenAt)
                put("unix_original_at", runCatching { Instant.parse(takenAt).epochSecond }
                    .getOrDefault(System.currentTimeMillis() / 1_000L))
            }
            val register = requestJson(baseUrl, "/gs/v4/creations", "POST", token, uploadBody.toString())
            // Here the status is checked first, so a non-2xx duplicate gives ok = false with
            // duplicate set, while a 2xx response with duplicate text counts as ok = true.
            if (register.code !in 200..299) {
                return UploadResult(false, "Register FotoYu HTTP ${register.code}: ${register.body}", register.body.isDuplicate())
            }
            if (register.body.isDuplicate()) {
                return UploadResult(true, "Duplikat: file ini sudah pernah di-upload ke FotoYu.", duplicate = true)
            }
            onProgress(100, "Berhasil di-upload ke FotoYu")
            UploadResult(true, "Berhasil di-upload ke FotoYu")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            UploadResult(false, "Upload gagal: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    private data class PreparedPhoto(val bytes: ByteArray, val width: Int, val height: Int)

    /**
     * Decodes in two passes: first only the bounds, to choose a power-of-two sample size, then the
     * downsampled pixels. It then rotates from EXIF when asked, scales so the longer side is at
     * most maxDimension, runs transform and encodes the result as JPEG. The uri is opened up to
     * three times, so it must be readable repeatedly.
     */
    private fun preparePhoto(
        resolver: ContentResolver,
        uri: Uri,
        maxDimension: Int,
        quality: Int,
        autoRotate: Boolean,
        transform: (Bitmap) -> Bitmap = { it }
    ): PreparedPhoto {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val input = resolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        // With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are allocated.
        input.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Data that is not a decodable image leaves the bounds non-positive and is rejected before
        // any pixel decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IllegalArgumentException("File bukan gambar yang valid")
        }
        val sample = calculateSample(bounds.outWidth, bounds.outHeight, maxDimension)
        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val source = resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, decodeOptions) }
            ?: throw IllegalArgumentException("Gambar tidak dapat dibaca")
        val oriented = if (autoRotate) applyExifOrientation(resolver, uri, source) else source
        // Never above 1, so images are never enlarged; for example 3000 x 2000 with max 1600 gives
        // a scale of 0.5333 and 1600 x 1066.
        val scale = minOf(1f, maxDimension.toFloat() / maxOf(oriented.width, oriented.height))
        // Scales below 0.999 are applied; anything closer to 1 skips a resize that would change
        // almost nothing.
        val scaled = if (scale < 0.999f) Bitmap.createScaledBitmap(
            oriented,
            (oriented.width * scale).toInt().coerceAtLeast(1),
            (oriented.height * scale).toInt().coerceAtLeast(1),
            true
        ) else oriented
        // The unscaled bitmap is recycled only when scaling produced a new one.
        if (scaled !== oriented) oriented.recycle()
        val final = transform(scaled)
        val output = ByteArrayOutputStream()
        val photo = PreparedPhoto(output.toByteArray(), final.width.coerceAtLeast(1), final.height.coerceAtLeast(1))
        // Quality is clamped to 1..100 before encoding.
        final.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(1, 100), output)
        final.recycle()
        // The returned bytes are read after compress, so they hold the encoded JPEG.
        return photo.copy(bytes = output.toByteArray())
    }

    /**
     * Doubles the sample while both halved sides stay at least max, so the decoded bitmap never
     * drops below max on either side. Example: 6000 x 4000 with max 1600 stops at 2 (3000 x 2000),
     * because 4 would give 1500 x 1000.
     */
    private fun calculateSample(width: Int, height: Int, max: Int): Int {
        var sample = 1
        while (width / (sample * 2) >= max && height / (sample * 2) >= max) sample *= 2
        return sample
    }

    private fun applyExifOrientation(resolver: ContentResolver, uri: Uri, source: Bitmap): Bitmap {
        // Reads EXIF from a fresh stream; any read failure or missing tag counts as normal
        // orientation.
        val orientation = runCatching {
            resolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
        }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            // Transpose and transverse are a 90 or 270 degree rotation followed by a horizontal
            // mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> matrix.apply { setRotate(90f); postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> matrix.apply { setRotate(270f); postScale(-1f, 1f) }
            else -> return source
        }
        // The matrix is applied with filtering to the whole bitmap.
        val rotated = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        // The source is recycled only when a new bitmap was created.
        if (rotated !== source) source.recycle()
        return rotated
    }

    private data class HttpResult(val code: Int, val body: String)

    /**
     * Blocking JSON request over HttpURLConnection; I/O exceptions propagate to the caller, and
     * HTTP errors come back as a code and body.
     */
    private fun requestJson(baseUrl: String, path: String, method: String, token: String, body: String?): HttpResult {
        val url = URI("${baseUrl.trim().removeSuffix("/")}$path").toURL()
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 20_000
            readTimeout = 60_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", "MimeVex-Android/2.3")
            setRequestProperty("Origin", "https://www.fotoyu.com")
            setRequestProperty("Referer", "https://www.fotoyu.com/")
            // The bearer header is sent only for a non-blank token.
            if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                doOutput = true
                // Writing the body sends the request; it is encoded as UTF-8.
                outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
        }
        val code = connection.responseCode
        /**
         * 2xx and 3xx are read from inputStream and all other codes from errorStream, which may be
         * null and then gives an empty body.
         */
        val stream = if (code in 200..399) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        connection.disconnect()
        return HttpResult(code, text)
    }

    /**
     * Makes at most three attempts. Transient status codes and the three caught network exceptions
     * trigger another attempt after 1.5 s and then 3 s; any other status returns at once. Other
     * IOExceptions propagate from the first attempt that throws them.
     */
    private suspend fun putSignedWithRetry(
        url: String,
        bytes: ByteArray,
        height: Int,
        width: Int,
        onProgress: (Long, Long, Double) -> Unit
    ): HttpResult {
        var last: HttpResult? = null
        var lastError: Exception? = null
        // attempt runs from 0 to 2, so there are at most three attempts.
        repeat(3) { attempt ->
            try {
                val result = putSigned(url, bytes, height, width, onProgress)
                last = result
                // Retry only on transient HTTP status codes.
                if (result.code !in TRANSIENT_CODES) return result
            } catch (error: UnknownHostException) {
                lastError = error
            } catch (error: ConnectException) {
                lastError = error
            } catch (error: SocketTimeoutException) {
                lastError = error
            }
            // No wait after the third attempt. Before each retry the progress is reset to 0 bytes
            // sent.
            if (attempt < 2) {
                onProgress(0L, bytes.size.toLong(), 0.0)
                delay((attempt + 1) * 1_500L)
            }
        }
        // An HTTP response wins over a later exception: if attempt one got 503 and the next two
        // threw, the 503 is returned.
        last?.let { return it }
        val error = lastError
        // An unresolved host is rewrapped with the host name in the message, keeping the original
        // exception as its cause.
        if (error is UnknownHostException) {
            val host = url.extractHost()
            throw IllegalStateException(
                "Tidak dapat menemukan server storage FotoYu ($host). Periksa koneksi/DNS internet perangkat lalu coba Upload Ulang.",
                error
            )
        }
        throw error ?: IllegalStateException("Koneksi ke storage FotoYu gagal")
    }

    /**
     * Falls back to the whole string when the URL does not parse or has no host.
     */
    private fun String.extractHost(): String = runCatching {
        URI(this).host ?: this
    }.getOrDefault(this)

    /**
     * Single PUT of an in-memory JPEG, reporting progress and speed after each chunk; network
     * exceptions propagate to putSignedWithRetry.
     */
    private fun putSigned(
        url: String,
        bytes: ByteArray,
        height: Int,
        width: Int,
        onProgress: (Long, Long, Double) -> Unit
    ): HttpResult {
        val connection = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = "PUT"
            doOutput = true
            connectTimeout = 30_000
            readTimeout = 120_000
            setRequestProperty("Content-Type", "image/jpeg")
            setRequestProperty("Content-Length", bytes.size.toString())
            setRequestProperty("x-amz-meta-imageheight", height.toString())
            setRequestProperty("x-amz-meta-imagewidth", width.toString())
            // Fixed-length streaming sends the body as it is written instead of buffering it, and
            // the declared length must equal the bytes written.
            setFixedLengthStreamingMode(bytes.size)
        }
        connection.outputStream.use { output ->
            var sent = 0
            // Writes in 128 KiB chunks, with one progress callback per chunk.
            val chunkSize = 128 * 1024
            var lastTime = System.nanoTime()
            var lastSent = 0L
            while (sent < bytes.size) {
                val n = minOf(chunkSize, bytes.size - sent)
                output.write(bytes, sent, n)
                sent += n
                val now = System.nanoTime()
                // Seconds since the previous chunk, floored at 1 ns so speed never divides by
                // zero.
                val elapsed = (now - lastTime).coerceAtLeast(1L) / 1_000_000_000.0
                // Speed of the last chunk only, not a running average: 131,072 bytes in 0.5 s
                // gives 262,144 bytes per second.
                val speed = (sent - lastSent) / elapsed
                onProgress(sent.toLong(), bytes.size.toLong(), speed)
                lastTime = now
                lastSent = sent.toLong()
            }
            output.flush()
        }
        val code = connection.responseCode
        val stream = if (code in 200..399) connection.inputStream else connection.errorStream
        val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        connection.disconnect()
        return HttpResult(code, body)
    }

    private const val UPLOAD_TEMP_DIR = "mimevex-upload-temp"
    /**
     * The statuses treated as transient: 408, 429 and the 5xx gateway and server errors listed.
     * Both retry loops and every retryable flag in this object use this set.
     */
    private val TRANSIENT_CODES = setOf(408, 429, 500, 502, 503, 504)

    /**
     * Lowercase hex, two digits per byte, 32 characters for MD5.
     */
    private fun ByteArray.md5Hex(): String =
        MessageDigest.getInstance("MD5").digest(this).joinToString("") { "%02x".format(it) }

    /**
     * Drops the last extension and appends .jpg. "IMG_01.HEIC" gives "IMG_01.jpg", blank input
     * gives "photo.jpg", and ".jpg" gives "photo.jpg". A base that still ends in .jpg is kept as
     * is, so "a.jpg.png" becomes "a.jpg".
     */
    private fun safePhotoTitle(value: String): String {
        val raw = value.trim().ifBlank { "photo" }
        val base = raw.substringBeforeLast('.', raw).trim().ifBlank { "photo" }
        return if (base.lowercase(Locale.US).endsWith(".jpg")) base else "$base.jpg"
    }

    /**
     * Rebuilds scheme, raw authority and raw path, dropping query and fragment; if the URI does
     * not parse, the text is cut at the first '?' and then at '#'.
     */
    private fun stripQuery(value: String): String =
        runCatching { val u = URI(value); "${u.scheme}://${u.rawAuthority}${u.rawPath}" }
            .getOrDefault(value.substringBefore('?').substringBefore('#'))

    /**
     * Newlines become spaces and the text is capped at 1,000 characters, keeping error messages on
     * one line.
     */
    private fun String.shorten(): String = replace("\n", " ").take(1000)

    /**
     * Case-insensitive match on English duplicate phrases or on the Indonesian "sudah"/"telah"
     * followed within 80 characters on the same line by "upload" or "ada".
     */
    private fun String.isDuplicate(): Boolean =
        Regex("""(?i)\bduplicate\b|\balready[_ -]?exist|\balready[_ -]?upload|sudah[^\n]{0,80}(upload|ada)|telah[^\n]{0,80}(upload|ada)""").containsMatchIn(this)

    /**
     * Key order is the priority: the whole tree is searched for the first key before the second is
     * tried.
     */
    private fun Any?.findDeepPreferred(vararg keys: String): String? {
        keys.forEach { key -> findDeepExact(key)?.let { return it } }
        return null
    }

    /**
     * Case-insensitive match on one key. Each object's own keys are checked before any child is
     * entered, and blank values or the text "null" are skipped. A matching value that is itself an
     * object or array is returned as its JSON text.
     */
    private fun Any?.findDeepExact(wantedKey: String): String? = when (this) {
        is JSONObject -> {
            keys().asSequence().forEach { key ->
                val value = opt(key)
                if (key.equals(wantedKey, ignoreCase = true) && value != null && value.toString().isNotBlank() && value.toString() != "null") return value.toString()
            }
            // Descends only after none of this object's own keys matched.
            keys().asSequence().forEach { key -> opt(key).findDeepExact(wantedKey)?.let { return it } }
            null
        }
        is JSONArray -> {
            // Array elements are searched in index order and the first hit wins.
            for (i in 0 until length()) opt(i).findDeepExact(wantedKey)?.let { return it }
            null
        }
        else -> null
    }

    /**
     * Like findDeepExact but accepts any of the keys in one walk, so the first hit in traversal
     * order wins whatever order the keys are listed in.
     */
    private fun Any?.findDeep(vararg keys: String): String? {
        val wanted = keys.map { it.lowercase(Locale.US) }.toSet()
        fun walk(v: Any?): String? {
            when (v) {
                is JSONObject -> {
                    // Direct children are checked first; a match is returned as its toString text,
                    // and blank values or the text "null" are skipped.
                    v.keys().asSequence().forEach { k -> v.opt(k)?.let { x -> if (k.lowercase(Locale.US) in wanted && x.toString().isNotBlank() && x.toString() != "null") return x.toString() } }
                    // Nested values are searched only after no direct key of this object matched.
                    v.keys().asSequence().forEach { k -> walk(v.opt(k))?.let { return it } }
                }
                is JSONArray -> for (i in 0 until v.length()) walk(v.opt(i))?.let { return it }
            }
            return null
        }
        return walk(this)
    }
}
