/*
 * Keeps a device's licence state in step with a remote licence server over JSON HTTP, and caches
 * the result in private shared preferences. Each public call that talks to the server goes through
 * request, which builds its URL from baseUrl and returns a status code with a parsed JSON body.
 * Server verdicts are written through saveActive or saveCloudInactive. The cached "cloud_active",
 * "key" and "expiry_at" values are then read by imageProcessingCredentials, sendPresence and the
 * upload cache without any network call. Every request identifies the device by androidDeviceId,
 * which is created once and reused from its own preferences file.
 */
package com.mimevex.android.data

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * Holds no state in memory; all licence state lives in preferences, and the HTTP calls block the
 * calling thread until they finish or a timeout expires.
 */
object CloudLicenseService {
    private const val PREFS = "mimevex_license"
    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val READ_TIMEOUT_MS = 5_000
    /**
     * Age window for reusing a server check: a check made 30_000 ms ago is reused, one made 61_000
     * ms ago triggers a fresh sync.
     */
    private const val UPLOAD_SYNC_CACHE_MS = 60_000L

    /**
     * Fallback used by baseUrl when no non-blank override is stored.
     */
    val API_BASE_URL = "https://license-api.example"

    /** The licence server: setting prefs mimevex_license_api / base_url, else API_BASE_URL. */
    fun baseUrl(context: Context): String =
        context.applicationContext.getSharedPreferences("mimevex_license_api", Context.MODE_PRIVATE)
            .getString("base_url", null)?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: API_BASE_URL

    /**
     * A cache hit in syncForUpload reports success = true with reachable = false, so reachable
     * only means the server answered during this call; on failures active repeats the cached
     * value.
     */
    data class Result(
        val success: Boolean,
        val reachable: Boolean,
        val active: Boolean = false,
        val message: String = "",
        val expiresAt: String? = null,
    )

    /**
     * hasRecord is true whenever the response carries a license object, even when that licence is
     * not active.
     */
    private data class StatusResult(
        val success: Boolean,
        val active: Boolean,
        val hasRecord: Boolean,
        val licenseKey: String = "",
        val status: String = "",
        val expiresAt: String? = null,
        val maxDevices: Int = 1,
        val message: String = "",
    )

    /**
     * json is an empty object when the body is missing or is not valid JSON, so callers always
     * read through opt* defaults.
     */
    private data class HttpResult(
        val code: Int,
        val json: JSONObject,
    )

    /**
     * Reads only the cache: yields (device ID, key) when the licence was last seen active and a
     * key is stored, otherwise null.
     */
    fun imageProcessingCredentials(context: Context): Pair<String, String>? {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean("cloud_active", false)) return null
        val licenseKey = prefs.getString("key", "").orEmpty().trim()
        if (licenseKey.isBlank()) return null
        return androidDeviceId(appContext) to licenseKey
    }

    fun syncForUpload(context: Context): Result {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val checkedAt = prefs.getLong("cloud_checked_at", 0L)
        val ageMs = now - checkedAt
        val cachedActive = prefs.getBoolean("cloud_active", false)
        val expiryAt = prefs.getLong("expiry_at", 0L)
        // An expiry_at of 0 means no known expiry, so such a licence is never treated as locally
        // expired.
        val cachedLocallyExpired = cachedActive && expiryAt > 0L && now >= expiryAt
        // A recent server check is reused unless the cached license has already run out locally.
        if (checkedAt > 0L && ageMs in 0..UPLOAD_SYNC_CACHE_MS && !cachedLocallyExpired) {
            return Result(
                success = true,
                reachable = false,
                active = cachedActive,
                message = "Menggunakan status lisensi Cloudflare yang baru diverifikasi (${ageMs / 1000} dtk lalu).",
            )
        }
        return sync(appContext)
    }

    /**
     * Decides in order: server unreachable, active licence, inactive server record, stored key
     * still to be registered, and no licence at all.
     */
    fun sync(context: Context): Result {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val deviceId = androidDeviceId(appContext)

        val status = getStatus(appContext, deviceId)
        // A failed status check leaves the preferences untouched and reports the cached active
        // flag.
        if (!status.success) {
            return Result(
                success = false,
                reachable = false,
                active = prefs.getBoolean("cloud_active", false),
                message = status.message,
            )
        }

        if (status.active) {
            // The server's key is preferred; the stored key is kept when the server omits it.
            val licenseKey = status.licenseKey.ifBlank { prefs.getString("key", "").orEmpty() }
            saveActive(prefs, licenseKey, status.expiresAt, status.maxDevices)
            return Result(true, true, true, "Lisensi aktif terverifikasi oleh Cloudflare.", status.expiresAt)
        }

        if (status.hasRecord) {
            saveCloudInactive(prefs)
            // Uppercasing with Locale.US keeps the comparison independent of the device language.
            val message = when (status.status.uppercase(Locale.US)) {
                "REVOKED" -> "Lisensi dicabut permanen oleh administrator MimeVex. Semua fitur berlisensi dihentikan."
                "DISABLED" -> "Lisensi dinonaktifkan pada server Cloudflare."
                "INVALID" -> "Lisensi tidak valid menurut Cloudflare."
                "EXPIRED" -> "Lisensi sudah kedaluwarsa menurut Cloudflare."
                else -> status.message.ifBlank { "Belum ada lisensi aktif pada Cloudflare." }
            }
            return Result(true, true, false, message, status.expiresAt)
        }

        // The server knows no licence for this device but a key is stored locally, so that key is
        // activated on the server; only a success replaces the message.
        val legacyKey = prefs.getString("key", "").orEmpty().trim()
        if (legacyKey.isNotBlank()) {
            val activated = activateInternal(appContext, prefs, deviceId, legacyKey)
            return activated.copy(
                message = if (activated.success) "Lisensi lama berhasil disinkronkan ke Cloudflare." else activated.message,
            )
        }

        // No server record and no stored key: the device is marked inactive.
        saveCloudInactive(prefs)
        return Result(true, true, false, "Belum ada lisensi aktif untuk Device ID ini.")
    }

    /**
     * The key is trimmed and uppercased before sending; a blank key is rejected without any
     * network call.
     */
    fun activate(context: Context, licenseKey: String): Result {
        val appContext = context.applicationContext
        val key = licenseKey.trim().uppercase(Locale.US)
        if (key.isBlank()) {
            return Result(false, true, false, "Masukkan kode lisensi terlebih dahulu.")
        }
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return activateInternal(appContext, prefs, androidDeviceId(appContext), key)
    }

    fun sendPresence(context: Context, activity: String): Boolean {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean("cloud_active", false)) return false
        val licenseKey = prefs.getString("key", "").orEmpty().trim()
        if (licenseKey.isBlank()) return false
        val normalizedActivity = activity.trim().uppercase(Locale.US)
        // Only these three activity values are sent; anything else returns false without a
        // request.
        if (normalizedActivity !in setOf("APP_OPEN", "UPLOAD", "APP_CLOSE")) return false

        // Any exception, including network failure, is reported as false rather than thrown.
        return try {
            val payload = JSONObject()
                .put("deviceId", androidDeviceId(appContext))
                .put("licenseKey", licenseKey)
                .put("activity", normalizedActivity)
            val result = request(appContext, "POST", "/api/license/heartbeat", payload)
            result.code in 200..299 && result.json.optBoolean("success", false)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Preferences change only when the server confirms the deactivation; a rejection or an
     * exception leaves the cache as it was.
     */
    fun deactivate(context: Context): Result {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return try {
            val payload = JSONObject().put("deviceId", androidDeviceId(appContext))
            val result = request(appContext, "POST", "/api/license/deactivate", payload)
            if (result.code in 200..299 && result.json.optBoolean("success", false)) {
                // Unlike saveCloudInactive, this also drops the key and max_devices, so a later
                // sync has no stored key to register again.
                prefs.edit()
                    .putBoolean("active", false)
                    .putBoolean("cloud_active", false)
                    .putLong("cloud_checked_at", System.currentTimeMillis())
                    .remove("key")
                    .remove("activated_at")
                    .remove("expiry_at")
                    .remove("max_devices")
                    .apply()
                Result(true, true, false, "Lisensi berhasil dinonaktifkan di Cloudflare.")
            } else {
                Result(false, true, prefs.getBoolean("cloud_active", false), responseMessage(result.json, result.code, "Gagal menonaktifkan lisensi di Cloudflare."))
            }
        } catch (_: Exception) {
            Result(false, false, prefs.getBoolean("cloud_active", false), "Tidak dapat menghubungi Cloudflare. Periksa koneksi internet lalu coba lagi.")
        }
    }

    /**
     * Shared by activate and by the stored-key path in sync; the caller supplies the already
     * chosen device ID and key.
     */
    private fun activateInternal(
        context: Context,
        prefs: android.content.SharedPreferences,
        deviceId: String,
        key: String,
    ): Result {
        return try {
            val payload = JSONObject().put("deviceId", deviceId).put("licenseKey", key)
            val result = request(context, "POST", "/api/license/activate", payload)
            // Activation counts only when all three hold: a 2xx code, success = true and active =
            // true.
            if (result.code !in 200..299 || !result.json.optBoolean("success", false) || !result.json.optBoolean("active", false)) {
                val message = responseMessage(result.json, result.code, "Aktivasi lisensi gagal.")
                // Only a client-error rejection clears the cached activation; server errors keep it.
                if (result.code in 400..499) {
                    saveCloudInactive(prefs)
                }
                return Result(false, true, prefs.getBoolean("cloud_active", false), message)
            }
            val license = result.json.optJSONObject("license")
            // A missing expiry gives an empty string and a JSON null gives the text "null"; both
            // become no expiry.
            val expiry = license?.optString("expiresAt")?.takeIf { it.isNotBlank() && it != "null" }
            // A missing or non-positive device limit is stored as 1.
            val maxDevices = license?.optInt("maxDevices", 1)?.coerceAtLeast(1) ?: 1
            saveActive(prefs, key, expiry, maxDevices)
            Result(true, true, true, "Lisensi berhasil diaktifkan pada Cloudflare.", expiry)
        } catch (_: Exception) {
            Result(false, false, prefs.getBoolean("cloud_active", false), "Tidak dapat menghubungi Cloudflare. Periksa koneksi internet lalu coba lagi.")
        }
    }

    /**
     * Never throws: network or parse failures come back as an unsuccessful StatusResult.
     */
    private fun getStatus(context: Context, deviceId: String): StatusResult {
        return try {
            // The device ID travels in the query string, so it is URL-encoded first.
            val encodedDeviceId = URLEncoder.encode(deviceId, StandardCharsets.UTF_8.name())
            val result = request(context, "GET", "/api/license/status?deviceId=$encodedDeviceId", null)
            val json = result.json
            if (result.code !in 200..299 || !json.optBoolean("success", false)) {
                return StatusResult(
                    success = false,
                    active = false,
                    hasRecord = false,
                    message = responseMessage(json, result.code, "Pemeriksaan lisensi Cloudflare gagal."),
                )
            }
            val license = json.optJSONObject("license")
            StatusResult(
                success = true,
                active = json.optBoolean("active", false),
                hasRecord = license != null,
                licenseKey = license?.optString("licenseKey").orEmpty(),
                status = license?.optString("status").orEmpty(),
                expiresAt = license?.optString("expiresAt")?.takeIf { it.isNotBlank() && it != "null" },
                maxDevices = license?.optInt("maxDevices", 1)?.coerceAtLeast(1) ?: 1,
                message = json.optString("message"),
            )
        } catch (_: Exception) {
            StatusResult(false, false, false, message = "Tidak dapat menghubungi Cloudflare untuk memeriksa lisensi.")
        }
    }

    /**
     * Connection and I/O errors propagate to the caller; each public caller wraps this in
     * try/catch.
     */
    private fun request(context: Context, method: String, path: String, body: JSONObject?): HttpResult {
        val connection = URL("${baseUrl(context)}$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-cache")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            if (body != null) {
                // The body has to be written before responseCode is read, because reading the code
                // sends the request.
                connection.outputStream.use { it.write(body.toString().toByteArray(StandardCharsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Non-2xx responses are read from errorStream, which can be null; that case becomes an
            // empty body.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val rawResponse = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An unparseable body becomes an empty object, so the callers fall back to their
            // default messages.
            return HttpResult(code, runCatching { JSONObject(rawResponse) }.getOrElse { JSONObject() })
        } finally {
            // Disconnecting in finally releases the connection on both the success and the failure
            // path.
            connection.disconnect()
        }
    }

    /**
     * Precedence: a non-blank server message, then a known error code, then the fallback. For
     * example, with no message or known error and code 503 the result is the fallback followed by
     * " (HTTP 503)".
     */
    private fun responseMessage(json: JSONObject, code: Int, fallback: String): String {
        json.optString("message").takeIf { it.isNotBlank() && it != "null" }?.let { return it }
        val error = json.optString("error")
        return when (error) {
            "device_id_mismatch" -> "Kode lisensi tidak cocok dengan Device ID perangkat ini."
            "invalid_license_length", "invalid_license_format", "invalid_license_encoding" -> "Format kode lisensi tidak valid."
            "license_expired" -> "Kode lisensi sudah kedaluwarsa."
            "license_secret_not_configured" -> "Konfigurasi lisensi di server belum lengkap."
            "license_signature_invalid" -> "Kode lisensi tidak cocok dengan generator yang terdaftar di Cloudflare."
            else -> if (code == 0) fallback else "$fallback (HTTP $code)"
        }
    }

    /**
     * Writes the full active state in one edit; activated_at and cloud_checked_at both take the
     * current time.
     */
    private fun saveActive(
        prefs: android.content.SharedPreferences,
        key: String,
        expiresAt: String?,
        maxDevices: Int,
    ) {
        // expiresAt is parsed as an ISO-8601 instant; an absent or unparseable value is stored as
        // 0, which syncForUpload reads as no expiry.
        val expiryEpoch = expiresAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0L
        prefs.edit()
            .putBoolean("active", true)
            .putBoolean("cloud_active", true)
            .putLong("cloud_checked_at", System.currentTimeMillis())
            .putString("key", key)
            .putLong("activated_at", System.currentTimeMillis())
            .putLong("expiry_at", expiryEpoch)
            .putInt("max_devices", maxDevices)
            .apply()
    }

    /**
     * The key and max_devices are kept, so a later sync with no server record can try the stored
     * key again.
     */
    private fun saveCloudInactive(prefs: android.content.SharedPreferences) {
        prefs.edit()
            .putBoolean("active", false)
            .putBoolean("cloud_active", false)
            .putLong("cloud_checked_at", System.currentTimeMillis())
            .remove("activated_at")
            .remove("expiry_at")
            .apply()
    }

    // The device ID is derived once (from ANDROID_ID, or a random UUID if that is empty) and then persisted.
    fun androidDeviceId(context: Context): String {
        // Kept in a separate preferences file, so clearing the licence preferences never changes
        // the device ID.
        val prefs = context.getSharedPreferences("mimevex_device", Context.MODE_PRIVATE)
        prefs.getString("device_id", null)?.takeIf { it.isNotBlank() }?.let { return it }
        // ANDROID_ID is uppercased and cut to its last 16 characters; if it is blank, 16 hex
        // characters from a random UUID are used instead.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            .orEmpty()
            .uppercase(Locale.US)
            .takeLast(16)
            .ifBlank {
                UUID.randomUUID().toString().replace("-", "").uppercase(Locale.US).takeLast(16)
            }
        // The stored value is the fixed prefix plus those 16 characters, and it is reused by every
        // later call.
        val deviceId = "FF-ANDROID-$androidId"
        prefs.edit().putString("device_id", deviceId).apply()
        return deviceId
    }
}
