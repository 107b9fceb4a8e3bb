/*
 * Resolves the resend list for a token, first confirming that the token belongs to the expected
 * owner when one is given, then paging through the creations endpoint.
 */
package com.mimevex.android.data

import org.json.JSONObject

/**
 * Verifies the token's account when an owner is expected, then collects the
 * resend items page by page, one entry per content id.
 */
internal suspend fun discoverOwnedItems(baseUrl: String, token: String, expectedOwner: String?): List<HiResManager.Item> {
    if (!expectedOwner.isNullOrBlank()) {
        val body = HiResManager.request("${baseUrl.trimEnd(*charArrayOf())}/member/v1/gs/auth/self", "GET", token, null).body
        val json = JSONObject(body)
        // A blank account name fails the check instead of skipping it, and both throws escape
        // checkAndResend because discovery runs outside its per-item try.
        val actualOwner = HiResManager.deep(json, "username", "user_name", "nickname", "email")
            .orEmpty()
            .trim()
            .ifBlank { throw IllegalStateException("Akun FotoYu aktif tidak dapat diverifikasi") }
        if (!actualOwner.equals(expectedOwner.trim(), true) &&
            !actualOwner.equals(expectedOwner.trim(), false)
        ) throw IllegalStateException("Token FotoYu tidak sesuai dengan akun ${expectedOwner.trim()}")
    }
    val items = mutableListOf<HiResManager.Item>()
    val limit = 100
    // The loop reads at most 20 pages of 100. For example, 250 items give two full pages and then
    // a page of 50, which ends the loop.
    for (page in 1..20) {
        val url = "${baseUrl.trimEnd(*charArrayOf())}/gs/v5/creations?page=$page&limit=$limit&filter=resend&sort_by=title&sort_dir=desc"
        val body = HiResManager.request(url, "GET", token, null).body
        val parsed = HiResManager.parseItems(JSONObject(body))
        items += parsed
        if (parsed.size < limit) break
    }
    // Keeps the first entry for each content id if pages overlap.
    return items.distinctBy { it.contentId }
}
