/*
 * Uploads one prepared JPEG through a cloud queue and then polls the queue until the job settles.
 * It returns null whenever that path can't be used. tryUploadPhoto first gets a cached or new
 * upload credential from ensureCredential and registers a job with the create endpoint. If the
 * server returns an uploadUrl, it PUTs the bytes there through putR2. It then confirms the job
 * with the complete endpoint, and polls the status endpoint for up to twenty minutes. All API
 * calls go through requestJson with the device and license headers. Only credential caching shares
 * state, held in private SharedPreferences and guarded by credentialLock.
 */
package com.mimevex.android.data

import android.content.Context
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import org.json.JSONObject

object CloudUploadQueueClient {
    private const val PREFS = "mimevex_cloud_upload"
    /**
     * Six days in milliseconds (518,400,000). A cached credential older than this is requested
     * again.
     */
    private const val CREDENTIAL_TTL_MS = 6 * 24 * 60 * 60 * 1000L
    /**
     * Twenty minutes is the total budget for the final status polling loop, not for each request.
     */
    private const val POLL_TIMEOUT_MS = 20 * 60 * 1000L
    /**
     * 20 MiB (20,971,520 bytes). Larger photos are refused before any network call.
     */
    private const val MAX_CLOUD_BYTES = 20L * 1024L * 1024L
    private val API_BASE = CloudLicenseService.API_BASE_URL
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * Short timeouts suit the small JSON API calls. callTimeout caps each whole call at 12
     * seconds, including retries on connection failure.
     */
    private val apiClient by lazy {
        OkHttpClient.Builder()
            .dispatcher(Dispatcher().apply { maxRequests = 32; maxRequestsPerHost = 12 })
            .connectionPool(ConnectionPool(12, 3, TimeUnit.MINUTES))
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
    /**
     * Used only for the storage PUT. The write and call timeouts are much longer than the API
     * client's so a file of up to 20 MiB can finish sending.
     */
    private val storageClient by lazy {
        OkHttpClient.Builder()
            .dispatcher(Dispatcher().apply { maxRequests = 24; maxRequestsPerHost = 12 })
            .connectionPool(ConnectionPool(12, 3, TimeUnit.MINUTES))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(75, TimeUnit.SECONDS)
            .callTimeout(90, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
    /**
     * Serializes ensureCredential so concurrent uploads read and write the cached credential one
     * at a time.
     */
    private val credentialLock = Any()
    /**
     * States that count as accepted by the queue during the completion handshake. DONE is checked
     * separately.
     */
    private val ACTIVE_QUEUE_STATES = setOf("QUEUED", "PROCESSING", "LINK_READY", "STORAGE_UPLOADED", "REGISTERING", "RETRYING")

    /**
     * Logging failures are swallowed so they can never abort an upload.
     */
    private fun log(context: Context, level: String, message: String) {
        runCatching {
            MimeVexLog.write(context.applicationContext, level, "CLOUD_QUEUE $message")
        }
    }

    /**
     * Returns null when the cloud path is unusable, so no cloud result exists; every FALLBACK log
     * below leads to null. A non-null result is either success or a definite failure message for
     * the user. Must be called from a coroutine. The work moves to Dispatchers.IO because every
     * HTTP call here is blocking.
     */
    suspend fun tryUploadPhoto(
        context: Context,
        accessToken: String,
        prepared: FotoYuUploadService.PreparedMedia,
        fileName: String,
        tree: FotoYuApi.Tree,
        price: Double,
        currencyId: String,
        originalAt: String,
        description: String,
        clientUploadId: String,
        onProgress: (Int, String) -> Unit,
        onSpeed: (Double) -> Unit
    ): FotoYuUploadService.UploadResult? = withContext(Dispatchers.IO) {
        // Only non-empty photos up to MAX_CLOUD_BYTES qualify. Videos, empty buffers and oversized
        // files go straight to null.
        if (prepared.mediaKind != "photo" || prepared.bytes.isEmpty() || prepared.bytes.size > MAX_CLOUD_BYTES) return@withContext null
        val identity = CloudLicenseService.imageProcessingCredentials(context) ?: run { return@withContext null }
        log(context, "INFO", "START file=${fileName.take(120)} bytes=${prepared.bytes.size} clientUploadId=$clientUploadId")
        val deviceId = identity.first
        val licenseKey = identity.second
        val auth = AuthStore(context)
        // The refresh token, or an empty string if none exists. It is part of the credential
        // fingerprint, so a new session forces a new credential.
        val session = auth.refreshToken().orEmpty()
        // Keeps the ID to letters, digits, underscore and dash, at most 128 characters. For
        // example, " job#42 " becomes "job_42". A blank result gets a random UUID, which loses
        // idempotency for that attempt.
        val cleanClientId = clientUploadId.trim().replace(Regex("[^A-Za-z0-9_-]"), "_").take(128)
            .ifBlank { UUID.randomUUID().toString() }
        val credentialStartedAt = System.currentTimeMillis()
        val credential = ensureCredential(context, deviceId, licenseKey, accessToken, session)
            ?: run {
                log(context, "WARN", "FALLBACK reason=credential_unavailable file=${fileName.take(120)}")
                return@withContext null
            }

        log(context, "INFO", "CREDENTIAL_READY file=${fileName.take(120)} durationMs=${System.currentTimeMillis() - credentialStartedAt}")

        val createStartedAt = System.currentTimeMillis()
        // Network or I/O exceptions from requestJson land in the catch. HTTP error codes do not
        // throw and are handled below.
        val create = try {
            requestJson(
                method = "POST",
                path = "/api/cloud/uploads/create",
                body = JSONObject()
                    .put("clientUploadId", cleanClientId)
                    .put("credentialId", credential.id)
                    .put("title", cleanTitle(fileName))
                    .put("extension", "jpg")
                    .put("contentType", "image/jpeg")
                    .put("size", prepared.bytes.size)
                    .put("signature", prepared.signature.lowercase(Locale.US))
                    .put("width", prepared.width)
                    .put("height", prepared.height)
                    .put("tagId", tree.tagId.ifBlank { tree.id })
                    .put("currencyId", currencyId.ifBlank { auth.account()?.currencyID.orEmpty() })
                    .put("price", price)
                    .put("description", description.take(1000))
                    .put("originalAt", originalAt.ifBlank { Instant.now().toString() })
                    .put("locationJson", tree.locationJson.take(4000)),
                deviceId = credential.deviceId,
                licenseKey = credential.licenseKey
            )
        } catch (e: Exception) {
            log(context, "WARN", "FALLBACK reason=create_request_failed type=${e.javaClass.simpleName}")
            return@withContext null
        }
        log(context, if (create.code in 200..299) "INFO" else "WARN", "CREATE status=${create.code} state=${create.json.optString("status")} durationMs=${System.currentTimeMillis() - createStartedAt}")
        // A reused clientUploadId that the server ties to different content is a hard failure, not
        // a fallback, so the user must resolve it.
        if (create.code == 409 && create.json.optString("error") == "client_upload_id_conflict") {
            return@withContext FotoYuUploadService.UploadResult(
                ok = false,
                message = "ID tugas upload sudah digunakan untuk file berbeda. Periksa antrean sebelum mencoba lagi."
            )
        }
        // Any other non-2xx status, or a body without success=true, falls back to null.
        if (create.code !in 200..299 || !create.json.optBoolean("success", false)) return@withContext null
        // Rejects a blank jobId and the literal text "null" that optString can yield for a JSON
        // null.
        val jobId = create.json.optString("jobId").takeIf { it.isNotBlank() && it != "null" } ?: return@withContext null
        val statusCredentialId = create.json.optString("credentialId").takeIf { it.isNotBlank() && it != "null" }
            ?: credential.id
        // Server-supplied paths are accepted only when they are relative ("/..."). Otherwise a
        // default path is built with URL-encoded query values.
        val statusPath = create.json.optString("statusPath").takeIf { it.startsWith("/") }
            ?: "/api/cloud/uploads/status?jobId=${encodeQuery(jobId)}&credentialId=${encodeQuery(statusCredentialId)}"
        val completePath = create.json.optString("completePath").takeIf { it.startsWith("/") }
            ?: "/api/cloud/uploads/$jobId/complete"
        var state = create.json.optString("status", "CREATED").uppercase(Locale.US)
        // The job may already be finished, for example when the same clientUploadId was completed
        // earlier. No storage upload happened, so the timestamps are 0.
        if (state == "DONE") return@withContext successResult(prepared, 0L, 0L, create.json.optString("contentId").takeIf { it.isNotBlank() && it != "null" })
        if (state == "FAILED" || state == "EXPIRED" || state == "REQUIRES_REVIEW") {
            return@withContext failureForState(state, create.json.optString("error"))
        }

        val uploadUrl = create.json.optString("uploadUrl")
        var r2Started = 0L
        var r2Finished = 0L
        // A blank uploadUrl means the server needs no byte transfer, so storage timing stays 0 and
        // counts as zero attempts.
        if (uploadUrl.isNotBlank()) {
            onProgress(10, "Uploading ke Cloudflare R2")
            r2Started = System.currentTimeMillis()
            val putStatus = try {
                putR2(uploadUrl, prepared.bytes, onSpeed) { sent, total ->
                    val percent = (10 + (sent.toDouble() / total.coerceAtLeast(1) * 72.0)).toInt().coerceIn(10, 82)
                    onProgress(percent, "Uploading ke Cloudflare R2")
                }
            } catch (e: Exception) {
                log(context, "WARN", "FALLBACK reason=r2_put_exception type=${e.javaClass.simpleName}")
                return@withContext null
            }
            r2Finished = System.currentTimeMillis()
            // The PUT response body is ignored; only the HTTP status decides success.
            if (putStatus !in 200..299) {
                log(context, "WARN", "FALLBACK reason=r2_put_http status=$putStatus")
                return@withContext null
            }
            log(context, "INFO", "R2_PUT_OK status=$putStatus bytes=${prepared.bytes.size}")
        }

        // Set once either the complete call succeeds or a status read shows the job active or
        // done.
        var queueConfirmed = false
        // Without an upload the completion handshake only runs for jobs that are still staged.
        if (uploadUrl.isNotBlank() || state == "CREATED" || state == "STAGED") {
            // Up to three rounds. Each round tries the complete call first and then reads the
            // status as a cross-check, since a lost complete response may still have been applied.
            for (attempt in 0 until 3) {
                val complete = try {
                    requestJson(
                        method = "POST",
                        path = completePath,
                        body = JSONObject().put("credentialId", statusCredentialId),
                        deviceId = credential.deviceId,
                        licenseKey = credential.licenseKey
                    )
                } catch (_: Exception) {
                    null
                }
                if (complete != null && complete.code in 200..299) {
                    queueConfirmed = true
                    // Defaults to QUEUED when the complete response carries no status.
                    state = complete.json.optString("status", "QUEUED").uppercase(Locale.US)
                    log(context, "INFO", "QUEUE_ACCEPTED jobId=$jobId state=$state")
                    break
                }
                val status = runCatching {
                    requestJson("GET", statusPath, null, credential.deviceId, credential.licenseKey)
                }.getOrNull()
                if (status != null && status.code in 200..299) {
                    state = status.json.optString("status", state).uppercase(Locale.US)
                    if (state in ACTIVE_QUEUE_STATES || state == "DONE") {
                        queueConfirmed = true
                        break
                    }
                    // Terminal states stop the handshake. The polling loop below then reads the
                    // same state and returns failureForState.
                    if (state == "FAILED" || state == "EXPIRED" || state == "REQUIRES_REVIEW") break
                }
                // Backoff applies only while the job is still staged and another round remains:
                // 800 ms, then 1,600 ms.
                if (attempt < 2 && (state == "CREATED" || state == "STAGED")) {
                    kotlinx.coroutines.delay((attempt + 1) * 800L)
                }
            }
        }
        // The bytes may already be in storage, but the job never left CREATED/STAGED. The user is
        // told to retry the same item, not given a null fallback that could upload it twice.
        if (!queueConfirmed && (state == "CREATED" || state == "STAGED")) {
            return@withContext FotoYuUploadService.UploadResult(
                ok = false,
                message = "Foto sudah tersimpan sementara di Cloudflare, tetapi antrean belum mengonfirmasi penerimaan. Tunggu sebentar lalu coba ulang file yang sama."
            )
        }

        onProgress(84, "Menunggu antrean Cloudflare")
        val deadline = System.currentTimeMillis() + POLL_TIMEOUT_MS
        // The wait grows by one second after each poll: 2.5 s, 3.5 s and so on, capped at 8 s.
        var delayMs = 2_500L
        while (System.currentTimeMillis() < deadline) {
            val result = try {
                requestJson("GET", statusPath, null, credential.deviceId, credential.licenseKey)
            } catch (_: Exception) {
                kotlinx.coroutines.delay(delayMs)
                delayMs = minOf(delayMs + 1_000L, 8_000L)
                continue
            }
            // Authorization rejection stops polling at once. Other non-2xx codes keep polling.
            if (result.code == 401 || result.code == 403) {
                log(context, "ERROR", "STATUS_DENIED jobId=$jobId http=${result.code}")
                return@withContext FotoYuUploadService.UploadResult(
                    ok = false,
                    message = "Cloudflare menolak pemeriksaan status tugas (HTTP ${result.code}). Periksa lisensi dan login FotoYu."
                )
            }
            if (result.code in 200..299) {
                state = result.json.optString("status", state).uppercase(Locale.US)
                // Any state other than DONE or a terminal one, including unknown ones, just
                // updates progress and keeps polling.
                when (state) {
                    "DONE" -> {
                        onProgress(98, "Registrasi FotoYu selesai")
                        log(context, "INFO", "DONE jobId=$jobId")
                        return@withContext successResult(
                            prepared,
                            r2Started,
                            r2Finished,
                            result.json.optString("contentId").takeIf { it.isNotBlank() && it != "null" }
                        )
                    }
                    "FAILED", "EXPIRED", "REQUIRES_REVIEW" -> {
                        log(context, "ERROR", "TERMINAL jobId=$jobId state=$state")
                        return@withContext failureForState(state, result.json.optString("error"))
                    }
                    else -> onProgress(86, "Diproses antrean Cloudflare")
                }
            }
            kotlinx.coroutines.delay(delayMs)
            delayMs = minOf(delayMs + 1_000L, 8_000L)
        }

        // Reached only when the deadline passes without a DONE or terminal state. Storage metrics
        // are still reported so the caller can see the bytes were sent.
        FotoYuUploadService.UploadResult(
            ok = false,
            message = "Tugas masih berada di antrean Cloudflare. Status akhir belum terkonfirmasi; coba lagi pada item yang sama agar ID idempoten tetap digunakan.",
            storageBytes = prepared.bytes.size.toLong(),
            storageStartedAtMs = r2Started,
            storageFinishedAtMs = r2Finished,
            storageAttempts = if (r2Started > 0L) 1 else 0,
            linkAttempts = 1
        )
    }

    /**
     * The cached credential is reused only when it has an ID, it was stored within
     * CREDENTIAL_TTL_MS, and the fingerprint still matches. Returns null on any network exception,
     * non-2xx reply, missing success, a mode other than "license", or a blank ID. None of these
     * failures touch the cache.
     */
    private fun ensureCredential(
        context: Context,
        deviceId: String,
        licenseKey: String,
        accessToken: String,
        refreshToken: String
    ): Credential? = synchronized(credentialLock) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Hashes all four inputs together so that changing the device, the license, or either
        // token invalidates the cache. Only the hash is stored, never the tokens themselves.
        val fingerprint = sha256("$deviceId|$licenseKey|$accessToken|$refreshToken")
        val cachedId = prefs.getString("credential_id", null).orEmpty()
        val cachedFingerprint = prefs.getString("fingerprint", null).orEmpty()
        val createdAt = prefs.getLong("created_at", 0L)
        // A negative age, as when the clock moved backwards, falls outside 0..TTL and forces a new
        // request.
        if (cachedId.isNotBlank() && cachedFingerprint == fingerprint && System.currentTimeMillis() - createdAt in 0..CREDENTIAL_TTL_MS) {
            return Credential(cachedId, deviceId, licenseKey)
        }
        val response = try {
            requestJson(
                "POST",
                "/api/cloud/upload-credentials",
                JSONObject().put("accessToken", accessToken).put("refreshToken", refreshToken),
                deviceId,
                licenseKey
            )
        } catch (_: Exception) {
            return null
        }
        if (response.code !in 200..299 || !response.json.optBoolean("success", false)) return null
        if (response.json.optString("mode") != "license") return null
        val id = response.json.optString("credentialId").takeIf { it.isNotBlank() && it != "null" } ?: return null
        // apply() writes asynchronously. The in-memory prefs already hold the new values for the
        // next caller inside the lock.
        prefs.edit()
            .putString("credential_id", id)
            .putString("fingerprint", fingerprint)
            .putLong("created_at", System.currentTimeMillis())
            .apply()
        Credential(id, deviceId, licenseKey)
    }

    /**
     * Blocking call. It throws on transport failure, but returns any HTTP status together with the
     * parsed body. A missing or non-JSON body becomes an empty JSONObject, so callers' opt*
     * lookups fall back to their defaults.
     */
    private fun requestJson(
        method: String,
        path: String,
        body: JSONObject?,
        deviceId: String,
        licenseKey: String
    ): HttpJson {
        // Absolute URLs pass through unchanged. Relative paths are appended to API_BASE after
        // trailing slashes are stripped, so "/api/..." never ends up with a double slash.
        val url = if (path.startsWith("http://") || path.startsWith("https://")) path else API_BASE.trimEnd('/') + path
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
            .header("X-MimeVex-Device-ID", deviceId)
            .header("X-MimeVex-License-Key", licenseKey)
            .apply {
                if (body != null) {
                    header("Content-Type", "application/json; charset=utf-8")
                    method(method, body.toString().toRequestBody(jsonType))
                } else {
                    // GET requests carry no body; OkHttp rejects a body on GET.
                    method(method, null)
                }
            }
            .build()
        // The use block closes the response even if reading the body throws.
        return apiClient.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            HttpJson(response.code, runCatching { JSONObject(text) }.getOrDefault(JSONObject()))
        }
    }

    /**
     * Streams the bytes to a pre-signed URL with a plain PUT and no API headers. It reports
     * progress for every chunk, and returns only the HTTP status.
     */
    private fun putR2(
        signedUrl: String,
        bytes: ByteArray,
        onSpeed: (Double) -> Unit,
        onProgress: (Long, Long) -> Unit
    ): Int {
        val mediaType = "image/jpeg".toMediaType()
        val body = object : RequestBody() {
            override fun contentType() = mediaType
            override fun contentLength() = bytes.size.toLong()
            override fun writeTo(sink: BufferedSink) {
                val total = bytes.size.toLong()
                var offset = 0
                var lastAt = System.currentTimeMillis()
                var lastBytes = 0L
                while (offset < bytes.size) {
                    // Writes in 64 KiB chunks, so progress updates arrive at most every 65,536
                    // bytes.
                    val count = minOf(64 * 1024, bytes.size - offset)
                    sink.write(bytes, offset, count)
                    offset += count
                    val sent = offset.toLong()
                    onProgress(sent, total)
                    val now = System.currentTimeMillis()
                    // Speed is reported at most every 250 ms and once at the end, in bytes per
                    // second. For example, 524,288 bytes in 250 ms gives 2,097,152 B/s.
                    if (now - lastAt >= 250L || sent == total) {
                        val speed = (sent - lastBytes) * 1000.0 / (now - lastAt).coerceAtLeast(1)
                        onSpeed(speed)
                        lastAt = now
                        lastBytes = sent
                    }
                }
            }
        }
        val request = Request.Builder()
            .url(signedUrl)
            .put(body)
            .header("Content-Type", "image/jpeg")
            .build()
        // The body is closed without being read. Only the status code is returned.
        return storageClient.newCall(request).execute().use { it.body?.close(); it.code }
    }

    /**
     * Timestamps of 0 mean no storage PUT happened, so storageAttempts is 0. The register fields
     * are fixed values because the queue, not this client, did the registration.
     */
    private fun successResult(
        prepared: FotoYuUploadService.PreparedMedia,
        started: Long,
        finished: Long,
        contentId: String?
    ) = FotoYuUploadService.UploadResult(
        ok = true,
        message = "Berhasil di-upload ke FotoYu melalui antrean Cloudflare",
        storageBytes = prepared.bytes.size.toLong(),
        storageStartedAtMs = started,
        storageFinishedAtMs = finished,
        storageAttempts = if (started > 0L) 1 else 0,
        linkAttempts = 1,
        registerHttpCode = 200,
        registerResponseValid = true,
        registerContentIdentityFound = !contentId.isNullOrBlank()
    )

    /**
     * Each terminal state gets its own user message. FAILED and any other state get the generic
     * message, with the server error appended unless it is blank or the literal "null".
     */
    private fun failureForState(state: String, error: String): FotoYuUploadService.UploadResult {
        if (state == "REQUIRES_REVIEW") {
            return FotoYuUploadService.UploadResult(
                ok = false,
                message = "Hasil registrasi FotoYu belum dapat dipastikan. Periksa FotoYu sebelum mencoba ulang manual."
            )
        }
        if (state == "EXPIRED") {
            return FotoYuUploadService.UploadResult(
                ok = false,
                message = "Tugas upload Cloudflare kedaluwarsa. Coba unggah ulang item ini."
            )
        }
        return FotoYuUploadService.UploadResult(
            ok = false,
            message = "Antrean Cloudflare gagal" + if (error.isBlank() || error == "null") "." else ": $error"
        )
    }

    /**
     * Strips directory parts and control characters, drops the last extension, and forces ".jpg".
     * For example, "dir/IMG_01.png" becomes "IMG_01.jpg". A blank result becomes "photo.jpg". The
     * result is kept to 255 characters.
     */
    private fun cleanTitle(value: String): String {
        val cleaned = value.trim().substringAfterLast('/').substringAfterLast('\\')
            .replace(Regex("[\\x00-\\x1F]"), "_")
            .ifBlank { "photo" }
        val name = cleaned.substringBeforeLast('.', cleaned).trim().ifBlank { "photo" }
        val file = if (name.lowercase(Locale.US).endsWith(".jpg")) name else "$name.jpg"
        // Cutting to 251 characters leaves room for ".jpg". When the cut text has no dot,
        // substringBeforeLast returns it whole, giving exactly 255.
        return if (file.length <= 255) file else file.take(251).substringBeforeLast('.') + ".jpg"
    }

    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Lowercase hex with two characters per byte, so 64 characters in all.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun encodeQuery(value: String): String {
        // Form-encodes the value, so spaces become "+" and reserved characters become percent
        // escapes.
        return URLEncoder.encode(value, Charsets.UTF_8.name())
    }

    private data class Credential(val id: String, val deviceId: String, val licenseKey: String)
    private data class HttpJson(val code: Int, val json: JSONObject)
}
