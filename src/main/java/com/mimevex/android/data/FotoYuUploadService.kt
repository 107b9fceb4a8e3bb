package com.mimevex.android.data

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

object FotoYuUploadService {

    data class UploadResult(
        val ok: Boolean,
        val message: String,
        val duplicate: Boolean = false
    )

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
            // Only the photo kind proceeds. Any other kind returns a failure before the file is
            // read.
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
            // The MD5 is taken over the re-encoded JPEG, not the source file, so the same photo
            // sent with different quality or size settings gets a different signature.
            val md5 = photo.bytes.md5Hex()
            val title = safePhotoTitle(fileName)
            val extension = "jpg"
            onProgress(8, "Meminta URL upload FotoYu")

            val linkBody = JSONObject().apply {
                put("contents", org.json.JSONArray().put(JSONObject().apply {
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
                return UploadResult(false, "FotoYu Link HTTP ${link.code}: ${link.body.shorten()}", link.body.isDuplicate())
            }

            val linkRoot = JSONObject(link.body)
            val signedUrl = linkRoot.findDeep(
                "uploadUrl", "upload_url", "originalLink", "original_link", "presignedUrl", "presigned_url", "url", "link"
            ) ?: return UploadResult(false, "FotoYu gagal memberikan URL upload")
            val uploadKey = linkRoot.findDeepPreferred("upload_key", "uploadKey", "key") ?: ""

            onProgress(10, "Uploading ke FotoYu")

            // Maps storage bytes onto the 10 to 95 range: for example, 512 KB sent of 1024 KB
            // gives 10 + 0.5 × 85 = 52. The total is coerced to at least 1 so an empty body cannot
            // divide by zero.
            val put = putSignedWithRetry(signedUrl, photo.bytes, photo.height, photo.width) { sentBytes, totalBytes, bytesPerSec ->
                val progress = 10 + ((sentBytes.toDouble() / totalBytes.coerceAtLeast(1L)) * 85).toInt()
                onSpeed(bytesPerSec)
                onProgress(progress.coerceIn(10, 95), "Uploading ke FotoYu")
            }
            if (put.code !in 200..299) {
                return UploadResult(false, "Storage upload HTTP ${put.code}: ${put.body.shorten()}")
            }

            onProgress(97, "Register ke FotoYu")
            // These checks run only after the bytes are already in storage, so a failure here
            // leaves an unregistered object behind the signed URL.
            if (currencyId.isBlank()) return UploadResult(false, "Currency ID akun FotoYu belum tersedia")
            if (tree.tagId.isBlank() && tree.id.isBlank()) {
                return UploadResult(false, "FotoTree tidak memiliki tag_id")
            }

            val takenAt = originalAt.ifBlank { Instant.now().toString() }
            // The tree id stands in as the tag when tagId is blank. The check above guarantees
            // that at least one of them is present.
            val selectedTag = tree.tagId.ifBlank { tree.id }
            val uploadBody = JSONObject().apply {
                put("currency_id", currencyId)
                put("description", description)
                put("is_bibs", org.json.JSONArray().put(JSONObject().apply {
                    put("tag_id", selectedTag)
                    put("is_bib", false)
                }))
                put("nickname", org.json.JSONArray())
                put("price", price)
                put("resend", true)
                put("tag_ids", org.json.JSONArray().put(selectedTag))
                put("location", tree.locationJson)
                put("contents", org.json.JSONArray().put(JSONObject().apply {
                    put("title", title)
                    // The content field carries the signed URL exactly as returned by the link
                    // call, query string included.
                    put("content", signedUrl)
                    put("extension", extension)
                    put("height", photo.height)
                    put("width", photo.width)
                    put("size", photo.bytes.size)
                    put("signature", md5)
                    put("upload_key", uploadKey)
                }))
                put("original_at", takenAt)
                // If originalAt cannot be parsed as an ISO instant, the epoch field falls back to
                // the current time, while original_at keeps the raw string.
                put("unix_original_at", runCatching { Instant.parse(takenAt).epochSecond }
                    .getOrDefault(System.currentTimeMillis() / 1_000L))
            }
            val register = requestJson(baseUrl, "/gs/v4/creations", "POST", token, uploadBody.toString())
            if (register.code !in 200..299) {
                return UploadResult(false, "Register FotoYu HTTP ${register.code}: ${register.body}", register.body.isDuplicate())
            }
            // A 2xx register reply whose text reads as a duplicate still counts as success, but it
            // is flagged so callers can tell it apart from a new upload.
            if (register.body.isDuplicate()) {
                return UploadResult(true, "Duplikat: file ini sudah pernah di-upload ke FotoYu.", duplicate = true)
            }
            onProgress(100, "Berhasil di-upload ke FotoYu")
            UploadResult(true, "Berhasil di-upload ke FotoYu")
        } catch (e: Exception) {
            UploadResult(false, "Upload gagal: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    private data class PreparedPhoto(val bytes: ByteArray, val width: Int, val height: Int)

    private fun preparePhoto(
        resolver: ContentResolver,
        uri: Uri,
        maxDimension: Int,
        quality: Int,
        autoRotate: Boolean
    ): PreparedPhoto {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        /**
         * A null stream from the resolver is reported as FileNotFoundException with the URI in the
         * message.
         */
        val input = resolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        /**
         * With inJustDecodeBounds set, no bitmap is allocated; only outWidth and outHeight are
         * filled. That is why the stream is opened a second time for the real decode.
         */
        input.use { BitmapFactory.decodeStream(it, null, bounds) }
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
        /**
         * The scale is capped at 1, so images already within maxDimension are never enlarged. The
         * 0.999 threshold skips rescaling when the factor is effectively 1.
         */
        val scale = minOf(1f, maxDimension.toFloat() / maxOf(oriented.width, oriented.height))
        val scaled = if (scale < 0.999f) Bitmap.createScaledBitmap(
            oriented,
            (oriented.width * scale).toInt().coerceAtLeast(1),
            (oriented.height * scale).toInt().coerceAtLeast(1),
            true
        ) else oriented
        /**
         * Only recycles the intermediate bitmap when createScaledBitmap returned a different
         * object. Recycling the shared instance would break the compress step.
         */
        if (scaled !== oriented) oriented.recycle()
        val output = ByteArrayOutputStream()
        val photo = PreparedPhoto(output.toByteArray(), scaled.width.coerceAtLeast(1), scaled.height.coerceAtLeast(1))
        scaled.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(1, 100), output)
        scaled.recycle()
        return photo.copy(bytes = output.toByteArray())
    }

    private fun calculateSample(width: Int, height: Int, max: Int): Int {
        var sample = 1
        // Doubles the sample only while both halved sides stay at or above max, so decoding never
        // drops below the target. For example, 4000×3000 with max 1000 gives sample 2, decoded as
        // 2000×1500, because sample 4 would make the height 750.
        while (width / (sample * 2) >= max && height / (sample * 2) >= max) sample *= 2
        return sample
    }

    private fun applyExifOrientation(resolver: ContentResolver, uri: Uri, source: Bitmap): Bitmap {
        return source
    }

    private data class HttpResult(val code: Int, val body: String)

    private fun requestJson(baseUrl: String, path: String, method: String, token: String, body: String?): HttpResult {
        /**
         * A trailing slash is removed from the base URL so that joining it with a path starting
         * with "/" does not produce a double slash.
         */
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
            if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                doOutput = true
                outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
        }
        val code = connection.responseCode
        /**
         * Responses of 400 and above are read from errorStream, which may be null. That case
         * yields an empty body rather than an exception.
         */
        val stream = if (code in 200..399) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        connection.disconnect()
        return HttpResult(code, text)
    }

    private suspend fun putSignedWithRetry(
        url: String,
        bytes: ByteArray,
        height: Int,
        width: Int,
        onProgress: (Long, Long, Double) -> Unit
    ): HttpResult {
        var last: HttpResult? = null
        var lastError: Exception? = null
        // Makes at most three attempts. A status outside the transient list is returned at once,
        // whether it is a success or not. Exceptions other than the three network types caught
        // here propagate to the caller.
        repeat(3) { attempt ->
            try {
                val result = putSigned(url, bytes, height, width, onProgress)
                last = result
                // Retry only on transient HTTP status codes.
                if (result.code !in listOf(408, 429, 500, 502, 503, 504)) return result
            } catch (error: UnknownHostException) {
                lastError = error
            } catch (error: ConnectException) {
                lastError = error
            } catch (error: SocketTimeoutException) {
                lastError = error
            }
            // Waits 1.5 s after the first failure and 3 s after the second, with no wait after the
            // last. Progress is reported as 0 first because the next attempt resends every byte.
            if (attempt < 2) {
                onProgress(0L, bytes.size.toLong(), 0.0)
                delay((attempt + 1) * 1_500L)
            }
        }
        // A recorded HTTP status wins over a network exception from a later attempt, so the caller
        // sees the server's reply when there was one.
        last?.let { return it }
        val error = lastError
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
     * Falls back to the whole string when the URL has no parsable host, so the error message
     * always shows something.
     */
    private fun String.extractHost(): String = runCatching {
        URI(this).host ?: this
    }.getOrDefault(this)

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
            // Fixed-length streaming makes HttpURLConnection send the body as it is written
            // instead of buffering it all first. The chunked progress callbacks depend on this.
            setFixedLengthStreamingMode(bytes.size)
        }
        connection.outputStream.use { output ->
            var sent = 0
            val chunkSize = 128 * 1024
            var lastTime = System.nanoTime()
            var lastSent = 0L
            while (sent < bytes.size) {
                val n = minOf(chunkSize, bytes.size - sent)
                output.write(bytes, sent, n)
                sent += n
                val now = System.nanoTime()
                // Elapsed time is clamped to at least 1 ns to avoid division by zero. Speed is
                // measured per chunk, not averaged over the whole upload.
                val elapsed = (now - lastTime).coerceAtLeast(1L) / 1_000_000_000.0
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

    private fun ByteArray.md5Hex(): String =
        MessageDigest.getInstance("MD5").digest(this).joinToString("") { "%02x".format(it) }

    private fun safePhotoTitle(value: String): String {
        val raw = value.trim().ifBlank { "photo" }
        // When the name has no dot, the whole trimmed name is kept. For example, "a.png" becomes
        // "a.jpg", "x.jpg.png" stays "x.jpg", and a blank name becomes "photo.jpg".
        val base = raw.substringBeforeLast('.', raw).trim().ifBlank { "photo" }
        return if (base.lowercase(Locale.US).endsWith(".jpg")) base else "$base.jpg"
    }

    private fun stripQuery(value: String): String =
        runCatching { val u = URI(value); "${u.scheme}://${u.rawAuthority}${u.rawPath}" }
            .getOrDefault(value.substringBefore('?').substringBefore('#'))

    /**
     * Newlines are flattened and the text is cut to 1000 characters to keep the result message to
     * a single line.
     */
    private fun String.shorten(): String = replace("\n", " ").take(1000)

    private fun String.isDuplicate(): Boolean =
        Regex("""(?i)\bduplicate\b|\balready[_ -]?exist|\balready[_ -]?upload|sudah[^\n]{0,80}(upload|ada)|telah[^\n]{0,80}(upload|ada)""").containsMatchIn(this)

    /**
     * The order of the keys decides priority: a key found anywhere in the tree beats every later
     * key, whatever its depth.
     */
    private fun Any?.findDeepPreferred(vararg keys: String): String? {
        keys.forEach { key -> findDeepExact(key)?.let { return it } }
        return null
    }

    /**
     * Checks all direct keys of an object before descending into its children, so at each level a
     * shallower match wins. Blank values and the literal "null" are skipped.
     */
    private fun Any?.findDeepExact(wantedKey: String): String? = when (this) {
        is JSONObject -> {
            keys().asSequence().forEach { key ->
                val value = opt(key)
                if (key.equals(wantedKey, ignoreCase = true) && value != null && value.toString().isNotBlank() && value.toString() != "null") return value.toString()
            }
            keys().asSequence().forEach { key -> opt(key).findDeepExact(wantedKey)?.let { return it } }
            null
        }
        is JSONArray -> {
            for (i in 0 until length()) opt(i).findDeepExact(wantedKey)?.let { return it }
            null
        }
        else -> null
    }

    /**
     * Unlike findDeepPreferred, all keys here have equal rank. The first match in JSON iteration
     * order at the shallowest level is returned, case-insensitively.
     */
    private fun Any?.findDeep(vararg keys: String): String? {
        val wanted = keys.map { it.lowercase(Locale.US) }.toSet()
        fun walk(v: Any?): String? {
            when (v) {
                is JSONObject -> {
                    v.keys().asSequence().forEach { k -> v.opt(k)?.let { x -> if (k.lowercase(Locale.US) in wanted && x.toString().isNotBlank() && x.toString() != "null") return x.toString() } }
                    v.keys().asSequence().forEach { k -> walk(v.opt(k))?.let { return it } }
                }
                is JSONArray -> for (i in 0 until v.length()) walk(v.opt(i))?.let { return it }
            }
            return null
        }
        return walk(this)
    }
}
