package com.mimevex.android.data

import java.net.URI
import java.text.Normalizer
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object FotoYuApi {

    /**
     * Recursively scans nested JSON for media entries and adds a scored candidate for every entry
     * whose ids, file name or tree match the wanted creation without conflicting with the wanted tree.
     */
    private fun walkCreationMedia(
        wantedIds: Set<String>,
        wantedName: String,
        wantedStem: String,
        wantedTree: String,
        candidates: MutableList<FindCreationMediaCandidate>,
        value: Any?,
        inherited: FindCreationMediaContext,
        depth: Int,
        eventBranch: Boolean
    ) {
        // Recursion stops past depth 18, so deeply nested or hostile JSON cannot overflow the
        // stack; entries below that depth are never scored.
        if (depth > 18) return
        when (value) {
            is JSONObject -> {
                // Copies of the inherited sets, so ids, titles and trees found here reach only
                // this object's descendants and never its siblings.
                val titles = inherited.titles.toMutableSet()
                val ids = inherited.ids.toMutableSet()
                val directIds = LinkedHashSet<String>()
                val trees = inherited.trees.toMutableSet()
                // The title is read before the key scan so the bare "id" check below can see it.
                // For example, "a/b/IMG_1.JPG" adds "img_1.jpg" and "stem:img_1".
                firstString(value, listOf("title", "file_name", "fileName", "filename", "name"))?.let { title ->
                    val normalized = title.substringAfterLast('/').lowercase(Locale.US)
                    titles += normalized
                    titles += "stem:" + normalized.substringBeforeLast('.', normalized)
                }
                val keys = value.keys()
                while (keys.hasNext()) {
                    val key = keys.next() as String
                    val normalized = key.lowercase(Locale.US).replace("-", "_")
                    val compact = normalized.replace("_", "")
                    val child = value.opt(key)
                    // A bare "id" counts as a media id only when this object or an ancestor has a
                    // title, or this object has a content or preview key. Otherwise any tag or
                    // user id would match.
                    if (compact in setOf("photoid", "creationid", "itemid", "fileid", "contentid") || (compact == "id" && (titles.isNotEmpty() || listOf("contents", "content", "file", "media", "thumbnail", "preview").any { value.has(it) }))) {
                        addValues(child, ids)
                        addValues(child, directIds)
                    }
                    if (compact in setOf("tagid", "tagids", "treeid", "treeids", "fototreeid", "eventid", "albumid")) addValues(child, trees)
                }
                // Inside a tag, tree, event or album branch, the object's own id names a tree
                // rather than a media entry.
                if (eventBranch && value.has("id")) addValues(value.opt("id"), trees)

                val preview = firstString(value, listOf("thumbnail_url", "thumbnailUrl", "thumb_url", "thumbUrl", "preview_url", "previewUrl", "image_url", "imageUrl", "thumbnail", "preview", "image", "url", "src", "href"))
                val original = firstString(value, listOf("original_url", "originalUrl", "original_link", "originalLink", "full_url", "fullUrl", "content_url", "contentUrl", "download_url", "downloadUrl", "source_url", "sourceUrl", "file_url", "fileUrl", "original", "content"))
                if (preview != null || original != null) {
                    val idMatch = ids.intersect(wantedIds).isNotEmpty()
                    val nameMatch = titles.contains(wantedName) || titles.contains("stem:$wantedStem")
                    val treeMatch = wantedTree.isNotBlank() && trees.contains(wantedTree)
                    // An entry that names other trees but not the wanted one is rejected even when
                    // its id matches.
                    val treeConflict = wantedTree.isNotBlank() && trees.isNotEmpty() && !treeMatch
                    // A tree match alone scores 20 and never reaches the threshold of 50. An id or
                    // name match is always required, and the tree only raises the rank, for
                    // example 100 + 20 = 120.
                    val score = (if (idMatch) 100 else 0) + (if (nameMatch) 50 else 0) + (if (treeMatch) 20 else 0)
                    if (score >= 50 && !treeConflict) {
                        // Preference order: a wanted id set on this object, then any id set on
                        // this object, then a wanted id inherited from an ancestor, else "".
                        val exactId = directIds.intersect(wantedIds).firstOrNull() ?: directIds.firstOrNull() ?: ids.intersect(wantedIds).firstOrNull().orEmpty()
                        val signature = "${ids.sorted()}|${titles.sorted()}|${trees.sorted()}"
                        candidates += FindCreationMediaCandidate(score, signature, exactId, preview, original)
                    }
                }
                val childKeys = value.keys()
                while (childKeys.hasNext()) {
                    val key = childKeys.next() as String
                    val normalized = key.lowercase(Locale.US).replace("-", "_")
                    val child = value.opt(key)
                    val isEventBranch = normalized in setOf("tags","tag","trees","tree","event","events","album","albums","fototree","photo_tree")
                    walkCreationMedia(wantedIds, wantedName, wantedStem, wantedTree, candidates, child, FindCreationMediaContext(titles, ids, trees), depth + 1, isEventBranch)
                }
            }
            is JSONArray -> for (index in 0 until value.length()) walkCreationMedia(wantedIds, wantedName, wantedStem, wantedTree, candidates, value.opt(index), inherited, depth + 1, eventBranch)
        }
    }

    /** True for plain https FotoYu or Google media URLs that carry no signed or expiring query parameters. */
    private fun isStableFotoYuMediaUrl(raw: String): Boolean = runCatching {
        val uri = URI(raw)
        val host = uri.host?.lowercase(Locale.US).orEmpty()
        val allowedHost = host == "fotoyu.com" || host.endsWith(".fotoyu.com") || host == "googleusercontent.com" || host.endsWith(".googleusercontent.com")
        val dynamicNames = setOf("signature","expires","awsaccesskeyid","x-amz-signature","x-amz-credential","x-amz-expires","x-goog-signature","x-goog-credential","x-goog-expires","upload_key","uploadkey")
        // A port of -1 means no explicit port. Only parameter names are checked,
        // case-insensitively, and values are ignored.
        uri.scheme == "https" && allowedHost && uri.userInfo == null && uri.port == -1 &&
            uri.path?.contains("/gs/v3/creations/link") != true && uri.path?.contains("/upload-url") != true &&
            (uri.rawQuery ?: "").split('&').none { it.substringBefore('=').lowercase(Locale.US) in dynamicNames }
    }.getOrDefault(false)

    suspend fun getTreeDownloadRanking(
        baseUrl: String,
        token: String,
        tree: Tree
    ): TreeDownloadRanking = withContext(Dispatchers.IO) {
        getTreeDownloadRankingBlock(token, tree, baseUrl)
    }

    /**
     * For example, " Café-Été! " becomes "cafe ete": accents are stripped and each run of other
     * characters becomes one space.
     */
    private fun normalizeRankingText(value: String): String =
        Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}"), "")
            .lowercase(Locale.US)
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()

    /**
     * Membaca halaman analisis FotoYu dan menghitung foto yang masuk "Ditemukan Oleh"
     * pada hari ini.
     */
    fun getFoundByToday(baseUrl: String, token: String): FoundByResult {
        if (token.isBlank()) return FoundByResult(null, "Login FotoYu diperlukan", false)
        return try {
            val zone = ZoneId.systemDefault()
            // Local midnight of today, in the device time zone.
            val start = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()
            val end = System.currentTimeMillis()
            // Shared across pages, so a record that shifts onto the next page while paging is
            // counted only once.
            val scannedRecordIds = HashSet<String>()
            var accuracy5Plus = 0
            var accuracy5Minus = 0
            var confirmed = 0
            var photoCount = 0
            var scannedRecords = 0
            var pagesChecked = 0

            // At most 100 pages of 20. Stopping early relies on the newest-first sort order.
            for (page in 1..100) {
                val path = "/gs/v5/creations?page=$page&limit=20&filter=all&sort_by=created_at&sort_dir=desc"
                val (code, body) = raw(baseUrl, "GET", path, null, token)
                if (code == 401 || code == 403) return FoundByResult(null, "Session FotoYu sudah berakhir", false)
                if (code !in 200..299) return FoundByResult(null, "HTTP $code — ${shorten(body)}", false)
                val root = runCatching { JSONObject(body) }.getOrNull()
                    ?: return FoundByResult(null, "Respons analisis FotoYu bukan JSON yang valid", false)
                val pageResult = parseFoundByPage(root, start, end, scannedRecordIds)
                accuracy5Plus += pageResult.stats.accuracy5Plus
                accuracy5Minus += pageResult.stats.accuracy5Minus
                confirmed += pageResult.stats.confirmed
                photoCount += pageResult.stats.photoCount
                scannedRecords += pageResult.recordCount
                pagesChecked += 1

                // A short page is taken as the last one. recordCount is the number of distinct
                // ids, so duplicate or nested records can also end paging early.
                if (pageResult.recordCount < 20 || pageResult.entirePageOlderThanToday) break
            }

            val summary = FoundByStats(accuracy5Plus, accuracy5Minus, confirmed, photoCount)
            val message = if (photoCount > 0) {
                "Foto hari ini • $photoCount foto • $pagesChecked halaman diperiksa"
            } else {
                "Tidak ada foto hari ini • $scannedRecords data diperiksa"
            }
            FoundByResult(summary, message, true)
        } catch (e: Exception) {
            FoundByResult(null, "Gagal membaca Ditemukan Oleh: ${e.message ?: e.javaClass.simpleName}", false)
        }
    }

    /** Counts today's photos on one page and reports whether every record on it is older than today. */
    private fun parseFoundByPage(
        root: Any,
        start: Long,
        end: Long,
        scannedRecordIds: MutableSet<String>
    ): FoundByPageResult {
        var accuracy5Plus = 0
        var accuracy5Minus = 0
        var confirmed = 0
        var photoCount = 0
        val recordDates = LinkedHashMap<String, Long?>()

        fun firstText(obj: JSONObject, vararg keys: String): String = keys
            .firstNotNullOfOrNull { key ->
                if (obj.has(key) && !obj.isNull(key)) obj.opt(key)?.toString()?.trim()?.takeIf { it.isNotEmpty() && it != "null" } else null
            }.orEmpty()

        // original_at takes priority and created_at is the fallback. Null means neither value
        // could be read.
        fun recordDate(obj: JSONObject): Long? =
            analyticsDateMillis(obj.opt("original_at"))
                ?: analyticsDateMillis(obj.opt("created_at"))

        fun looksLikeCreation(obj: JSONObject, id: String): Boolean =
            id.isNotBlank() && (
                obj.has("content_type") || obj.has("video_url") || obj.has("found_count") ||
                obj.has("original_at") || obj.has("created_at") || obj.has("title") ||
                obj.has("file_name") || obj.has("filename") || obj.has("name")
            )

        fun walk(value: Any?) {
            when (value) {
                is JSONObject -> {
                    val id = firstText(value, "id", "creation_id", "photo_id", "file_id", "document_id")
                    if (looksLikeCreation(value, id)) {
                        val foundDate = recordDate(value)
                        recordDates[id] = foundDate
                        if (foundDate != null && foundDate in start..end) {
                            val firstVisit = scannedRecordIds.add(id)
                            val mediaType = firstText(value, "media_type", "content_type", "file_type", "type").lowercase(Locale.US)
                            val filename = firstText(value, "title", "file_name", "fileName", "filename", "name").lowercase(Locale.US)
                            val text = (mediaType + " " + filename)
                            // Extensions are matched even when followed by a query, for example
                            // "clip.mp4?x=1".
                            val isPhoto = !text.contains("video") && !filename.matches(Regex(".*\\.(mp4|mov|webm|avi|mkv)(\\?.*)?$"))
                            if (firstVisit && isPhoto) {
                                photoCount += 1
                                // Only real booleans count. A missing or non-boolean value adds to
                                // neither accuracy counter.
                                if (value.opt("accuracy_5_minute") as? Boolean == true) accuracy5Plus += 1
                                if (value.opt("accuracy_5_minute") as? Boolean == false) accuracy5Minus += 1
                                if (value.opt("accuracy_confirmed") as? Boolean == true) confirmed += 1
                            }
                        }
                    }
                    // Nested objects are still walked after a match, so a creation inside another
                    // creation is counted as well.
                    value.keys().forEach { key ->
                        val nested = value.opt(key)
                        if (nested is JSONObject || nested is JSONArray) walk(nested)
                    }
                }
                is JSONArray -> for (i in 0 until value.length()) walk(value.opt(i))
            }
        }

        walk(root)
        // Any record with an unknown date, or an empty page, keeps paging going.
        val onlyOlderRecords = recordDates.values.isNotEmpty() && recordDates.values.all { it != null && it < start }
        return FoundByPageResult(FoundByStats(accuracy5Plus, accuracy5Minus, confirmed, photoCount), recordDates.size, onlyOlderRecords)
    }
}
