/*
 * Rejects a JSON reply whose owner fields name an account other than the expected one, and
 * normalizes FotoYu base URLs. validate parses the body, walks nested objects and arrays to
 * collect owner strings, and throws on the first mismatch. A blank expected owner or a body that
 * is not a JSON object passes without error.
 */
package com.mimevex.android.data

import org.json.JSONArray
import org.json.JSONObject

/** Refuses a FotoYu reply that names another owner than the account the token was stored for. */
internal object OwnerGuard {
    private val ownerKeys = setOf("owner", "owner_username", "ownerUsername", "creator_username", "creatorUsername")

    fun validate(tag: String, expectedOwner: String, body: String) {
        val expected = expectedOwner.trim()
        if (expected.isBlank()) return
        // A JSON array or malformed text fails to parse as an object and is skipped, not rejected.
        val root: Any? = runCatching { JSONObject(body) }.getOrNull() ?: return
        val found = mutableSetOf<String>()
        fun walk(node: Any?, depth: Int) {
            // Nodes more than eight levels below the root are not inspected.
            if (depth > 8) return
            when (node) {
                is JSONObject -> node.keys().forEach { key ->
                    val value = node.opt(key)
                    if (key in ownerKeys && value is String && value.isNotBlank()) found += value.trim()
                    walk(value, depth + 1)
                }
                is JSONArray -> for (i in 0 until node.length()) walk(node.opt(i), depth + 1)
            }
        }
        walk(root, 0)
        // The match ignores case, so "Fotografer" is accepted for "fotografer". Found values are
        // trimmed before comparing.
        val other = found.firstOrNull { !it.equals(expected, ignoreCase = true) } ?: return
        throw IllegalStateException("Data $tag milik akun $other, bukan $expected")
    }
}

/** A FotoYu base URL without trailing slash; only http(s) with a host is accepted. */
internal fun String.gsHttps(): String {
    val url = trim().trimEnd('/')
    val uri = runCatching { java.net.URI(url) }.getOrNull()
    require(uri != null && uri.scheme in setOf("https", "http") && !uri.host.isNullOrBlank()) { "Base URL FotoYu tidak valid: $url" }
    return url
}
