/*
 * Lists the items a remote creations service holds in its resend queue and uploads a
 * higher-resolution file for each one. discover fetches the queue, and parseItems with
 * addItemFromObject turns loosely shaped JSON into Item values by searching many key spellings
 * through deep. resend takes bytes from a local original found by findMatchingOriginal, or
 * downloads the item's source URL. It may watermark them and works out the dimensions, then calls
 * the server in a fixed order: confirm the item is queued, get an upload link, PUT the bytes,
 * register the upload, poll the queue. Every HTTP call goes through request, and activeResends is
 * the only shared mutable state.
 */
package com.mimevex.android.data

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object HiResManager {
    /**
     * One queued resend entry; width and height stay 0 when the server gives none, and
     * addItemFromObject sets thumbnailUrl to sourceUrl when no thumbnail key is found.
     */
    data class Item(
        val contentId: String,
        val title: String,
        val width: Int,
        val height: Int,
        val size: Long,
        val sourceUrl: String,
        val status: String = "Menunggu",
        val thumbnailUrl: String = "",
        val eventName: String = "",
        val eventId: String = ""
    )

    data class Result(
        val discovered: Int,
        val processed: Int,
        val photoCount: Int,
        val videoCount: Int,
        val message: String,
        val items: List<Item> = emptyList()
    )

    /**
     * body is the trimmed UTF-8 text of bodyBytes; bodyBytes keeps the raw bytes for binary
     * downloads, and contentType is empty when the server sends no type.
     */
    internal data class Response(val code: Int, val body: String, val bodyBytes: ByteArray, val contentType: String = "")

    // Keys of resends currently in progress, so the same item is not uploaded twice at once.
    internal val activeResends = ConcurrentHashMap.newKeySet<String>()

    /**
     * Owner is trimmed and lowercased with Locale.US, and null counts as empty, so owner " Ab "
     * and id "42" give "ab:42", the same key as owner "ab".
     */
    internal fun resendLockKey(owner: String?, contentId: String): String =
        "${owner.orEmpty().trim().lowercase(Locale.US)}:$contentId"

    suspend fun discover(
        baseUrl: String,
        token: String,
        expectedOwner: String? = null
    ): List<Item> = withContext(Dispatchers.IO) {
        // Only the first page is requested, so at most 100 queued entries are seen per call.
        val url = "$baseUrl/gs/v5/creations?page=1&limit=100&filter=resend&sort_by=title&sort_dir=desc"
        val response = request(url, "GET", token, allowHttpErrors = true)
        // 401 and 419 are reported as an expired session; any other non-2xx status throws with at
        // most 900 characters of the body.
        if (response.code == 401 || response.code == 419) throw IllegalStateException("Session login FotoYu habis. Logout lalu login lagi di aplikasi ini.")
        if (response.code !in 200..299) throw IllegalStateException("HTTP ${response.code}: ${response.body.take(900)}")

        // The owner check runs on the raw body before parsing, and only when expectedOwner is
        // given.
        expectedOwner?.let { OwnerGuard.validate("hi_res_discover", it, response.body) }
        parseItems(JSONObject(response.body))
    }

    suspend fun checkAndResend(
        context: Context,
        baseUrl: String,
        token: String,
        expectedOwner: String? = null,
        selectedOriginalUri: String? = null,
        originalFolderUri: String? = null,
        manualHoldIds: Set<String> = emptySet()
    ): Result = withContext(Dispatchers.IO) {
        // Only local originals are sent; see data/CheckAndResend.kt.
        com.mimevex.android.data.checkAndResend(baseUrl, token, expectedOwner, context, selectedOriginalUri, originalFolderUri, manualHoldIds)
    }


    /**
     * Reports the outcome as a string rather than throwing: "RESENT_OK" on success, or "BACKLOG:"
     * followed by the failure message.
     */
    suspend fun retryItem(
        context: Context,
        baseUrl: String,
        token: String,
        item: Item,
        expectedOwner: String? = null,
        selectedOriginalUri: String? = null,
        originalFolderUri: String? = null
    ): String = withContext(Dispatchers.IO) {
        // The owner and token checks sit outside the try, so a blank owner or token throws to the
        // caller instead of becoming a BACKLOG result.
        val owner = expectedOwner?.trim()?.ifBlank { null }
            ?: error("Profil FotoYu Android belum lengkap. Logout lalu login ulang.")
        baseUrl.trim().gsHttps()
        token.trim().ifBlank { error("Session login FotoYu habis.") }
        try {
            retryItemBody(owner, baseUrl, token, item, context, selectedOriginalUri, originalFolderUri)
            "RESENT_OK"
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            "BACKLOG:${error.message ?: "Gagal mengirim ulang"}"
        }
    }

    fun findMatchingOriginalUri(
        context: Context,
        title: String,
        selectedOriginalUri: String? = null,
        originalFolderUri: String? = null
    ): Uri? = findMatchingOriginal(context, title, selectedOriginalUri, originalFolderUri)

    /**
     * Keeps only the last path segment, drops any query or fragment, then applies NFKC, trim and
     * lowercase; "DCIM/IMG_01.JPG?x=1" becomes "img_01.jpg".
     */
    private fun cleanFileName(name: String): String {
        val leaf = name.substringAfterLast('/').substringAfterLast('\\').substringBefore('?').substringBefore('#')
        return Normalizer.normalize(leaf, Normalizer.Form.NFKC).trim().lowercase(Locale.US)
    }

    /**
     * Strips the last extension only when the dot is not the first character, so "a.b.jpg" gives
     * "a.b" and ".jpg" stays ".jpg".
     */
    private fun baseFileName(name: String): String {
        var n = cleanFileName(name)
        val dot = n.lastIndexOf('.')
        if (dot > 0) n = n.substring(0, dot)
        return n
    }

    /**
     * Two names match on the full cleaned name or on the name without extension, so "IMG_01.JPEG"
     * matches "img_01.heic"; a blank name on either side never matches.
     */
    private fun fileNamesMatch(actual: String, requested: String): Boolean {
        val a = cleanFileName(actual)
        val b = cleanFileName(requested)
        return a.isNotBlank() && b.isNotBlank() && (a == b || baseFileName(a) == baseFileName(b))
    }

    /**
     * A selected single file takes priority: when it is set, its name either matches or the result
     * is null, and the folder is never searched.
     */
    internal fun findMatchingOriginal(context: Context, title: String, selectedOriginalUri: String?, originalFolderUri: String?): Uri? {
        val wanted = cleanFileName(title)
        if (wanted.isBlank()) return null

        if (!selectedOriginalUri.isNullOrBlank()) {
            val uri = Uri.parse(selectedOriginalUri)
            val selectedName = runCatching { DocumentFile.fromSingleUri(context, uri)?.name.orEmpty() }.getOrDefault("")
            if (fileNamesMatch(selectedName, title)) return uri
            return null
        }

        if (originalFolderUri.isNullOrBlank()) return null
        // Breadth-first walk, because folders are taken from the front and added at the back. It
        // stops after 25,000 children have been inspected, never queues folders deeper than 24
        // levels, and skips any folder URI already visited.
        val root = DocumentFile.fromTreeUri(context, Uri.parse(originalFolderUri)) ?: return null
        var inspected = 0
        val limit = 25_000
        val visited = HashSet<String>()
        val stack = ArrayDeque<Pair<DocumentFile, Int>>()
        stack.add(root to 0)
        while (stack.isNotEmpty() && inspected < limit) {
            val (folder, depth) = stack.removeFirst()
            val key = folder.uri.toString()
            if (!visited.add(key)) continue
            // A folder whose listing throws is treated as empty, so one unreadable folder does not
            // end the search.
            for (child in runCatching { folder.listFiles() }.getOrDefault(emptyArray())) {
                inspected++
                if (child.isFile) {
                    // The first matching file in breadth-first order wins, so a shallower copy
                    // beats a deeper one with the same name.
                    if (fileNamesMatch(child.name ?: "", title)) return child.uri
                } else if (child.isDirectory && depth < 24) stack.addLast(child to depth + 1)
                if (inspected >= limit) break
            }
        }
        return null
    }

    /**
     * Fallback type from the extension; a name with no dot or an unlisted extension gives
     * "application/octet-stream".
     */
    private fun mimeForName(name: String): String {
        return when (name.substringAfterLast('.', "").lowercase(Locale.US)) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> ""
            "heic" -> "image/heic"
            "heif" -> "image/heif"
            "gif" -> "image/gif"
            "avif" -> "image/avif"
            "mp4", "m4v" -> "video/mp4"
            "mov" -> "video/quicktime"
            "avi" -> "video/x-msvideo"
            "mkv" -> "video/x-matroska"
            else -> "application/octet-stream"
        }
    }

    /**
     * Walks JPEG segments after the FF D8 start marker. Extra FF fill bytes are skipped,
     * standalone restart markers D0 to D7 carry no length, and the scan stops at end of image (D9)
     * or start of scan (DA).
     */
    private fun detectJpegDimensions(data: ByteArray): Pair<Int, Int>? {
        if (data.size < 4 || (data[0].toInt() and 0xFF) != 0xFF || (data[1].toInt() and 0xFF) != 0xD8) return null
        var offset = 2
        while (offset + 9 < data.size) {
            if ((data[offset].toInt() and 0xFF) != 0xFF) { offset++; continue }
            while (offset < data.size && (data[offset].toInt() and 0xFF) == 0xFF) offset++
            if (offset >= data.size) break
            val marker = data[offset++].toInt() and 0xFF
            if (marker == 0xD9 || marker == 0xDA) break
            if (marker in 0xD0..0xD7) continue
            if (offset + 2 > data.size) break
            // Segment length is big-endian and includes its own two bytes, so offset + length
            // reaches the next marker.
            val length = ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)
            if (length < 2 || offset + length > data.size) break
            // Start-of-frame markers, leaving out C4, C8 and CC, which share the range but hold no
            // frame header.
            val startsFrame = marker in 0xC0..0xC3 || marker in 0xC5..0xC7 || marker in 0xC9..0xCB || marker in 0xCD..0xCF
            if (startsFrame && length >= 7) {
                // The frame header is length (2 bytes), precision (1), height (2), width (2);
                // after C0, the bytes 00 11 08 01 E0 02 80 give height 0x01E0 = 480 and width
                // 0x0280 = 640.
                val height = ((data[offset + 3].toInt() and 0xFF) shl 8) or (data[offset + 4].toInt() and 0xFF)
                val width = ((data[offset + 5].toInt() and 0xFF) shl 8) or (data[offset + 6].toInt() and 0xFF)
                if (width > 0 && height > 0) return width to height
            }
            offset += length
        }
        return null
    }

    internal suspend fun resend(context: Context, baseUrl: String, token: String, item: Item, localOriginalUri: Uri?) {
        var bytes: ByteArray
        var mime: String
        if (localOriginalUri != null) {
            MimeVexLog.write(context, "INFO", "HIRES_LOCAL_ORIGINAL_MATCH contentId=${item.contentId} title=${item.title} uri=$localOriginalUri")
            // The whole file is read into memory, because its size is needed for the link request
            // before the upload.
            bytes = context.contentResolver.openInputStream(localOriginalUri)?.use { it.readBytes() }
                ?: error("Original tidak dapat dibaca: ${item.title}")
            val resolvedMime = context.contentResolver.getType(localOriginalUri)?.substringBefore(';')?.takeIf { it.isNotBlank() }
            val localName = runCatching { DocumentFile.fromSingleUri(context, localOriginalUri)?.name }.getOrNull().orEmpty().ifBlank { item.title }
            // The resolver's type is used unless it is missing or the generic octet-stream, in
            // which case the file name's extension decides.
            mime = resolvedMime?.takeIf { !it.equals("application/octet-stream", true) } ?: mimeForName(localName)
        } else {
            // The download sends no token and throws on any non-2xx status, because
            // allowHttpErrors is left false.
            val downloaded = request(item.sourceUrl, "GET")
            bytes = downloaded.bodyBytes
            mime = downloaded.contentType.substringBefore(';').takeIf { it.isNotBlank() }
                ?.takeIf { !it.equals("application/octet-stream", true) } ?: mimeForName(item.title)
        }
        if (bytes.isEmpty()) error("Original file kosong: ${item.title}")
        MimeVexLog.write(context, "INFO", "HIRES_SOURCE_READ contentId=${item.contentId} bytes=${bytes.size} local=${localOriginalUri != null} mime=$mime")

        var watermarkDimensions: Pair<Int, Int>? = null
        val watermarkSettings = WatermarkSettingsStore.load(context)
        // Watermarking applies only to image types when the setting is on, and it replaces the
        // bytes, the type and the dimensions together.
        if (watermarkSettings.applyDuringHiRes && mime.startsWith("image/", ignoreCase = true)) {
            val prepared = WatermarkProcessor.applyToEncodedImage(context, bytes, mime, watermarkSettings)
            bytes = prepared.bytes
            mime = prepared.mimeType
            watermarkDimensions = prepared.width to prepared.height
            MimeVexLog.write(context, "INFO", "WATERMARK_APPLIED target=HIRES contentId=${item.contentId} type=${watermarkSettings.type} size=${prepared.width}${prepared.height} bytes=${bytes.size}")
        }
        // Dimensions come from the watermark result, then the item, then the JPEG header, and
        // finally 1. An item at 0x0 holding a 640x480 JPEG sends 640x480; a PNG with no known size
        // sends 1x1.
        var width = watermarkDimensions?.first ?: item.width
        var height = watermarkDimensions?.second ?: item.height
        if ((width <= 0 || height <= 0) && mime.matches(Regex("image/jpeg|image/jpg", RegexOption.IGNORE_CASE))) {
            detectJpegDimensions(bytes)?.let { (detectedWidth, detectedHeight) -> width = detectedWidth; height = detectedHeight }
        }
        width = width.takeIf { it > 0 } ?: 1
        height = height.takeIf { it > 0 } ?: 1

        val localName = localOriginalUri?.let { runCatching { DocumentFile.fromSingleUri(context, it)?.name }.getOrNull() }
            ?.takeIf { it.isNotBlank() } ?: item.title
        // A watermarked PNG keeps "png" and other watermarked output becomes "jpg". Otherwise the
        // local name's extension is used, and anything outside jpg, jpeg and png is sent as "jpg",
        // so "clip.heic" or a name with no dot both give "jpg".
        val extension = if (watermarkDimensions != null) {
            if (mime.equals("image/png", ignoreCase = true)) "png" else "jpg"
        } else {
            localName.substringAfterLast('.', "jpg").lowercase(Locale.US)
        }.let { if (it in setOf("jpg", "jpeg", "png")) it else "jpg" }
        val byteSource = if (watermarkDimensions != null) "HIRES_WATERMARKED_BYTES_READY" else "HIRES_ORIGINAL_BYTES_PRESERVED"
        MimeVexLog.write(context, "INFO", "$byteSource contentId=${item.contentId} width=$width height=$height bytes=${bytes.size} extension=$extension")

        // The item must still be in the server's resend queue before anything is uploaded.
        val resendListUrl = "$baseUrl/gs/v5/creations?page=1&limit=100&filter=resend&sort_by=title&sort_dir=desc"
        // This check throws on any non-2xx status, and it aborts when the content id is no longer
        // found anywhere in the queue JSON.
        val beforeResend = request(resendListUrl, "GET", token)
        if (!jsonContainsContentId(JSONObject(beforeResend.body), item.contentId)) {
            throw IllegalStateException("Permintaan Hi-Res sudah tidak tersedia di FotoYu. Kemungkinan sudah dikirim dari aplikasi atau proses lain.")
        }

        val linkUrl = "$baseUrl/gs/v2/creations/resend/link"
        // The size declared here must equal the byte count uploaded by the later PUT, so the bytes
        // must not change between the two calls.
        val descriptor = JSONObject().put("size", bytes.size).put("height", height).put("width", width).put("extension", extension)
        val linkBody = JSONObject().put("content", descriptor).put("content_id", item.contentId).toString().toByteArray(Charsets.UTF_8)
        // Server errors (5xx) are retried up to three attempts in total.
        var resendLink: Response? = null
        var lastLinkFailure = ""
        // Only 500, 502, 503 and 504 are retried, after waits of 500 ms and then 1000 ms;
        // Thread.sleep blocks the IO thread rather than suspending.
        for (attempt in 1..3) {
            MimeVexLog.write(context, "INFO", "HIRES_RESEND_LINK_REQUEST contentId=${item.contentId} attempt=$attempt/3 body=content_descriptor userAgent=MimeVex-Web/5.0")
            val response = request(linkUrl, "POST", token, linkBody, allowHttpErrors = true)
            resendLink = response
            if (response.code in 200..299) break
            lastLinkFailure = "HTTP ${response.code}: ${response.body.take(1_200)}"
            MimeVexLog.write(context, "WARN", "HIRES_RESEND_LINK_HTTP contentId=${item.contentId} attempt=$attempt/3 $lastLinkFailure")
            if (response.code !in setOf(500, 502, 503, 504) || attempt == 3) break
            Thread.sleep(500L * attempt)
        }
        // The loop always runs at least once, so resendLink is set; the elvis branch only guards
        // the type.
        val link = resendLink ?: throw IllegalStateException("FotoYu tidak memberikan respons resend/link")
        if (link.code !in 200..299) {
            throw IllegalStateException("RESEND LINK ${lastLinkFailure.ifBlank { "HTTP ${link.code}" }}")
        }
        MimeVexLog.write(context, "INFO", "HIRES_RESEND_LINK_OK contentId=${item.contentId} http=${link.code}")
        val root = JSONObject(link.body)
        // deep checks these keys in this order at each level before looking in nested objects, so
        // a top-level "url" loses to a nested "resend_link".
        val uploadUrl = deep(root, "resend_link", "resendLink", "upload_url", "uploadUrl", "original_link", "originalLink", "url")
            ?: throw IllegalStateException("FotoYu tidak memberikan upload URL Hi-Res.")
        // The storage PUT carries no token, so no Authorization header is sent; the dimensions go
        // out as x-amz-meta headers with a fixed Content-Length.
        val upload = request(uploadUrl, "PUT", null, bytes, mime, width, height, allowHttpErrors = true, fixedLength = true)
        if (upload.code !in 200..299) throw IllegalStateException("RESEND STORAGE HTTP ${upload.code}: ${upload.body.take(1_000)}")
        MimeVexLog.write(context, "INFO", "HIRES_STORAGE_UPLOAD_OK contentId=${item.contentId} http=${upload.code} bytes=${bytes.size}")

        val baseContentUrl = runCatching { Uri.parse(uploadUrl).buildUpon().clearQuery().fragment(null).build().toString() }.getOrDefault(uploadUrl.substringBefore('#').substringBefore('?'))
        val finalize = JSONObject().put("content", baseContentUrl).put("content_id", item.contentId).put("height", height).put("size", bytes.size).put("width", width)
        // Registration repeats the same size and dimensions that were declared in the link
        // request.
        val finalizeResponse = request("$baseUrl/gs/v2/creations/resend", "POST", token, finalize.toString().toByteArray(Charsets.UTF_8), allowHttpErrors = true)
        if (finalizeResponse.code !in 200..299) throw IllegalStateException("RESEND FINALIZE HTTP ${finalizeResponse.code}: ${finalizeResponse.body.take(1_200)}")
        MimeVexLog.write(context, "INFO", "HIRES_RESEND_REGISTER_OK contentId=${item.contentId} http=${finalizeResponse.code}")

        // Poll the resend queue a few times and log whether the item has left it.
        var stillInResendQueue = true
        // Verification never throws: failed polls are only logged and keep the flag true, so
        // polling goes on for up to 4 attempts, 500 ms apart, stopping early once the id is gone.
        for (attempt in 1..4) {
            try {
                val verify = request(resendListUrl, "GET", token, allowHttpErrors = true)
                if (verify.code in 200..299) {
                    stillInResendQueue = jsonContainsContentId(JSONObject(verify.body), item.contentId)
                    MimeVexLog.write(context, "INFO", "HIRES_RESEND_VERIFY contentId=${item.contentId} attempt=$attempt/4 remainingInResend=$stillInResendQueue")
                    if (!stillInResendQueue) break
                } else {
                    MimeVexLog.write(context, "WARN", "HIRES_RESEND_VERIFY_FAILED contentId=${item.contentId} http=${verify.code}")
                }
            } catch (error: Exception) {
                MimeVexLog.write(context, "WARN", "HIRES_RESEND_VERIFY_FAILED contentId=${item.contentId} error=${error.message ?: error.javaClass.simpleName}")
            }
            if (attempt < 4 && stillInResendQueue) Thread.sleep(500)
        }
    }

    /**
     * Opens one connection per call and disconnects it before returning. fixedLength is on by
     * default, so the body size must be known in advance.
     */
    internal fun request(
        urlString: String,
        method: String,
        token: String? = null,
        body: ByteArray? = null,
        contentType: String = "application/json",
        width: Int = 0,
        height: Int = 0,
        allowHttpErrors: Boolean = false,
        fixedLength: Boolean = true
    ): Response {
        val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            // JSON is requested only on authenticated calls; calls without a token, such as the
            // storage PUT and the download, accept any type.
            setRequestProperty("Accept", if (token.isNullOrBlank()) "*/*" else "application/json")
            setRequestProperty("User-Agent", "MimeVex-Web/5.0")
            if (!token.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Origin", "")
                setRequestProperty("Referer", "")
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", contentType)
                if (fixedLength) setFixedLengthStreamingMode(body.size)
                if (height > 0) setRequestProperty("x-amz-meta-imageheight", height.toString())
                if (width > 0) setRequestProperty("x-amz-meta-imagewidth", width.toString())
            }
        }
        // The body must be fully written before responseCode is read, because reading the code
        // completes the request.
        if (body != null) connection.outputStream.use { it.write(body) }
        val code = connection.responseCode
        val message = runCatching { connection.responseMessage.orEmpty() }.getOrDefault("")
        val responseType = runCatching { connection.contentType.orEmpty() }.getOrDefault("")
        // 2xx and 3xx responses are read from inputStream and all others from errorStream; any
        // read failure gives an empty body instead of an exception.
        val raw = runCatching { if (code in 200..399) connection.inputStream?.readBytes() ?: ByteArray(0) else connection.errorStream?.readBytes() ?: ByteArray(0) }.getOrDefault(ByteArray(0))
        connection.disconnect()
        val text = raw.toString(Charsets.UTF_8).trim()
        // Non-2xx throws unless allowHttpErrors is set; the message names host and path but leaves
        // out the query string.
        if (code !in 200..299 && !allowHttpErrors) {
            val detail = text.take(1_000).ifBlank { message.ifBlank { "server tidak mengirim body error" } }
            val path = runCatching { URL(urlString).let { it.host + it.path } }.getOrDefault("endpoint")
            error("HTTP $code$path: $detail")
        }
        return Response(code, text, raw, responseType)
    }

    /**
     * Searches the whole JSON tree for any of three key spellings, comparing string forms, so a
     * numeric 42 matches "42"; a blank id never matches.
     */
    private fun jsonContainsContentId(node: Any?, contentId: String): Boolean {
        if (contentId.isBlank() || node == null) return false
        when (node) {
            is JSONObject -> {
                for (key in listOf("content_id", "contentId", "contentID")) {
                    if (node.has(key) && !node.isNull(key) && node.opt(key).toString() == contentId) return true
                }
                val keys = node.keys()
                while (keys.hasNext()) {
                    if (jsonContainsContentId(node.opt(keys.next()), contentId)) return true
                }
            }
            is JSONArray -> {
                for (index in 0 until node.length()) {
                    if (jsonContainsContentId(node.opt(index), contentId)) return true
                }
            }
        }
        return false
    }

    /**
     * Only arrays are gathered, from nested wrapper keys up to depth 4; objects under those keys
     * are walked but not taken as items.
     */
    internal fun parseItems(root: JSONObject): List<Item> {
        val arrays = mutableListOf<Any?>()
        fun collect(v: Any?, depth: Int) {
            if (depth > 4) return
            when (v) {
                is JSONArray -> arrays += v
                is JSONObject -> listOf("result", "data", "items", "creations", "results").forEach { key -> if (v.has(key)) collect(v.opt(key), depth + 1) }
            }
        }
        collect(root, 0)
        // When no array is found, the root "result" is tried directly: an object becomes a single
        // item and a null adds nothing.
        if (arrays.isEmpty()) arrays += root.opt("result")
        val out = mutableListOf<Item>()
        for (arr in arrays) when (arr) {
            is JSONArray -> for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { addItemFromObject(out, it) }
            is JSONObject -> addItemFromObject(out, arr)
        }
        // Duplicate content ids keep their first occurrence.
        return out.distinctBy { it.contentId }
    }

    /**
     * Entries without both an id and a title are silently dropped.
     */
    private fun addItemFromObject(out: MutableList<Item>, o: JSONObject) {
        val id = o.optString("content_id").ifBlank { o.optString("contentId") }
        val title = o.optString("title").ifBlank { o.optString("name") }.ifBlank { o.optString("filename") }.ifBlank { o.optString("file_name") }
        if (id.isNotBlank() && title.isNotBlank()) {
            // deep also searches nested objects; when it finds nothing or a value that is not an
            // integer, the flat optInt chain is used, which ends at 0.
            val width = deep(o, "width", "image_width", "imageWidth", "original_width")?.toIntOrNull() ?: o.optInt("width", o.optInt("image_width", o.optInt("imageWidth", 0)))
            val height = deep(o, "height", "image_height", "imageHeight", "original_height")?.toIntOrNull() ?: o.optInt("height", o.optInt("image_height", o.optInt("imageHeight", 0)))
            val size = deep(o, "size", "file_size", "fileSize", "original_size")?.toLongOrNull() ?: o.optLong("size", o.optLong("file_size", o.optLong("fileSize", 0L)))
            // The source URL is taken from the first non-blank key on this object only, not from
            // nested objects.
            val src = o.optString("original_link").ifBlank { o.optString("originalLink") }.ifBlank { o.optString("content_url") }.ifBlank { o.optString("contentUrl") }.ifBlank { o.optString("file_url") }.ifBlank { o.optString("fileUrl") }.ifBlank { o.optString("url") }.ifBlank { o.optString("download_url") }.ifBlank { o.optString("downloadUrl") }
            val thumb = deep(o, "thumbnail_url", "thumbnailUrl", "thumb_url", "thumbUrl", "preview_url", "previewUrl", "image_url", "imageUrl").orEmpty()
            val eventName = resolveEventName(o)
            // Takes the first id key deep finds, so a key matched at the top level beats any
            // nested one.
            val eventId = deep(o, "tree_id", "treeId", "fototree_id", "fotoTreeId", "photo_tree_id", "photoTreeId", "event_id", "eventId", "album_id", "albumId", "tag_id", "tagId").orEmpty().trim()
            out += Item(id, title, width, height, size, src, thumbnailUrl = thumb.ifBlank { src }, eventName = eventName, eventId = eventId)
        }
    }

    /**
     * Tries the flat and nested name keys first, then the named sub-objects in order; gives an
     * empty string when nothing non-blank is found.
     */
    private fun resolveEventName(obj: JSONObject): String {
        deep(obj, "tree_name", "treeName", "event_name", "eventName", "event_title", "eventTitle", "album_name", "albumName", "gallery_name", "galleryName", "fototree_name", "fotoTreeName")?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        for (key in listOf("tree", "event", "album", "gallery", "fototree", "fotoTree")) {
            val nested = obj.optJSONObject(key) ?: continue
            deep(nested, "name", "title", "alias", "tree_name", "treeName", "event_name", "eventName")?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return ""
    }

    internal fun isVideo(title: String): Boolean {
        val name = title.lowercase(Locale.US)
        return name.endsWith("") || name.endsWith("") || name.endsWith("") || name.endsWith(".avi") || name.endsWith(".mkv")
    }

    /**
     * Looks at this level first in the order the keys are given, then goes depth-first into child
     * objects and into objects inside arrays. Explicit JSON nulls count as absent, and values come
     * back through toString, so numbers come back as text.
     */
    internal fun deep(obj: JSONObject, vararg keys: String): String? {
        for (k in keys) if (obj.has(k) && !obj.isNull(k)) return obj.opt(k)?.toString()
        val children = obj.keys()
        while (children.hasNext()) {
            val value = obj.opt(children.next())
            if (value is JSONObject) deep(value, *keys)?.let { return it }
            if (value is JSONArray) for (i in 0 until value.length()) (value.opt(i) as? JSONObject)?.let { deep(it, *keys)?.let { found -> return found } }
        }
        return null
    }
}
