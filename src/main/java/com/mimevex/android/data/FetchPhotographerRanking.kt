/*
 * Builds the photographer ranking for a FotoYu tree by calling the admin ranking endpoint with the
 * session cookie and mapping the JSON to RunnerPhotographerRanking. The tree id and name, plus an
 * optional event slug, become URL-encoded query parameters, and the call goes through
 * requestWithDnsFallback. A missing login, a rejected session, a non-2xx status or bad JSON all
 * become a failed Result through runCatching. Missing counters default to zero, and rows without a
 * photographer name are skipped.
 */
package com.mimevex.android.data

import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun fetchPhotographerRanking(
        endpointInput: String,
        sessionCookie: String?,
        fotoYuTreeId: String,
        fotoYuTreeName: String,
        runnerEventSlug: String?,
    ): Result<RunnerPhotographerRanking> = runCatching {
        val endpoint = RunnerPortalSyncService.validateEndpoint(endpointInput)
        val cookie = sessionCookie?.trim().orEmpty()
        require(cookie.isNotBlank()) { "Login ke MimeVex Runner melalui menu Kelola Event & Pesanan terlebih dahulu agar ranking dapat membaca transaksi event." }
        // At least one identity is needed: a non-blank id, or a trimmed name of two or more
        // characters, so a blank id with the name " A " fails.
        require(fotoYuTreeId.isNotBlank() || fotoYuTreeName.trim().length >= 2) { "FotoTree FotoYu belum memiliki identitas yang valid." }
        // Parameters are added in the order treeId, treeName, eventSlug, each trimmed and UTF-8
        // encoded, so the name "Tree A" is sent as treeName=Tree+A.
        val query = buildList {
            if (fotoYuTreeId.isNotBlank()) add("treeId=" + URLEncoder.encode(fotoYuTreeId.trim(), "UTF-8"))
            if (fotoYuTreeName.isNotBlank()) add("treeName=" + URLEncoder.encode(fotoYuTreeName.trim(), "UTF-8"))
            runnerEventSlug?.trim()?.takeIf { it.isNotBlank() }?.let { add("eventSlug=" + URLEncoder.encode(it, "UTF-8")) }
        }.joinToString("&")
        val (status, body) = RunnerPortalSyncService.requestWithDnsFallback(
            endpoint = endpoint,
            path = "/api/admin/photographer-ranking?$query",
            sessionCookie = cookie,
        )
        // 401 and 403 are matched first to give a re-login message, any other status outside 2xx
        // gets the generic error, and a 2xx status falls through.
        when (status) {
            401, 403 -> error("Sesi MimeVex Runner tidak aktif atau akun tidak memiliki akses ke event ini. Buka Kelola Event & Pesanan dan login kembali.")
            !in 200..299 -> error("Ranking Runner HTTP $status: ${RunnerPortalSyncService.shorten(body)}")
        }
        val root = JSONObject(body)
        // A missing "ranking" array gives an empty rows list rather than an error.
        val array = root.optJSONArray("ranking") ?: JSONArray()
        RunnerPhotographerRanking(
            totalPaidPhotoItems = root.optInt("totalPaidPhotoItems", 0),
            attributedPaidPhotoItems = root.optInt("attributedPaidPhotoItems", 0),
            unattributedPaidPhotoItems = root.optInt("unattributedPaidPhotoItems", 0),
            matchedPhotoCount = root.optInt("matchedPhotoCount", 0),
            matchedRunnerEventCount = root.optInt("matchedRunnerEventCount", 0),
            matchedRunnerEventNames = root.optJSONArray("matchedRunnerEventNames")?.let { names ->
                (0 until names.length()).mapNotNull { names.optString(it).trim().takeIf(String::isNotBlank) }
            }.orEmpty(),
            mappingMode = root.optString("mappingMode", ""),
            diagnostic = root.optString("diagnostic", "").trim(),
            rows = (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                // When rank is absent it defaults to the 1-based array position, and skipped
                // entries still use up their index, so ranks are not renumbered.
                val name = item.optString("photographerName").trim()
                if (name.isBlank()) return@mapNotNull null
                RunnerPhotographerRank(
                    rank = item.optInt("rank", index + 1),
                    photographerName = name,
                    photosSold = item.optInt("photosSold", 0),
                    transactionCount = item.optInt("transactionCount", 0),
                    contributionPercent = item.optDouble("contributionPercent", 0.0),
                )
            },
        )
    }
