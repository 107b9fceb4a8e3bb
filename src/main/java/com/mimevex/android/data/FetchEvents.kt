/*
 * Fetches the private event list from the admin events endpoint using the session cookie and turns
 * the JSON into RunnerPortalEvent objects. Everything runs inside runCatching, so a failed check,
 * a non-2xx status or malformed JSON comes back as a failed Result instead of being thrown.
 * Entries without a valid slug or a name are dropped, duplicates collapse by slug, and the list is
 * sorted by name ignoring case.
 */
package com.mimevex.android.data

import org.json.JSONObject

internal suspend fun fetchEvents(endpointInput: String, sessionCookie: String?): Result<List<RunnerPortalEvent>> = runCatching {
        val endpoint = RunnerPortalSyncService.validateEndpoint(endpointInput)
        val cookie = sessionCookie?.trim().orEmpty()
        // A null or whitespace-only cookie fails here, before any request is sent.
        require(cookie.isNotBlank()) { "Login melalui Kelola Event & Pesanan terlebih dahulu. Daftar Event privat tidak memakai fallback publik." }
        val (status, body) = RunnerPortalSyncService.request("$endpoint/api/admin/app/events", "GET", null, null, cookie)
        check(status in 200..299) { "Daftar event Runner HTTP $status: ${RunnerPortalSyncService.shorten(body)}" }
        val root = JSONObject(body)
        // The array is looked up at the top level first, then under "data", then under "result",
        // and the first match wins.
        val array = root.optJSONArray("events")
            ?: root.optJSONObject("data")?.optJSONArray("events")
            ?: root.optJSONObject("result")?.optJSONArray("events")
            ?: error("Respons /api/admin/app/events tidak berisi daftar Event yang dikenali.")
        (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            // The slug is lowercased before validation and deduplication, so "Run-A" and "run-a"
            // count as one event and distinctBy keeps the first one.
            val slug = item.optString("slug").trim().lowercase()
            val name = item.optString("name").trim()
            if (!RunnerPortalSyncService.validSlug(slug) || name.isBlank()) return@mapNotNull null
            // faceSearchEnabled stays null when the key is missing or JSON null, so an unknown
            // value is kept apart from false.
            RunnerPortalEvent(
                slug = slug,
                name = name,
                eventDate = RunnerPortalSyncService.firstString(item, "eventDate", "event_date", "date"),
                pricePerPhoto = when (val price = item.opt("pricePerPhoto")) {
                    // A missing key gives null, a number is truncated (2500.9 becomes 2500), and
                    // any other value is parsed from its text, so "abc" becomes null.
                    null -> null
                    is Number -> price.toInt()
                    else -> price.toString().toIntOrNull()
                },
                faceSearchEnabled = if (item.has("faceSearchEnabled") && !item.isNull("faceSearchEnabled")) item.optBoolean("faceSearchEnabled") else null,
            )
        }.distinctBy { it.slug }.sortedBy { it.name.lowercase() }
    }
