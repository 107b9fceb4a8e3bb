package com.mimevex.android.data

import java.io.IOException
import java.net.URI
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

private data class Candidate(
    val identity: String,
    val preview: String,
    val original: String,
    val stableRef: String,
    val score: Int
)
private data class Context(
    val preview: String? = null,
    val original: String? = null,
    val stableRef: String? = null
)

object FotoYuApi {
    private const val WEB = "https://www.fotoyu.com"

    data class TreeSearchResult(
        val ok: Boolean,
        val message: String,
        val trees: List<Tree> = emptyList(),
        val count: Int = trees.size
    )

    data class CreationMedia(
        val previewUrl: String,
        val downloadUrl: String,
        val stableRef: String = ""
    )

    data class Tree(
        val id: String,
        val name: String,
        val createdAt: String? = null,
        val eventName: String? = null,
        val eventId: String? = null
    )

    private data class TreeCacheEntry(
        val savedAtMillis: Long,
        val trees: List<Tree>,
        val count: Int
    )

    private val treeSearchCache = ConcurrentHashMap<String, TreeCacheEntry>()
    private val treeSearchLock = Any()

    private var activeTreeSearchCall: okhttp3.Call? = null
    private var treeSearchGeneration = 0L

    /**
     * Bumping the generation invalidates every search in progress, including one that has not yet
     * registered its call.
     */
    fun cancelTreeSearch() {
        synchronized(treeSearchLock) {
            treeSearchGeneration++
            activeTreeSearchCall?.cancel()
            activeTreeSearchCall = null
        }
    }

    fun invalidateTreeSearchCache(query: String? = null) {
        // Keys are trimmed and lowercased with Locale.US, so "  Wedding " removes the entry for
        // "wedding".
        if (query == null) treeSearchCache.clear()
        else treeSearchCache.remove(query.trim().lowercase(Locale.US))
    }

    private fun parseTreeSearchResponse(
        q: String,
        limitValue: Int,
        code: Int,
        body: String,
        source: String
    ): TreeSearchResult? = when (code) {
        in 200..299 -> {
            val root = runCatching { JSONObject(body) }.getOrNull()
            // Falls back to a top-level array body; if neither parses, the empty array yields the
            // "not found" result.
            val array = extractTreeArray(root) ?: runCatching { JSONArray(body) }.getOrElse { JSONArray() }
            val items = buildList { for (i in 0 until array.length()) treeFrom(array.optJSONObject(i))?.let(::add) }
            val ranked = rankTrees(items, q)
                .take(limitValue)
            val message = if (ranked.isEmpty()) "FotoTree tidak ditemukan" else "${ranked.size} FotoTree ditemukan"
            TreeSearchResult(true, if (source.isBlank()) message else "$message • $source", ranked, ranked.size)
        }
        // Any other non-2xx status gives null, leaving its handling to the caller.
        401, 403 -> TreeSearchResult(false, "Session FotoYu sudah berakhir. Silakan login kembali.")
        else -> null
    }

    private fun rawTreeSearch(base: String, path: String, token: String, generation: Long, runnerProxy: Boolean = false): Pair<Int, String> {
        val url = URI(base.trim().removeSuffix("/") + path).toURL().toString()
        val origin = if (runnerProxy) URI(base.trim()).let { "${it.scheme}://${it.authority}" } else WEB
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/json")
            .header("User-Agent", "MimeVex-Android/2.9.118")
            .header("Origin", origin)
            .header("Referer", "$origin/")
            .header("Authorization", "Bearer $token")
            .header("Cache-Control", "no-store")
            .build()
        val call = MimeVexHttpClient.treeSearchClient.newCall(request)
        // Checking the generation before registering the call means a search started before
        // cancelTreeSearch throws here instead of running.
        synchronized(treeSearchLock) {
            if (generation != treeSearchGeneration) {
                call.cancel()
                throw java.util.concurrent.CancellationException("Pencarian FotoTree dibatalkan")
            }
            activeTreeSearchCall = call
        }
        return try {
            call.execute().use { response ->
                val body = response.body?.string().orEmpty()
                // Reject search responses larger than 2 MiB.
                if (body.toByteArray().size > 2 * 1024 * 1024) {
                    throw IOException("Respons pencarian terlalu besar; silakan coba kata kunci yang lebih spesifik.")
                }
                // Checked again after the body is read, so a search cancelled mid-flight is
                // discarded even if its call had already completed.
                synchronized(treeSearchLock) {
                    if (generation != treeSearchGeneration) throw java.util.concurrent.CancellationException("Pencarian FotoTree dibatalkan")
                }
                response.code to body
            }
        } finally {
            // Cleared only if still ours; a newer search may already have registered its own call.
            synchronized(treeSearchLock) { if (activeTreeSearchCall === call) activeTreeSearchCall = null }
        }
    }

    fun findCreationMedia(
        baseUrl: String,
        token: String,
        fileName: String,
        treeId: String,
        identifiers: List<String>
    ): CreationMedia? {
        if (token.isBlank() || fileName.isBlank()) return null
        // Any exception, including malformed JSON, results in null.
        return runCatching {
            val path = "/gs/v5/creations?page=1&limit=100&filter=all&sort_by=created_at&sort_dir=desc"
            val (code, body) = raw(baseUrl, "GET", path, null, token)
            if (code !in 200..299) return null
            val root = JSONObject(body)
            val normName = fileName.substringAfterLast('/').lowercase(Locale.US)
            // "dir/IMG_01.JPG" gives name "img_01.jpg" and stem "img_01"; with no dot the stem
            // equals the name.
            val normStem = normName.substringBeforeLast('.', normName)
            val identifierSet = identifiers
                .map { it.trim().lowercase(Locale.US) }
                .filter { it.isNotBlank() }
                .toSet()
            val targetTree = treeId.trim().lowercase(Locale.US)
            val candidates = mutableListOf<Candidate>()

            fun walk(value: Any?, inherited: Context, depth: Int, artistNarrow: Boolean = false) {
                if (depth > 8) return
                when (value) {
                    is JSONArray -> for (index in 0 until value.length()) walk(value.opt(index), inherited, depth + 1, artistNarrow)
                    is JSONObject -> {
                        val keys = value.keys().asSequence().toSet()
                        // Once an artist-like kind is seen, the narrow flag is inherited by every
                        // descendant.
                        val nextArtistNarrow = artistNarrow ||
                            listOf("kind", "type", "source", "source_type", "sourceType", "category")
                                .any { key -> value.optString(key, "").matches(Regex("(?i)artis|artist|foto[-_ ]?artis|koleksi[-_ ]?artis")) }
                        // Missing URL fields inherit from ancestors, so a nested entry can use its
                        // parent's preview or download link.
                        val context = Context(
                            preview = firstString(value, listOf("preview_url", "previewUrl", "watermarked_url", "watermarkedUrl", "thumbnail_url", "thumbnailUrl", "thumb_url", "watermarked_image", "watermark_url", "preview", "thumb", "display_watermarked_url")) ?: inherited.preview,
                            original = firstString(value, listOf("original_download_url", "originalDownloadUrl", "download_url", "downloadUrl", "original_url", "originalUrl", "high_res_url", "highResUrl", "url", "download")) ?: inherited.original,
                            stableRef = firstString(value, listOf("picture_id", "pictureId", "storage_key", "storageKey", "object_key", "objectKey", "r2_key", "r2Key", "asset_id", "assetId", "media_id", "mediaId")) ?: inherited.stableRef
                        )
                        // Only objects with an id, code or ref, or under artist scope, contribute
                        // match values; artist scope reads name fields only.
                        val entryScope = nextArtistNarrow || value.has("id") || value.has("code") || value.has("ref")
                        val values = mutableSetOf<String>()
                        when {
                            !entryScope -> Unit
                            nextArtistNarrow -> listOf("registeredName", "registered_name", "picture_name", "pictureName", "filename", "orig_filename", "name", "title").forEach { addSearchValues(value.opt(it), values) }
                            else -> value.keys().forEach { addSearchValues(value.opt(it), values) }
                        }
                        val treeMatch = values.contains(targetTree)
                        // An artist-scoped object that does not match the tree prunes its whole
                        // subtree.
                        if (nextArtistNarrow && !treeMatch) return
                        // Substring matches need 18 or more characters, so short tokens cannot
                        // match inside a file name.
                        val nameMatch = values.any { it == normName || it == normStem || (it.length >= 18 && normName.contains(it)) }
                        val idMatch = identifierSet.any { it in values }
                        if (treeMatch && (nameMatch || idMatch || value.has("id"))) {
                            val identity = listOf("project_id", "projectId", "event_id", "eventId", "id", "code")
                                .map { value.optString(it, "").trim().lowercase(Locale.US) }
                                .firstOrNull { it.isNotBlank() } ?: normName
                            val preview = context.preview.orEmpty()
                            val original = context.original.orEmpty()
                            // treeMatch is always true here, so the score is at least 5. For
                            // example, a name match with both URLs scores 1+4+5+1+2 = 13, and an
                            // id match with both URLs scores 11.
                            val score = 1 + (if (treeMatch) 4 else 0) + (if (nameMatch) 5 else 0) + (if (idMatch) 3 else 0) +
                                (if (preview.isNotBlank()) 1 else 0) + (if (original.isNotBlank()) 2 else 0)
                            candidates += Candidate(identity, preview, original, context.stableRef.orEmpty(), score)
                        }
                        // If the object has collection-like keys, only those keys are walked;
                        // otherwise every key is walked.
                        val sensitiveCollection = nextArtistNarrow || keys.any { it.matches(Regex("(?i)files|media|previews|downloads|creations|items|results|data|rows|list|pictures|photos|assets|highResFiles")) }
                        value.keys().forEach { key ->
                            val inTreeScope = targetTree.isBlank() || treeMatch || sensitiveCollection
                            if (!sensitiveCollection || key.matches(Regex("(?i)files|media|previews|downloads|creations|items|results|data|rows|list|pictures|photos|assets|highResFiles"))) {
                                walk(value.opt(key), context, depth + 1, nextArtistNarrow)
                            }
                        }
                    }
                }
            }
            walk(root, Context(), 0)
            // On tied scores the first candidate in walk order wins.
            val best = candidates.maxByOrNull { it.score } ?: return null
            val related = candidates.filter { it.identity == best.identity }
            // The best candidate's URL is tried first, then those of other candidates sharing its
            // identity.
            val resolvedPreviewUrl = (sequenceOf(best.preview) + related.asSequence().map { it.preview })
                .firstOrNull { isStableFotoYuMediaUrl(it) }
                .orEmpty()
            val downloadUrl = (sequenceOf(best.original) + related.asSequence().map { it.original })
                .firstOrNull { isStableFotoYuMediaUrl(it) }
                .orEmpty()
            // Both URLs are required; a match with only one gives null.
            if (resolvedPreviewUrl.isNotBlank() && downloadUrl.isNotBlank()) {
                CreationMedia(resolvedPreviewUrl, downloadUrl, best.stableRef)
            } else {
                null
            }
        }.getOrNull()
    }

    private fun addSearchValues(value: Any?, into: MutableSet<String>) {
        when (value) {
            is String -> value.trim().takeIf { it.isNotBlank() }?.let { into.add(it.lowercase(Locale.US)) }
            is Number -> into.add(value.toString().lowercase(Locale.US))
            is JSONArray -> for (i in 0 until value.length()) addSearchValues(value.opt(i), into)
            is JSONObject -> listOf("id", "tag_id", "tagId", "tree_id", "treeId", "event_id", "eventId", "album_id", "albumId")
                .forEach { key -> if (value.has(key)) addSearchValues(value.opt(key), into) }
        }
    }

    private fun firstString(obj: JSONObject, keys: List<String>): String? {
        for (key in keys) {
            val value = obj.opt(key)
            // The literal text "null" counts as absent.
            if (value is String && value.isNotBlank() && value != "null") return value.trim()
        }
        return null
    }
}
