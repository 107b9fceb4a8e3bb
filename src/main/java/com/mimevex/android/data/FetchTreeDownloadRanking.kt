/*
 * Builds a top-ten ranking of creators for one tree by paging through the account's creations
 * endpoint and summing a download or sales counter per creator. Each page is parsed as JSON.
 * walkObjects picks out photo-like records, which are deduplicated by id. Every record is then
 * matched to the tree through recordTreeIds or recordTreeNames, given a counter by findMetric and
 * attributed by creatorName. The matching helpers add the field names they meet to shared sets,
 * which are returned with the result so that a failed match can be diagnosed. Parsing is
 * best-effort: unknown shapes yield empty strings or sets rather than errors, and every recursive
 * walk stops at a fixed depth.
 */
package com.mimevex.android.data

import java.util.Locale
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Throws IllegalArgumentException for a blank token or an unusable tree identity. Throws
 * IllegalStateException for HTTP failures and non-JSON bodies. Otherwise returns the ranking
 * together with counts and a status message that explains empty or partial results.
 */
suspend fun fetchTreeDownloadRanking(
    token: String,
    tree: FotoYuApi.Tree,
    baseUrl: String
): FotoYuApi.TreeDownloadRanking = coroutineScope {
    if (token.isBlank()) throw IllegalArgumentException("Login FotoYu diperlukan untuk membaca data FotoTree.")
    // Both the tree id and its tag id can match a record. The set collapses them when they are
    // equal.
    val treeIds = listOf(tree.id.trim(), tree.tagId.trim()).filter { it.isNotBlank() }.toSet()
    // A tree with no ids needs a name of at least two characters. For example, no ids and the name
    // "A" throws.
    if (treeIds.isEmpty() && tree.name.trim().length < 2) throw IllegalArgumentException("Identitas FotoTree belum valid.")
    // These names go through the same normalizeRankingText that recordTreeNames applies to its
    // output, so the name comparison below is like for like.
    val normalizedTreeNames = listOf(tree.name, tree.alias).map(FotoYuApi::normalizeRankingText).filter(String::isNotBlank).toSet()
    val base = FotoYuApi.normalizeBaseUrl(baseUrl)
    val pageLimit = 100
    // At 100 rows per page, 200 pages cap the scan at 20,000 creations, which is the figure quoted
    // in the limit message.
    val maxPages = 200
    // Insertion-ordered; when an id repeats, the first record seen keeps its slot.
    val recordsById = linkedMapOf<String, JSONObject>()
    val observedMetrics = linkedSetOf<String>()
    val observedAssociationFields = linkedSetOf<String>()
    // Order is priority: findMetric takes the first key in this list that holds a valid number
    // within the first object that has one.
    val metricKeys = listOf(
        "download_count", "downloads_count", "downloadCount", "downloadsCount", "total_downloads",
        "totalDownloads", "download_total", "downloadTotal", "total_download_count", "totalDownloadCount",
        "downloaded_count", "downloadedCount", "sold_count", "soldCount", "sold_total", "soldTotal",
        "total_sold", "totalSold", "purchase_count", "purchaseCount", "purchase_total", "purchaseTotal",
        "total_purchase_count", "totalPurchaseCount", "sales_count", "salesCount"
    )
    // creatorName reads only the entries from the thirteenth on, as keys that may hold nested user
    // objects.
    val creatorKeys = listOf(
        "photographer_name", "photographerName", "creator_name", "creatorName", "uploader_name", "uploaderName",
        "uploaded_by_name", "uploadedByName", "created_by_name", "createdByName", "author_name", "authorName",
        "photographer", "creator", "uploader", "uploaded_by", "created_by", "author", "user"
    )

    var page = 1
    var pagesRead = 0
    var scanLimitReached = false
    while (true) {
        // Cancellation is checked once per page, before the request. A request already in flight
        // is not interrupted here.
        ensureActive()
        // Results are sorted newest first, so the page cap cuts off the oldest creations.
        val url = base.trimEnd('/') + "/gs/v5/creations?page=$page&limit=$pageLimit&filter=all&sort_by=created_at&sort_dir=desc"
        val request = Request.Builder().url(url).get()
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .header("User-Agent", "MimeVex-Android/2.9.119")
            .header("Origin", "https://www.fotoyu.com")
            .header("Referer", "https://www.fotoyu.com/")
            .build()
        // The body is read inside use so the response is closed. A missing body becomes an empty
        // string, which then fails the JSON parse below.
        val (code, body) = MimeVexHttpClient.client.newCall(request).execute().use { it.code to (it.body?.string().orEmpty()) }
        // Auth failures get their own message, ahead of the generic non-2xx error.
        if (code == 401 || code == 403) throw IllegalStateException("Sesi FotoYu sudah berakhir. Login FotoYu kembali.")
        if (code !in 200..299) throw IllegalStateException("FotoYu creations HTTP $code: ${body.take(300)}")
        // A parse failure is rethrown as IllegalStateException, so callers handle a single
        // exception type.
        val root = runCatching { JSONObject(body) }.getOrElse { throw IllegalStateException("Respons FotoYu creations bukan JSON valid.") }
        val pageRows = linkedMapOf<String, JSONObject>()
        // Keep non-video objects that carry an id and at least one known creation field.
        root.walkObjects { obj ->
            val id = obj.firstText("content_id", "contentId", "contentID", "photo_id", "photoId", "id")
            // Lowercased with Locale.US so that the comparisons below do not depend on the device
            // locale.
            val contentType = obj.firstText("content_type", "contentType", "media_type", "mediaType", "mime_type", "mimeType").lowercase(Locale.US)
            val extension = obj.firstText("extension", "file_extension", "fileExtension").lowercase(Locale.US).trimStart('.')
            val explicitlyVideo = obj.opt("is_video") == true || obj.opt("isVideo") == true || "video" in contentType || extension in setOf("mp4", "mov", "m4v", "webm", "avi", "mkv")
            // The id may come from a generic "id" key. A nested object such as a tag entry also
            // qualifies when it carries an id and any listed field.
            val hasRecordShape = id.isNotBlank() && listOf("content_type", "original_at", "created_at", "title", "file_name", "filename", "original_link", "originalLink", "content_url", "contentUrl", "download_url", "downloadUrl", "tag_id", "tagId", "tag_ids", "tagIds", "tag_nicknames", "tagNicknames", "tag_nickname", "tagNickname", "download_count", "downloads_count", "sold_count", "purchase_count", "sales_count", "download_total", "total_download_count", "sold_total", "purchase_total").any(obj::has)
            // walkObjects visits parents before children, so within a page an outer record beats a
            // nested object with the same id.
            if (!explicitlyVideo && hasRecordShape) pageRows.putIfAbsent(id, obj)
        }
        // Across pages the earliest page's record wins.
        pageRows.forEach { (id, obj) -> recordsById.putIfAbsent(id, obj) }
        pagesRead++
        val apiRowsOnPage = root.pageCollectionSize().takeIf { it > 0 } ?: pageRows.size
        // A short page ends the scan. For example, 100 rows fetch the next page, while 37 rows
        // stop. A total that is an exact multiple of 100 costs one extra, empty request.
        if (apiRowsOnPage < pageLimit) break
        // Checked only after a full page, so the flag means more data may remain unread.
        if (page == maxPages) {
            scanLimitReached = true
            break
        }
        page++
    }

    // Maps each creator name to its summed counter and its number of records carrying a counter.
    val grouped = linkedMapOf<String, Pair<Int, Int>>()
    var matchedPhotos = 0
    var downloadEventsRecorded = 0
    var unattributedDownloadEvents = 0
    var recordsWithMetrics = 0
    recordsById.values.forEach { obj ->
        val recordTreeIds = obj.recordTreeIds(observedAssociationFields)
        val recordTreeNames = obj.recordTreeNames(observedAssociationFields)
        val matchesById = recordTreeIds.any(treeIds::contains)
        val matchesByName = recordTreeNames.any(normalizedTreeNames::contains)
        if (!matchesById && !matchesByName) return@forEach
        // Counted before the metric lookup, so photos without a counter still count as matched.
        matchedPhotos++
        val metric = obj.findMetric(metricKeys, observedMetrics) ?: return@forEach
        recordsWithMetrics++
        val count = metric.second
        // Saturating addition: a running total of Int.MAX_VALUE minus 5 plus 10 clamps to
        // Int.MAX_VALUE instead of wrapping negative.
        downloadEventsRecorded = (downloadEventsRecorded.toLong() + count).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val creator = obj.creatorName(creatorKeys)
        if (creator.isBlank()) {
            // Records with no creator name still add to the overall total and are tracked
            // separately here.
            unattributedDownloadEvents = (unattributedDownloadEvents.toLong() + count).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        } else {
            val old = grouped[creator] ?: (0 to 0)
            // The second value counts only records that had a counter, not every matched photo.
            grouped[creator] = Pair((old.first.toLong() + count).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), old.second + 1)
        }
    }

    val hasDownloadMetrics = recordsWithMetrics > 0
    // Sorted by total downloads descending, with ties broken by lowercased name. For example, A=5,
    // b=5 and C=9 rank as C, A, b. Ranks start at 1.
    val rows = grouped.entries.sortedWith(compareByDescending<Map.Entry<String, Pair<Int, Int>>> { it.value.first }.thenBy { it.key.lowercase() })
        .take(10)
        .mapIndexed { index, entry -> FotoYuApi.TreeDownloadRank(index + 1, entry.key, entry.value.first, entry.value.second) }
    // The first true case wins. An empty scan is reported before a match failure, which is
    // reported before missing counters and then missing creators.
    val statusMessage = when {
        recordsById.isEmpty() -> "FotoYu tidak mengembalikan data creations untuk akun ini."
        matchedPhotos == 0 -> {
            val detectedFields = observedAssociationFields.toList().sorted()
            val fieldNote = if (detectedFields.isEmpty()) {
                "Field relasi FotoTree/event belum dikenali pada record FotoYu."
            } else {
                "Field relasi yang terdeteksi: ${detectedFields.joinToString(", ")}."
            }
            "FotoYu mengembalikan ${recordsById.size} creation, tetapi belum ada yang cocok dengan FotoTree terpilih. $fieldNote"
        }
        // found_count and confirmed_count, recorded by findMetric only with a non_sales prefix,
        // are named here because they are never summed as sales.
        !hasDownloadMetrics -> "FotoTree ditemukan ($matchedPhotos foto), tetapi respons FotoYu tidak memuat counter download/penjualan. Counter found_count/confirmed_count adalah metrik Ditemukan Oleh dan tidak dipakai sebagai penjualan."
        rows.isEmpty() -> "Counter download ditemukan, tetapi identitas fotografer tidak tersedia pada respons FotoYu."
        else -> "Ranking dihitung dari counter download/penjualan FotoYu langsung • $matchedPhotos foto pada FotoTree • $pagesRead halaman dibaca."
    }.let { message ->
        if (scanLimitReached) message + " Batas pemindaian 200 halaman (maksimal 20.000 creation) tercapai; data untuk FotoTree lama mungkin belum seluruhnya terbaca." else message
    }
    // tagId is preferred as the reported tree id and id is used only when tagId is blank.
    FotoYuApi.TreeDownloadRanking(
        treeId = tree.tagId.ifBlank { tree.id },
        treeName = tree.name,
        pagesRead = pagesRead,
        scanLimitReached = scanLimitReached,
        matchedPhotoCount = matchedPhotos,
        totalDownloads = downloadEventsRecorded,
        unattributedDownloads = unattributedDownloadEvents,
        metricsAvailable = hasDownloadMetrics,
        observedMetricFields = observedMetrics.toList().sorted(),
        observedAssociationFields = observedAssociationFields.toList().sorted(),
        message = statusMessage,
        rows = rows
    )
}

/**
 * Objects resolve to their first non-blank name-like key, arrays to comma-joined elements, and
 * scalars to trimmed text, with the literal "null" mapped to empty. For example, ["a",
 * {"name":"b"}] becomes "a,b", and a blank element leaves an empty segment, so ["", "x"] becomes
 * ",x".
 */
private fun textValue(value: Any?): String = when (value) {
    null, JSONObject.NULL -> ""
    is JSONObject -> listOf("full_name", "fullName", "name", "display_name", "displayName", "username", "user_name", "nickname")
        .firstNotNullOfOrNull { keyName ->
            if (value.has(keyName) && !value.isNull(keyName)) textValue(value.opt(keyName)).trim().takeIf(String::isNotBlank) else null
        }
        .orEmpty()
    is JSONArray -> (0 until value.length()).joinToString(",") { textValue(value.opt(it)) }
    else -> value.toString().trim().takeUnless { it.isBlank() || it == "null" }.orEmpty()
}

/**
 * Keys are tried in argument order, and the first present, non-null key with non-blank text wins.
 * The result is empty when none qualifies.
 */
private fun JSONObject.firstText(vararg keys: String): String = keys.firstNotNullOfOrNull { key ->
    if (has(key) && !isNull(key)) textValue(opt(key)).trim().takeIf(String::isNotBlank) else null
}.orEmpty()

/**
 * Pre-order traversal: the visitor sees an object before its children. Depth counts both arrays
 * and objects, so anything nested deeper than 8 levels is skipped. Strings are not parsed here.
 */
private fun Any?.walkObjects(depth: Int = 0, visit: (JSONObject) -> Unit) {
    if (depth > 8) return
    when (this) {
        is JSONObject -> { visit(this); keys().forEach { opt(it).walkObjects(depth + 1, visit) } }
        is JSONArray -> for (i in 0 until length()) opt(i).walkObjects(depth + 1, visit)
    }
}

/**
 * Returns the length of the largest array found under a collection-like key up to depth 8, or 0
 * when none is found. For example, {"data":{"items":[100 entries]}} gives 100.
 */
private fun JSONObject.pageCollectionSize(): Int {
    var best = 0
    fun visit(value: Any?, depth: Int) {
        if (depth > 8 || value == null) return
        when (value) {
            is JSONObject -> {
                val collectionKeys = setOf("result", "data", "items", "creations", "creation", "photos", "results", "records", "rows", "content", "list")
                for (key in value.keys()) {
                    val child = value.opt(key)
                    // Normalizing lets keys such as "Data" or "creation-list"-style hyphen
                    // variants match the underscore set.
                    val normalized = key.lowercase(Locale.US).replace("-", "_")
                    if (normalized in collectionKeys && child is JSONArray) best = maxOf(best, child.length())
                    visit(child, depth + 1)
                }
            }
            is JSONArray -> for (index in 0 until value.length()) visit(value.opt(index), depth + 1)
            is String -> {
                val trimmed = value.trim()
                if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                    runCatching { if (trimmed.startsWith("[")) JSONArray(trimmed) else JSONObject(trimmed) }.getOrNull()?.let { nested ->
                        visit(nested, depth + 1)
                        // Arrays embedded as JSON strings count whatever key holds them, unlike
                        // direct arrays, which need a collection key.
                        if (nested is JSONArray) best = maxOf(best, nested.length())
                    }
                }
            }
        }
    }
    visit(this, 0)
    return best
}

/**
 * Returns the winning key with its value, or null. The walk keeps running after a hit, but the
 * guard turns every later visit into a no-op.
 */
private fun JSONObject.findMetric(metricKeys: List<String>, observedMetrics: MutableSet<String>): Pair<String, Int>? {
    var found: Pair<String, Int>? = null
    walkObjects { obj ->
        if (found != null) return@walkObjects
        metricKeys.forEach { key ->
            if (obj.has(key) && !obj.isNull(key)) {
                val number = when (val raw = obj.opt(key)) {
                    is Number -> raw.toLong()
                    is String -> raw.trim().replace(",", "").toLongOrNull()
                    else -> null
                }
                // Negative or out-of-range values are skipped and the next key is tried, rather
                // than clamped.
                if (number != null && number in 0L..Int.MAX_VALUE.toLong()) {
                    found = key to number.toInt()
                    observedMetrics += key
                    return@walkObjects
                }
            }
        }
    }
    // This pass runs whether or not a counter was found. It only records non-sales counters for
    // diagnostics and never affects the returned value.
    walkObjects { obj ->
        listOf("found_count", "found_count_low", "confirmed_count").forEach { key ->
            if (obj.has(key) && !obj.isNull(key)) observedMetrics += "non_sales:$key"
        }
    }
    return found
}

/**
 * Returns an empty string when no creator can be resolved.
 */
private fun JSONObject.creatorName(creatorKeys: List<String>): String {
    // A flat lookup in priority order. textValue already reduces an object value to its name
    // field.
    firstText("photographer_name", "photographerName", "creator_name", "creatorName", "uploader_name", "uploaderName", "uploaded_by_name", "uploadedByName", "created_by_name", "createdByName", "author_name", "authorName", "photographer", "creator", "uploader", "uploaded_by", "created_by", "author", "user").takeIf(String::isNotBlank)?.let { return it }
    // The keys after the first twelve may hold nested user objects.
    creatorKeys.drop(12).forEach { key -> optJSONObject(key)?.firstText("full_name", "fullName", "name", "display_name", "displayName", "username", "user_name", "nickname")?.takeIf(String::isNotBlank)?.let { return it } }
    return ""
}

/**
 * Adds every scalar reachable within depth 6, not only the values of id keys. The full-key pass
 * below also adds other fields, so {"id":"t1","name":"Wedding"} yields both "t1" and "Wedding".
 * Numbers are added as their string form.
 */
private fun collectIds(value: Any?, target: MutableSet<String>, depth: Int = 0) {
    if (depth > 6 || value == null || value == JSONObject.NULL) return
    when (value) {
        is JSONArray -> for (i in 0 until value.length()) collectIds(value.opt(i), target, depth + 1)
        is JSONObject -> {
            listOf("id", "uuid", "tag_id", "tagId", "tagID", "tag_uuid", "tree_id", "treeId", "tree_uuid", "fototree_id", "fotoTreeId", "photo_tree_id", "photoTreeId", "event_id", "eventId", "album_id", "albumId", "gallery_id", "galleryId").forEach { key ->
                if (value.has(key) && !value.isNull(key)) {
                    val nested = value.opt(key)
                    if (nested is JSONObject || nested is JSONArray) collectIds(nested, target, depth + 1)
                    else nested?.toString()?.trim()?.takeIf { it.isNotBlank() && it != "null" }?.let(target::add)
                }
            }
            value.keys().forEach { key -> collectIds(value.opt(key), target, depth + 1) }
        }
        is String -> {
            val trimmed = value.trim()
            when {
                trimmed.isBlank() || trimmed == "null" -> Unit
                trimmed.startsWith("{") || trimmed.startsWith("[") -> {
                    // Strings that look like JSON are parsed and searched. When parsing fails,
                    // nothing is added for that string.
                    runCatching { if (trimmed.startsWith("[")) JSONArray(trimmed) else JSONObject(trimmed) }.getOrNull()?.let { collectIds(it, target, depth + 1) }
                }
                else -> target += trimmed
            }
        }
        else -> value.toString().trim().takeIf { it.isNotBlank() && it != "null" }?.let(target::add)
    }
}

/**
 * Works in two passes. Fixed association keys on the record are checked first, then any key at any
 * depth whose name contains a tree-like substring. The set absorbs values found twice, since the
 * walk also revisits the top level.
 */
private fun JSONObject.recordTreeIds(observedAssociationFields: MutableSet<String>): Set<String> {
    val ids = linkedSetOf<String>()
    val associationKeys = listOf(
        "tree_id", "treeId", "tree_ids", "treeIds", "tree_uuid", "fototree_id", "fotoTreeId", "photo_tree_id", "photoTreeId",
        "tag_id", "tagId", "tag_ids", "tagIds", "tag_uuid", "event_id", "eventId", "event_ids", "eventIds",
        "album_id", "albumId", "album_ids", "albumIds", "gallery_id", "galleryId", "gallery_ids", "galleryIds",
        "tree", "trees", "fototree", "fotoTree", "foto_tree", "photo_tree", "tag", "tags", "event", "events",
        "album", "albums", "gallery", "galleries", "event_tag", "eventTag", "event_tags", "eventTags"
    )
    associationKeys.forEach { key ->
        if (has(key) && !isNull(key)) {
            observedAssociationFields += key
            collectIds(opt(key), ids)
        }
    }
    walkObjects { obj ->
        for (key in obj.keys()) {
            val normalized = key.lowercase(Locale.US).replace("-", "_")
            // This is substring matching, so "tagIds", "eventTag" and any other key containing
            // these fragments qualify.
            if (listOf("tag", "tree", "event", "album", "gallery", "fototree", "photo_tree").any { it in normalized }) {
                val value = obj.opt(key)
                if (value != null && value != JSONObject.NULL) {
                    observedAssociationFields += key
                    collectIds(value, ids)
                }
            }
        }
    }
    return ids
}

/**
 * Returns normalized, non-blank names gathered from name-like fields anywhere in the record, up to
 * depth 8.
 */
private fun JSONObject.recordTreeNames(observedAssociationFields: MutableSet<String>): Set<String> {
    val names = linkedSetOf<String>()
    fun collect(value: Any?, depth: Int = 0) {
        if (depth > 8 || value == null || value == JSONObject.NULL) return
        when (value) {
            is JSONArray -> for (index in 0 until value.length()) collect(value.opt(index), depth + 1)
            is JSONObject -> {
                val scalarKeys = listOf("nickname", "nick_name", "tag_nickname", "tagNickname", "name", "alias", "title", "label", "slug", "value", "tag_name", "tagName", "tree_name", "treeName", "event_name", "eventName", "album_name", "albumName", "gallery_name", "galleryName")
                var emittedScalar = false
                scalarKeys.forEach { key ->
                    if (value.has(key) && !value.isNull(key)) {
                        emittedScalar = true
                        collect(value.opt(key), depth + 1)
                    }
                }
                // Objects with any known name key are searched only through those keys, so ids and
                // other fields do not leak into names. Only objects with none of them are searched
                // through every key.
                if (!emittedScalar) value.keys().forEach { key -> collect(value.opt(key), depth + 1) }
            }
            is String -> {
                val trimmed = value.trim()
                if (trimmed.isBlank() || trimmed == "null") return
                if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                    runCatching { if (trimmed.startsWith("[")) JSONArray(trimmed) else JSONObject(trimmed) }.getOrNull()?.let {
                        collect(it, depth + 1)
                        // A string that parsed as JSON is handled only through its parsed content
                        // and is not also added as raw text.
                        return
                    }
                }
                names += trimmed
                // The whole string is kept and its parts are added too, so "Bali, Lombok" yields
                // "Bali, Lombok", "Bali" and "Lombok".
                trimmed.split(Regex("[,;|\\n]+"))
                    .map { it.trim() }
                    .filter(String::isNotBlank)
                    .forEach(names::add)
            }
            else -> value.toString().trim().takeIf { it.isNotBlank() && it != "null" }?.let(names::add)
        }
    }
    listOf(
        "tree_name", "treeName", "tree_title", "treeTitle", "fototree_name", "fotoTreeName", "photo_tree_name", "photoTreeName",
        "event_name", "eventName", "event_title", "eventTitle", "album_name", "albumName", "gallery_name", "galleryName",
        "tag_name", "tagName", "tag_nickname", "tagNickname", "tag_nicknames", "tagNicknames", "tags_nicknames",
        "tagsNicknames", "tag_names", "tagNames", "tag_alias", "tagAlias", "tag_aliases", "tagAliases"
    ).forEach { key ->
        if (has(key) && !isNull(key)) {
            observedAssociationFields += key
            collect(opt(key))
        }
    }
    // These container keys are searched without being recorded as observed fields. A JSON null
    // becomes JSONObject.NULL, which collect ignores.
    listOf("tree", "trees", "fototree", "fotoTree", "foto_tree", "photo_tree", "event", "events", "album", "albums", "gallery", "galleries", "tag", "tags").forEach { key ->
        opt(key)?.let { collect(it) }
    }
    walkObjects { obj ->
        for (key in obj.keys()) {
            val normalized = key.lowercase(Locale.US).replace("-", "_")
            // Only lowercasing and hyphen replacement are applied, so camelCase names appear as
            // run-together forms such as "tagnicknames". For example, "event_name" and "treeAlias"
            // both qualify through the second clause.
            val isNameField = normalized in setOf("tag_nicknames", "tagnicknames", "tag_nickname", "tagnickname", "tags_nicknames", "tagsnicknames", "tag_names", "tagnames", "tag_alias", "tagalias", "tag_aliases", "tagaliases") ||
                (("tag" in normalized || "tree" in normalized || "event" in normalized || "album" in normalized || "gallery" in normalized) && ("nickname" in normalized || "alias" in normalized || normalized.endsWith("_name")))
            if (isNameField) {
                observedAssociationFields += key
                collect(obj.opt(key))
            }
        }
    }
    return names.map(FotoYuApi::normalizeRankingText).filter(String::isNotBlank).toSet()
}
