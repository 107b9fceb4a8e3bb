/*
 * Publishes one recorded photo to the Runner portal's online gallery and always reports the result
 * as a RunnerSyncOutcome rather than throwing, except on cancellation. It resolves the event and
 * its config, accepts only Google Drive sources with stable URLs and a media ID, and builds a JSON
 * body with high-confidence BIB codes and a hash-derived photo ID. It posts with the web session
 * cookie when there is one, falling back to the publish token. A 2xx reply counts only when the
 * server confirms the gallery entry, and each failure is marked retryable or final for the caller.
 */
package com.mimevex.android.data

import android.content.Context
import android.webkit.CookieManager
import java.time.Instant
import kotlinx.coroutines.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun publishRecordBody(context: Context, record: BibRecord): RunnerSyncOutcome {
    return try {
        val selectedConfig = RunnerPortalSyncService.currentConfig(context, record.ownerKey)
        // The record's own slug wins and the selected event is only a fallback; if both are blank
        // the publish fails as non-retryable.
        val slug = record.runnerEventSlug.ifBlank { selectedConfig.eventSlug }
        if (slug.isBlank()) {
            return RunnerSyncOutcome(
                success = false,
                retryable = false,
                message = "Pilih event Fotografer dan simpan token publikasi pada menu Cari BIB.",
            )
        }

        // The event-specific config supplies the publish token, but the endpoint always comes from
        // the currently selected config.
        val config = RunnerPortalSyncService.configForEvent(context, record.ownerKey, slug)
            .copy(endpoint = selectedConfig.endpoint)
        // A blank provider becomes "fotoyu", which the check below rejects; only "google_drive"
        // and "gdrive" pass, and both are normalized to "google_drive".
        val rawProvider = record.sourceProvider.lowercase().ifBlank { "fotoyu" }
        if (rawProvider !in setOf("google_drive", "gdrive")) {
            return RunnerSyncOutcome(
                success = false,
                retryable = false,
                message = "Sesuai konfigurasi MimeVex, hanya foto Google Drive yang otomatis diterbitkan ke Foto Online dan katalog BIB/Wajah Runner.",
            )
        }
        val provider = "google_drive"

        val (previewUrl, originalUrl, stableRef) = RunnerPortalSyncService.resolveSource(context, record, provider)
        // Both the preview and original URLs must pass the stable-URL check; otherwise nothing is
        // sent.
        if (!RunnerPortalSyncService.isStableSourceUrl(previewUrl, provider) ||
            !RunnerPortalSyncService.isStableSourceUrl(originalUrl, provider)
        ) {
            return RunnerSyncOutcome(
                success = false,
                retryable = false,
                message = "URL foto sumber belum stabil. Foto tidak dikirim ke Runner dan tidak memakai URL upload sementara.",
            )
        }
        if (stableRef.isBlank()) {
            return RunnerSyncOutcome(
                success = false,
                retryable = false,
                message = "ID media sumber belum tersedia untuk sinkronisasi.",
            )
        }

        // Only high-confidence candidates count and blank search keys are dropped; distinct plus
        // sorted gives the same list for the same record.
        val bibCodes = record.candidates
            .filter(BibCandidate::highConfidence)
            .mapNotNull { BibCode.searchKey(it.bibNumber).ifBlank { null } }
            .distinct()
            .sorted()
        // The ID depends only on provider and stable reference, so the same source always gets the
        // same ID: "p_" plus the first 48 characters of the hash.
        val photoId = "p_" + RunnerPortalSyncService.sha256("${provider}|${stableRef}").take(48)

        val body = JSONObject().apply {
            put("eventSlug", slug)
            put("photoId", photoId)
            put("fileName", record.fileName)
            put("treeName", record.treeName)
            put("fotoyuTreeId", record.treeId)
            put("takenAt", Instant.ofEpochMilli(record.uploadedAt).toString())
            put("bibCodes", JSONArray(bibCodes))
            // Highest confidence among high-confidence candidates, or 0.0 when there are none.
            put("confidence", record.candidates.filter(BibCandidate::highConfidence).maxOfOrNull(BibCandidate::confidence)?.toDouble() ?: 0.0)
            // True when any high-confidence candidate carries the manual-correction text.
            put("manualConfirmed", record.candidates.any { it.highConfidence && it.recognizedText == "Koreksi manual" })
            put("provider", if (provider in setOf("google_drive", "gdrive")) "google_drive" else "fotoyu")
            put("previewUrl", previewUrl)
            put("originalUrl", originalUrl)
            put("sourceRef", stableRef)
            put("includeInGallery", true)
            put("publishToGallery", true)
            // Lets a photo with an empty bibCodes list still reach the gallery.
            put("allowEmptyBib", true)
            put("visibility", "public")
        }.toString()

        val endpointBase = config.endpoint.trimEnd('/')
        val webOrigin = "$endpointBase/api/admin/app/events/$slug/photos"
        // A null cookie for the admin photos URL becomes an empty string.
        val webSessionCookie = CookieManager.getInstance().getCookie(webOrigin)?.trim().orEmpty()
        // A token shorter than 24 characters is treated as absent.
        val hasPublishToken = config.publishToken.length >= 24
        if (webSessionCookie.isBlank() && !hasPublishToken) {
            return RunnerSyncOutcome(
                success = false,
                retryable = false,
                message = "Login ke MimeVex Runner atau simpan token publikasi untuk event /$slug terlebih dahulu.",
            )
        }

        // With a cookie the body goes to the admin photos URL with no token; without one it goes
        // to the token-authenticated ingest endpoint.
        val preferredResponse = if (webSessionCookie.isNotBlank()) {
            RunnerPortalSyncService.request(webOrigin, "POST", null, body, webSessionCookie)
        } else {
            RunnerPortalSyncService.request(
                "$endpointBase/api/ingest/external",
                "POST",
                config.publishToken,
                body,
            )
        }
        // An expired web session falls back to the token-based ingest endpoint.
        val response = if (preferredResponse.first == 401 && webSessionCookie.isNotBlank()) {
            RunnerPortalSyncService.request(
                "$endpointBase/api/ingest/external",
                "POST",
                config.publishToken,
                body,
            )
        } else {
            preferredResponse
        }
        val status = response.first
        val responseBody = response.second
        val attributionNotice = "Login ke MimeVex Runner agar foto berikutnya tercatat pada ranking fotografer."
        // The detail comes from the JSON "message" field, then "error", then the shortened raw
        // body. Only 408, 425, 429 and 5xx are retryable, so 503 retries and 404 does not.
        if (status !in 200..299) {
            val serverMessage = runCatching {
                JSONObject(responseBody).optString("message").ifBlank {
                    JSONObject(responseBody).optString("error")
                }
            }.getOrDefault("")
            val detail = serverMessage.ifBlank { RunnerPortalSyncService.shorten(responseBody) }
            return RunnerSyncOutcome(
                success = false,
                retryable = status == 408 || status == 425 || status == 429 || status >= 500,
                message = "Runner HTTP $status: $detail",
            )
        }

        // A 2xx body that is not JSON throws, and the catch below turns that into a retryable
        // failure.
        val root = runCatching { JSONObject(responseBody) }.getOrElse {
            throw IllegalStateException("Runner mengirim respons yang tidak valid setelah publikasi foto.")
        }
        val data = root.optJSONObject("data")
        // Either flag is accepted, at the top level or inside "data"; without one, the thrown
        // IllegalStateException becomes a retryable failure.
        val publishedToGallery = root.optBoolean("galleryPublished", false) ||
            root.optBoolean("publicPhotoAdded", false) ||
            data?.optBoolean("galleryPublished", false) == true ||
            data?.optBoolean("publicPhotoAdded", false) == true
        if (!publishedToGallery) {
            throw IllegalStateException("Worker belum mengonfirmasi foto masuk Foto Online. Foto tetap tercatat di perangkat dan akan dicoba ulang setelah konfigurasi Event diperiksa.")
        }

        val publishMessage = if (bibCodes.isEmpty()) {
            "${record.fileName} berhasil masuk Foto Online Event /$slug. BIB tidak ditemukan; foto tetap tampil di galeri dan tidak ditambahkan ke hasil pencarian BIB."
        } else {
            "${record.fileName} berhasil masuk Foto Online Event /$slug dengan ${bibCodes.size} kode BIB."
        }
        // When the server did not attribute the photo, the login notice is appended to the
        // message.
        val attributed = root.optBoolean("photographerAttributed", false)
        RunnerSyncOutcome(
            success = true,
            retryable = false,
            message = if (attributed) publishMessage else "$publishMessage $attributionNotice",
        )
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops; this catch must come before the generic
        // Exception handler.
        throw error
    } catch (error: Exception) {
        // IllegalArgumentException and SecurityException are final and every other exception is
        // retryable; the message falls back to the class name.
        RunnerSyncOutcome(
            success = false,
            retryable = error !is IllegalArgumentException && error !is SecurityException,
            message = error.message ?: error.javaClass.simpleName,
        )
    }
}
