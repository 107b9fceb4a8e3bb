/*
 * Checks for app updates and hands a downloaded APK to the system installer. `check` fetches a
 * JSON manifest over HTTP and parses it with `parseManifest`. On a blank URL, HTTP error,
 * exception or unusable manifest, it re-runs the parse on the built-in JSON through
 * `fallbackCheck`. `downloadApk` queues the file with the system `DownloadManager` and returns its
 * id. The caller keeps that id and later passes it to `installDownloadedApk`, so the download must
 * be queued (and finished) before install is attempted.
 */
package com.mimevex.android.data

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object UpdateManager {
    const val DEFAULT_MANIFEST_URL = "https://download.example/manifest.json"
    /** The manifest to read: setting prefs mimevex_update / manifest_url, else DEFAULT_MANIFEST_URL. */
    fun manifestUrl(context: Context): String =
        context.applicationContext.getSharedPreferences("mimevex_update", Context.MODE_PRIVATE)
            .getString("manifest_url", null)?.trim()?.takeIf { it.isNotBlank() } ?: DEFAULT_MANIFEST_URL

    private const val CLOUDFLARE_APK_URL = "https://download.example/MimeVex-Android-V2.9.10.apk"

    /**
     * Filled only by `parseManifest`; `androidUrl` and `minimumVersion` may be empty strings when
     * the JSON lacks those keys.
     */
    data class Manifest(
        val latestVersion: String,
        val minimumVersion: String,
        val forceUpdate: Boolean,
        val title: String,
        val changelog: List<String>,
        val androidUrl: String
    )

    /**
     * `ok` is false whenever the online manifest was not used and the fallback showed no update,
     * yet `manifest` can still be non-null in that case.
     */
    data class CheckResult(
        val ok: Boolean,
        val updateAvailable: Boolean,
        val manifest: Manifest? = null,
        val message: String = ""
    )

    /**
     * Returns the sign of the first differing numeric part, padding the shorter list with zeros,
     * e.g. "2.9.10" vs "2.9" gives [2,9,10] vs [2,9,0], so 10 > 0 makes the result positive.
     */
    fun compareVersions(a: String, b: String): Int {
        /**
         * Pieces that are not plain integers are dropped, so "2.9.10-beta" compares equal to
         * "2.9.10".
         */
        val aa = a.trim().split('.', '-', '+').mapNotNull { it.toIntOrNull() }
        val bb = b.trim().split('.', '-', '+').mapNotNull { it.toIntOrNull() }
        for (i in 0 until maxOf(aa.size, bb.size)) {
            val x = aa.getOrElse(i) { 0 }
            val y = bb.getOrElse(i) { 0 }
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    fun check(manifestUrl: String, currentVersion: String): CheckResult {
        if (manifestUrl.isBlank()) return fallbackCheck(currentVersion, "Manifest online belum dikonfigurasi.")
        return try {
            val body = (URL(manifestUrl).openConnection() as HttpURLConnection).run {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 15000
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-cache, no-store")
                setRequestProperty("Pragma", "no-cache")
                setRequestProperty("User-Agent", "MimeVex-Android-Update/2.9.10")
                val code = responseCode
                // This `return` exits `check` itself, not just the `run` block, because `run` is
                // inline.
                if (code !in 200..299) return fallbackCheck(currentVersion, "Server manifest sementara tidak tersedia (HTTP $code).")
                inputStream.bufferedReader().use { it.readText() }
            }
            val parsed = parseManifest(body, currentVersion)
            // An online result is accepted only if it parsed and names a non-blank APK URL;
            // otherwise the built-in manifest decides.
            if (parsed.ok && parsed.manifest?.androidUrl.isNullOrBlank().not()) parsed else {
                fallbackCheck(currentVersion, "Manifest online tidak valid. Menggunakan konfigurasi bawaan MimeVex.")
            }
        } catch (_: Exception) {
            // Catches malformed URLs, network errors and `JSONException` from `parseManifest`
            // alike.
            fallbackCheck(currentVersion, "Server manifest tidak dapat dihubungi. Menggunakan konfigurasi bawaan MimeVex.")
        }
    }

    private fun parseManifest(body: String, currentVersion: String): CheckResult {
        val json = JSONObject(body)
        val changelog = json.optJSONArray("changelog") ?: JSONArray()
        val items = (0 until changelog.length()).map { changelog.optString(it) }
        // `optString` yields "" for a missing key, so each Android-specific key falls back to the
        // generic one; with neither present `latest` is blank and the parse is rejected.
        val latest = json.optString("android_latest_version", json.optString("latest_version"))
        val minimum = json.optString("android_minimum_version", json.optString("minimum_version", "0.0.0"))
        val apk = json.optString("android_url", json.optString("android_apk_url", json.optString("android_update_url")))
        if (latest.isBlank()) return CheckResult(false, false, null, "Manifest tidak memiliki android_latest_version/latest_version.")
        val manifest = Manifest(
            latestVersion = latest,
            minimumVersion = minimum,
            forceUpdate = json.optBoolean("android_force_update", json.optBoolean("force_update", false)),
            title = json.optString("android_title", json.optString("title", "Update MimeVex tersedia")),
            changelog = items,
            androidUrl = apk
        )
        // An update counts as available when the manifest is newer or the current version is below
        // the minimum. Example: current "2.6.0", latest "2.6.0", minimum "2.7.0" gives 0 > 0 false
        // but -1 < 0 true, so available.
        val available = compareVersions(latest, currentVersion) > 0 || (minimum.isNotBlank() && compareVersions(currentVersion, minimum) < 0)
        return CheckResult(true, available, manifest, if (available) "Update $latest tersedia" else "MimeVex sudah menggunakan versi terbaru ($currentVersion).")
    }

    /**
     * Only reports `ok` when the built-in manifest itself offers an update. Otherwise it returns
     * `ok` false with the built-in manifest attached and the original failure reason appended.
     */
    private fun fallbackCheck(currentVersion: String, reason: String): CheckResult {
        return try {
            val parsed = parseManifest(fallbackManifestJson(), currentVersion)
            if (!parsed.ok || parsed.manifest == null) return CheckResult(false, false, null, reason)
            if (parsed.updateAvailable) parsed.copy(message = parsed.message + " (menggunakan manifest cadangan). " + reason)
            else CheckResult(false, false, parsed.manifest, "Belum dapat memastikan versi terbaru karena manifest online gagal dibaca. " + reason)
        } catch (_: Exception) { CheckResult(false, false, null, reason) }
    }

    // Built-in manifest used when the online manifest cannot be read.
    private fun fallbackManifestJson(): String =
"""{
  "latest_version":"2.9.10",
  "minimum_version":"2.7.0",
  "force_update":false,
  "title":"Update MimeVex tersedia",
  "changelog":["MimeVex Android 2.9.10: indikator progres unduhan pada kartu Cek Pembaruan."],
  "android_latest_version":"2.9.10",
  "android_minimum_version":"2.7.0",
  "android_force_update":false,
  "android_title":"Update MimeVex Android V2.9.10 tersedia",
  "android_url":"$CLOUDFLARE_APK_URL"
}"""

    /**
     * Throws `IllegalArgumentException` for any non-HTTPS URL before anything is queued. The file
     * lands in the app's external Downloads directory as "MimeVex-<version>.apk".
     */
    fun downloadApk(context: Context, url: String, version: String): Long {
        if (!url.startsWith("https://", ignoreCase = true)) throw IllegalArgumentException("URL update harus HTTPS.")
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setTitle("MimeVex $version")
            setDescription("Mengunduh pembaruan MimeVex")
            setMimeType("application/vnd.android.package-archive")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "MimeVex-$version.apk")
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
        }
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        return manager.enqueue(request)
    }

    fun installDownloadedApk(context: Context, downloadId: Long): Boolean {
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Null until the download with this id has completed, so calling too early returns false.
        val uri = manager.getUriForDownloadedFile(downloadId) ?: return false
        // Without install permission, it opens the unknown-sources settings screen for this
        // package and returns false; the caller must call again after the user grants it.
        if (!context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${context.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
            return false
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the download's content URI; the new-task flag
            // allows starting from a non-activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
        return true
    }
}
