/*
 * Keeps the API base URL in private shared preferences, validating it on save and falling back to
 * a built-in default when nothing usable is stored.
 */
package com.mimevex.android.data

import android.content.Context

import java.net.URI

class ApiConfigStore(context: Context) {
    private val prefs = context.getSharedPreferences("mimevex_api", Context.MODE_PRIVATE)

    fun baseUrl(): String = prefs.getString(KEY_BASE_URL, DEFAULT_BASE_URL).orEmpty().trim().removeSuffix("/").ifBlank { DEFAULT_BASE_URL }

    fun setBaseUrl(value: String): Boolean {
        val clean = value.trim().removeSuffix("/")
        val uri = runCatching { URI(clean) }.getOrNull() ?: return false
        // A string that does not parse, a non-http(s) scheme or a missing host returns false and
        // leaves the stored value unchanged.
        if (uri.scheme != "https" && uri.scheme != "http") return false
        if (uri.host.isNullOrBlank()) return false
        prefs.edit().putString(KEY_BASE_URL, clean).apply()
        return true
    }

    /**
     * With the key removed, baseUrl() returns the default.
     */
    fun reset() = prefs.edit().remove(KEY_BASE_URL).apply()

    private companion object {
        const val KEY_BASE_URL = "base_url"
        const val DEFAULT_BASE_URL = "https://api.fotoyu.com"
    }
}
