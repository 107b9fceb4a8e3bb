/*
 * Keeps per-owner Runner portal settings in private SharedPreferences, with each event's publish
 * token encrypted by an AES-GCM key held in the Android Keystore, and sends HTTP requests to the
 * portal. Preference keys are prefixed with part of a hash of the owner key, so each owner's
 * settings are stored apart. saveConfiguration and updateSelectedEvent write what currentConfig
 * and configForEvent read back; tokens go through encryptToken before storage and decryptToken on
 * load. The suspend entry points run their work on Dispatchers.IO. requestWithDnsFallback retries
 * a GET on a second host, and resolveSource picks the preview URL, original URL and reference used
 * for a record.
 */
package com.mimevex.android.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Publishes bib records to the MimeVex Runner portal.
 *
 * Access tokens are encrypted with an Android Keystore key.
 */
object RunnerPortalSyncService {
    private const val PREFS = "mimevex_runner_portal"
    /**
     * getKey looks the key up by this alias, so changing it makes a new key be generated and every
     * stored token then decrypts to an empty string.
     */
    private const val KEY_ALIAS = "com.mimevex.android.runner.publisher.v1"
    const val DEFAULT_ENDPOINT = "https://portal.example"
    private const val WORKERS_DEV_FALLBACK_ENDPOINT = "https://fallback.example"
    private const val CONNECT_TIMEOUT = 12_000
    private const val READ_TIMEOUT = 20_000

    /**
     * Reads the owner's last selected event; the token is only looked up when a slug is stored, so
     * a missing slug, missing token or failed decryption all give an empty publishToken.
     */
    fun currentConfig(context: Context, ownerKey: String): RunnerPortalConfig {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val slug = prefs.getString(key(ownerKey, "event_slug"), "").orEmpty()
        return RunnerPortalConfig(
            endpoint = prefs.getString(key(ownerKey, "endpoint"), DEFAULT_ENDPOINT).orEmpty().ifBlank { DEFAULT_ENDPOINT },
            eventSlug = slug,
            eventName = prefs.getString(key(ownerKey, "event_name"), "").orEmpty(),
            publishToken = decryptToken(if (slug.isNotBlank()) prefs.getString(tokenKey(ownerKey, slug), "").orEmpty() else "")
        )
    }

    /**
     * A null or whitespace-only endpoint becomes DEFAULT_ENDPOINT after trimming, e.g. "  "
     * resolves to DEFAULT_ENDPOINT.
     */
    suspend fun loadEvents(endpointInput: String?, sessionCookie: String? = null): Result<List<RunnerPortalEvent>> =
        withContext(Dispatchers.IO) { fetchEvents(endpointInput?.trim().orEmpty().ifBlank { DEFAULT_ENDPOINT }, sessionCookie) }

    suspend fun loadRankingEvents(endpointInput: String?, sessionCookie: String? = null): Result<List<RunnerPortalEvent>> =
        withContext(Dispatchers.IO) { loadRankingEventsSync(endpointInput?.trim().orEmpty().ifBlank { DEFAULT_ENDPOINT }, sessionCookie) }

    suspend fun loadPhotographerRanking(
        endpointInput: String?,
        sessionCookie: String?,
        fotoYuTreeId: String?,
        fotoYuTreeName: String?,
        runnerEventSlug: String? = null
    ): Result<RunnerPhotographerRanking> =
        withContext(Dispatchers.IO) {
            fetchPhotographerRanking(
                endpointInput?.trim().orEmpty().ifBlank { DEFAULT_ENDPOINT }, sessionCookie,
                fotoYuTreeId.orEmpty(), fotoYuTreeName.orEmpty(), runnerEventSlug
            )
        }

    /**
     * Every require below throws inside runCatching, so any failure comes back as Result.failure
     * before anything is written to preferences.
     */
    fun saveConfiguration(
        context: Context,
        ownerKey: String,
        endpointInput: String,
        slugInput: String,
        tokenInput: String,
        event: RunnerPortalEvent?
    ): Result<RunnerPortalConfig> = runCatching {
        val endpoint = validateEndpoint(endpointInput)
        val slug = slugInput.trim().lowercase(Locale.ROOT)
        // The input is trimmed and lowercased before comparison, so " Race-10K " matches an event
        // whose slug is "race-10k"; the comparison only holds for a non-null event, which lets
        // event.name be used directly below.
        require(validSlug(slug) && event?.slug == slug) { "Pilih event published dari Dashboard Fotografer terlebih dahulu." }
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val storedTokenKey = tokenKey(ownerKey, slug)
        val cleanToken = tokenInput.trim()
        val existingToken = decryptToken(prefs.getString(storedTokenKey, "").orEmpty())
        // A blank token input keeps the token already saved for this owner and slug.
        val effectiveToken = cleanToken.ifBlank { existingToken }
        // The length rule also applies to a kept token, so an old short token cannot be saved
        // again.
        require(effectiveToken.length >= 24) { "Token publikasi event wajib diisi (minimal 24 karakter)." }
        // When no new token is entered, the stored ciphertext is written back unchanged rather
        // than encrypted again.
        val encrypted = when {
            cleanToken.isNotBlank() -> encryptToken(cleanToken)
            else -> prefs.getString(storedTokenKey, "").orEmpty()
        }
        // encryptToken returns an empty string on any Keystore or cipher failure, which this check
        // turns into an error.
        require(encrypted.isNotBlank()) { "Token tidak berhasil diamankan di Android Keystore." }
        // The name is stored both as the selected event's name and under a per-slug key, so
        // configForEvent can find the name of an event that is no longer selected; apply() commits
        // asynchronously.
        prefs.edit()
            .putString(key(ownerKey, "endpoint"), endpoint)
            .putString(key(ownerKey, "event_slug"), slug)
            .putString(key(ownerKey, "event_name"), event.name)
            .putString(key(ownerKey, "event_name:$slug"), event.name)
            .putString(storedTokenKey, encrypted).apply()
        RunnerPortalConfig(endpoint, slug, event.name, effectiveToken)
    }

    /**
     * Builds a config for any slug, not only the selected one; the endpoint is shared by all of an
     * owner's events.
     */
    internal fun configForEvent(context: Context, ownerKey: String, slug: String): RunnerPortalConfig {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val normalizedSlug = slug.trim().lowercase(Locale.ROOT)
        return RunnerPortalConfig(
            endpoint = prefs.getString(key(ownerKey, "endpoint"), DEFAULT_ENDPOINT).orEmpty().ifBlank { DEFAULT_ENDPOINT },
            eventSlug = normalizedSlug,
            eventName = prefs.getString(key(ownerKey, "event_name:$normalizedSlug"), "").orEmpty(),
            publishToken = decryptToken(prefs.getString(tokenKey(ownerKey, slug), "").orEmpty())
        )
    }

    fun updateSelectedEvent(context: Context, ownerKey: String, endpointInput: String, event: RunnerPortalEvent?) {
        // An invalid endpoint is replaced by DEFAULT_ENDPOINT instead of failing.
        val endpoint = runCatching { validateEndpoint(endpointInput) }.getOrDefault(DEFAULT_ENDPOINT)
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(key(ownerKey, "endpoint"), endpoint)
            .putString(key(ownerKey, "event_slug"), event?.slug.orEmpty())
            .putString(key(ownerKey, "event_name"), event?.name.orEmpty())
            .apply { event?.let { putString(key(ownerKey, "event_name:${it.slug}"), it.name) } }
            .apply()
    }

    suspend fun publishRecord(context: Context, record: BibRecord): RunnerSyncOutcome =
        withContext(Dispatchers.IO) { publishRecordBody(context, record) }

    /**
     * Returns preview URL, original URL and reference, in that order.
     */
    internal fun resolveSource(context: Context, record: BibRecord, provider: String): Triple<String, String, String> {
        if (provider == "google_drive" || provider == "gdrive") {
            // The "gdrive:" prefix is stripped for validation and encoding, then added back to the
            // returned reference.
            val fileID = record.sourceRef.removePrefix("gdrive:").trim()
            require(Regex("").matches(fileID)) { "ID file Google Drive tidak valid." }
            val encoded = URLEncoder.encode(fileID, Charsets.UTF_8.name())
            return Triple(
                "https://drive.google.com/thumbnail?id=$encoded",
                "https://drive.google.com/uc?export=download&id=$encoded",
                "gdrive:$fileID"
            )
        }

        // A blank sourceRef falls back to the record id.
        val stableCandidate = record.sourceRef.trim().ifBlank { record.id }
        var previewUrl = record.previewUrl
        var originalUrl = record.originalUrl
        var resolvedRef = stableCandidate.removePrefix("")
        val urlsAreStable = isStableSourceUrl(previewUrl, "") && isStableSourceUrl(originalUrl, "")
        // Both record URLs must pass isStableSourceUrl to be kept as they are; otherwise media is
        // looked up with the owner's auth token, and without a token the record's URLs are
        // returned unchanged.
        if (!urlsAreStable) {
            val authToken = AuthStore(context).tokenForOwner(record.ownerKey).orEmpty()
            if (authToken.isNotBlank()) {
                FotoYuApi.findCreationMedia(
                    apiBaseUrl = ApiConfigStore(context).baseUrl(),
                    treeAuthToken = authToken,
                    fileName = record.fileName,
                    treeId = record.treeId,
                    candidateStableRefs = listOf(stableCandidate, stableCandidate.removePrefix(""))
                )?.let { media ->
                    previewUrl = media.previewUrl
                    originalUrl = media.originalUrl
                    // A blank stableRef from the lookup keeps the reference chosen before it.
                    if (media.stableRef.isNotBlank()) resolvedRef = media.stableRef
                }
            }
        }
        return Triple(previewUrl, originalUrl, resolvedRef)
    }

    // Accepts only plain HTTPS URLs on trusted hosts without signed or expiring query parameters.
    internal fun isStableSourceUrl(raw: String, provider: String): Boolean = runCatching {
        // A string that cannot be parsed makes runCatching return false.
        val uri = URI(raw.trim())
        val host = uri.host.orEmpty().lowercase(Locale.ROOT)
        val trustedHost = when (provider) {
            "google_drive", "gdrive" -> host == "drive.google.com" || host.endsWith(".googleusercontent.com")
            else -> host == "" || host.endsWith("") || host == "googleusercontent.com" || host.endsWith(".googleusercontent.com")
        }
        val forbiddenParameters = setOf(
            "signature", "expires", "awsaccesskeyid", "x-amz-signature", "x-amz-credential", "x-amz-expires",
            "x-goog-signature", "x-goog-credential", "x-goog-expires", "upload_key", "uploadkey"
        )
        val hasForbiddenParameter = uri.rawQuery.orEmpty().split(*charArrayOf()).any {
            // Only the parameter name before '=' is compared, lowercased, so "X-Amz-Signature=abc"
            // is rejected.
            it.substringBefore('=').lowercase(Locale.ROOT) in forbiddenParameters
        }
        uri.scheme == "https" &&
            trustedHost &&
            uri.userInfo == null &&
            uri.port == -1 &&
            !uri.path.contains("/gs/v3/creations/link") &&
            !uri.path.contains("/upload-url") &&
            !hasForbiddenParameter
    }.getOrDefault(false)

    internal fun validateEndpoint(value: String): String {
        val clean = value.trim().trimEnd(*charArrayOf())
        val uri = URI(clean)
        require(uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank() && (uri.path.isNullOrBlank() || uri.path == "/")) {
            "URL Runner harus berupa alamat HTTPS, misalnya https://portal.example."
        }
        return clean
    }

    internal fun validSlug(value: String) = Regex("").matches(value)

    // Tries the configured endpoint first, then the fallback host.
    internal fun requestWithDnsFallback(
        endpoint: String,
        path: String,
        sessionCookie: String?
    ): Pair<Int, String> {
        // distinct() prevents a second attempt when the configured endpoint already equals the
        // fallback host.
        val candidates = listOf(endpoint, WORKERS_DEV_FALLBACK_ENDPOINT).distinct()
        var lastFailure: IOException? = null
        for (candidate in candidates) {
            try {
                return request("$candidate$path", "GET", null, null, sessionCookie)
            } catch (error: IOException) {
                // An interrupted thread rethrows at once instead of trying the next host.
                if (Thread.currentThread().isInterrupted) throw error
                lastFailure = error
            }
        }
        // Only IOExceptions are retried; the message carries up to 180 characters of the last
        // failure's message.
        throw IllegalStateException(
            "MimeVex Runner tidak merespons melalui workers.dev maupun domain utama${lastFailure?.message?.take(180)?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ". Periksa DNS dan koneksi internet."}",
            lastFailure
        )
    }

    /**
     * Returns the status code and body text without throwing on error codes; IOExceptions from
     * execute reach the caller.
     */
    internal fun request(url: String, method: String, bearer: String?, body: String?, sessionCookie: String? = null): Pair<Int, String> {
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
            .apply {
                if (!bearer.isNullOrBlank()) header("Authorization", "Bearer $bearer")
                if (!sessionCookie.isNullOrBlank()) header("Cookie", sessionCookie)
            }
            .apply {
                val normalizedMethod = method.trim().uppercase(Locale.ROOT)
                // POST and PUT send an empty body when none is given, and GET ignores the body.
                val requestBody = body?.toRequestBody("application/json; charset=utf-8".toMediaType())
                when (normalizedMethod) {
                    "GET" -> get()
                    "POST" -> post(requestBody ?: ByteArray(0).toRequestBody())
                    "PUT" -> put(requestBody ?: ByteArray(0).toRequestBody())
                    "DELETE" -> body?.let { delete(it.toRequestBody("application/json; charset=utf-8".toMediaType())) } ?: delete()
                    else -> method(normalizedMethod, requestBody)
                }
            }
            .build()

        // use() closes the response after the body has been read into a string.
        MimeVexHttpClient.fallbackClient.newCall(request).execute().use { response ->
            return response.code to (response.body?.string().orEmpty())
        }
    }

    /**
     * Reuses the key under KEY_ALIAS if present; otherwise generates an AES key limited to GCM
     * without padding, and randomized encryption means the cipher picks the IV itself on
     * encryption.
     */
    private fun getKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    private fun encryptToken(token: String): String = runCatching {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, getKey())
        val encrypted = cipher.doFinal(token.toByteArray(StandardCharsets.UTF_8))
        // Stored layout is IV followed by ciphertext with its tag, Base64 without line breaks;
        // decryptToken reads the first 12 bytes back as the IV.
        Base64.encodeToString(cipher.iv + encrypted, Base64.NO_WRAP)
    }.getOrDefault("")

    private fun decryptToken(encoded: String): String = runCatching {
        if (encoded.isBlank()) return ""
        val payload = Base64.decode(encoded, Base64.NO_WRAP)
        // The payload must be longer than the 12-byte IV, and the tag is checked as 128 bits.
        require(payload.size > 12)
        val iv = payload.copyOfRange(0, 12)
        val encrypted = payload.copyOfRange(12, payload.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, getKey(), GCMParameterSpec(128, iv))
        // Bad Base64, a missing or replaced key, or a tag mismatch all yield an empty string.
        String(cipher.doFinal(encrypted), StandardCharsets.UTF_8)
    }.getOrDefault("")

    private fun key(owner: String, field: String) = "${ownerSuffix(owner)}:$field"
    private fun tokenKey(owner: String, eventSlug: String) = key(owner, "token:${eventSlug.trim().lowercase(Locale.ROOT)}")
    /**
     * A blank owner is hashed as "default", so blank and whitespace-only owners share one set of
     * keys; only the first 20 characters of the hash string are kept.
     */
    private fun ownerSuffix(owner: String) = sha256(owner.trim().lowercase(Locale.ROOT).ifBlank { "default" }).take(20)
    internal fun sha256(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "".format(it) }
    /**
     * Returns the value of the first key that is non-blank and not the literal "null", e.g. keys
     * ("name", "title") with name "null" and title "Run" give "Run"; no match gives "".
     */
    internal fun firstString(item: JSONObject, vararg keys: String): String = keys.firstNotNullOfOrNull { key -> item.optString(key).takeIf { it.isNotBlank() && it != "null" } }.orEmpty()
    /**
     * Replaces each match with a space, trims, and keeps at most 500 characters.
     */
    internal fun shorten(text: String): String = text.replace(Regex(""), " ").trim().take(500)
}
