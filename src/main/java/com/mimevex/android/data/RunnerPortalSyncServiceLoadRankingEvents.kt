/*
 * Loads a logged-in session's private event list from the runner portal, asking the app events
 * path first and then parsing the JSON reply into RunnerPortalEvent values. Endpoint checks, HTTP
 * calls and field helpers come from RunnerPortalSyncService, and runCatching turns every thrown
 * require or error into a failed Result.
 */
package com.mimevex.android.data

import org.json.JSONObject

internal fun loadRankingEventsSync(endpointInput: String, sessionCookie: String?): Result<List<RunnerPortalEvent>> =
    runCatching {
        val endpoint = RunnerPortalSyncService.validateEndpoint(endpointInput)
        val session = sessionCookie.orEmpty().trim()
        // A null or whitespace-only cookie fails here, before any request is sent.
        require(session.isNotBlank()) { "Login MimeVex Runner terlebih dahulu. Daftar Event privat memerlukan sesi akun." }

        var response = RunnerPortalSyncService.requestWithDnsFallback(endpoint, "/api/admin/app/events", session)
        // Fall back to the plain admin events endpoint when the app endpoint is refused or missing.
        if (response.first !in 200..299 && (response.first == 403 || response.first == 404)) {
            response = RunnerPortalSyncService.requestWithDnsFallback(endpoint, "/api/admin/events", session)
        }
        if (response.first !in 200..299) error("Daftar Event Runner HTTP ${response.first}: ${RunnerPortalSyncService.shorten(response.second)}")
        val root = JSONObject(response.second)
        // The array is looked for at the top level, then under "data", then under "result".
        val events = root.optJSONArray("events")
            ?: root.optJSONObject("data")?.optJSONArray("events")
            ?: root.optJSONObject("result")?.optJSONArray("events")
            ?: error("Respons Runner tidak berisi daftar Event yang dikenali.")
        val out = mutableListOf<RunnerPortalEvent>()
        for (index in 0 until events.length()) {
            // Non-object entries, bad slugs and blank names are skipped rather than failing the
            // whole load.
            val item = events.optJSONObject(index) ?: continue
            val slug = item.optString("slug").trim().lowercase()
            val name = RunnerPortalSyncService.firstString(item, "name", "eventName", "event_name", "title")
            if (!RunnerPortalSyncService.validSlug(slug) || name.isBlank()) continue
            out += RunnerPortalEvent(
                slug = slug,
                name = name,
                eventDate = RunnerPortalSyncService.firstString(item, "eventDate", "event_date", "date"),
                pricePerPhoto = item.opt("pricePerPhoto")?.let { raw -> when (raw) { is Number -> raw.toInt(); else -> raw.toString().toIntOrNull() } },
                faceSearchEnabled = if (item.has("faceSearchEnabled") && !item.isNull("faceSearchEnabled")) item.optBoolean("faceSearchEnabled") else null,
            )
        }
        // With repeated slugs the first entry is kept, and the list is then ordered by slug.
        out.distinctBy { event -> event.slug }.sortedBy { event -> event.slug }
    }
