/*
 * Wraps the FotoYu HTTP API for the app: a reachability test, login with optional TOTP, a profile
 * fetch, FotoTree search, finding the media links of one creation, and counting today's found-by
 * photos. Two transports are used. raw() does a blocking HttpURLConnection exchange and returns
 * the status and body, which request() turns into a Result holding tokens and a parsed Account.
 * Tree search uses an OkHttp call instead, so it can be cancelled; treeSearchLock, a generation
 * counter and the active call make each new search or cancelTreeSearch discard the older one.
 * Response shapes vary, so parsing walks nested JSON with fallback key lists and depth caps. The
 * network calls other than getTreeDownloadRanking block the calling thread.
 */
package com.mimevex.android.data

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLEncoder
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * One match found by findCreationMedia's walk. identity groups entries of the same project or
 * item, and preview and original are the entry's own or inherited links, possibly empty. stableRef
 * is the first storage-style id seen, and score decides which entry wins.
 */
private data class Candidate(
    val identity: String,
    val preview: String,
    val original: String,
    val stableRef: String,
    val score: Int
)
/**
 * Holds the links passed down the JSON tree during findCreationMedia's walk. A null field means
 * neither the current object nor any ancestor supplied that link, so a child falls back to its
 * nearest ancestor's value.
 */
private data class MediaLinkContext(
    val preview: String? = null,
    val original: String? = null,
    val stableRef: String? = null
)

private data class FindCreationMediaCandidate(
    val score: Int,
    val identity: String,
    val stableRef: String,
    val preview: String?,
    val original: String?
)

/**
 * Every set defaults to empty, so FindCreationMediaContext() holds no titles, ids or trees.
 */
private data class FindCreationMediaContext(
    val titles: Set<String> = emptySet(),
    val ids: Set<String> = emptySet(),
    val trees: Set<String> = emptySet()
)

object FotoYuApi {
    const val DEFAULT_BASE_URL = ""
    /**
     * These endpoint paths are appended to the normalized base by raw(). login tries OAUTH first
     * and uses GS_LOGIN as a fallback or for TOTP codes.
     */
    private const val OAUTH = "/oauth/v4/login"
    private const val GS_LOGIN = "/gs/v2/auth/login"
    /**
     * request() compares the path against this same text, written as a literal, to allow success
     * without a token, so the two must stay equal.
     */
    private const val PROFILE = "/member/v1/gs/auth/self"
    private const val TREE_SEARCH = "/tree/v1/trees/search"
    /**
     * Guards activeTreeSearchCall and treeSearchGeneration together. Every read or write of either
     * happens while holding this lock, so a search can compare its generation and register its
     * call in one step.
     */
    private val treeSearchLock = Any()
    /**
     * The OkHttp call of the tree search that is running now, or null. rawTreeSearch sets it and
     * clears it only while it still holds that same call.
     */
    private var activeTreeSearchCall: Call? = null
    /**
     * Raised by each new search and by cancelTreeSearch. A search captures the value when it
     * starts; once the counter moves on, that search's requests are cancelled or its results are
     * discarded with CancellationException.
     */
    private var treeSearchGeneration = 0L

    /** Membatalkan pencarian FotoTree yang sedang berjalan. */
    fun cancelTreeSearch() {
        synchronized(treeSearchLock) {
            // Raising the generation makes an in-flight search fail its next check in
            // rawTreeSearch, even when its call was not yet registered and so cannot be cancelled
            // below.
            treeSearchGeneration += 1
            activeTreeSearchCall?.cancel()
            activeTreeSearchCall = null
        }
    }

    /** Tes koneksi endpoint; kode error HTTP tidak dianggap sebagai DNS gagal. */
    fun testConnection(baseUrl: String): Result {
        // The trailing slash is dropped so URI parsing and raw() see the same base. A base without
        // a scheme parses as a bare path with a null host and gets the invalid-URL result.
        val clean = normalizeBaseUrl(baseUrl)
        val host = runCatching { URI(clean).host.orEmpty() }.getOrDefault("")
        if (host.isBlank()) {
            return Result(
                false,
                "URL API tidak valid. Contoh: https://api.fotoyu.com"
            )
        }

        return try {
            // A GET on the root path with no token; only the status matters for reachability.
            val response = raw(clean, "GET", "/", null, null)
            // Any status from 200 to 499, including 401 or 404, proves the server answered, so it
            // counts as reachable. 5xx and codes outside that range are reported as failures with
            // the shortened body appended.
            if (response.first in 200..499) {
                Result(
                    true,
                    "API dapat dijangkau • HTTP ${response.first}$host",
                    stage = "API"
                )
            } else {
                Result(
                    false,
                    "API merespons HTTP ${response.first}$host${shorten(response.second)}",
                    stage = "API"
                )
            }
        } catch (error: UnknownHostException) {
            Result(
                false,
                "DNS gagal: $host tidak dapat ditemukan."
            )
        } catch (error: ConnectException) {
            Result(false, "Server tidak dapat dihubungi: $host")
        } catch (error: SocketTimeoutException) {
            Result(false, "Timeout saat menghubungi $host")
        } catch (error: Exception) {
            Result(
                false,
                "Tes API gagal: ${error.message ?: error.javaClass.simpleName}"
            )
        }
    }

    /**
     * Pola login FotoYu:
     * 1. Tanpa kode MFA: OAuth v4 identifier/password, lalu fallback GS login bila bukan HTTP 401/403.
     * 2. Dengan kode MFA: GS login identifier/password/mfa_method totp beserta kode 6 digit.
     */
    fun login(baseUrl: String, identifier: String, password: String, mfaCode: String?): Result {
        val base = normalizeBaseUrl(baseUrl)
        // The identifier is trimmed, but the password is sent exactly as typed, spaces included.
        val id = identifier.trim()
        if (id.isBlank() || password.isBlank()) {
            return Result(false, "Username/email dan password wajib diisi.")
        }

        if (!mfaCode.isNullOrBlank()) {
            // Non-digits are dropped before cutting to six, so '123 456' becomes '123456'. A code
            // such as '12345' stays too short and returns with requiresMfa set, so the screen
            // keeps asking for a code.
            val trimmedCode = mfaCode.filter { it.isDigit() }.take(6)
            if (trimmedCode.length != 6) {
                return Result(false, "Kode MFA/TOTP harus 6 digit.", requiresMfa = true)
            }
            val payload = JSONObject()
                .put("identifier", id)
                .put("password", password)
                .put("mfa_method", "totp")
                .put("", trimmedCode)
            // With a code, the OAuth endpoint is skipped entirely; only GS login carries the TOTP
            // fields.
            return request(base, "POST", GS_LOGIN, payload.toString(), null)
        }

        val oauthPayload = JSONObject()
            .put("identifier", id)
            .put("password", password)
        val oauth = request(base, "POST", OAUTH, oauthPayload.toString(), null)
        // requiresMfa can be true even for an error status, because request() sets it whenever the
        // body mentions MFA words. Such a reply stops here instead of trying GS login.
        if (oauth.ok || oauth.requiresMfa) return oauth
        // request() formats non-2xx replies as 'HTTP <code> — body', so this prefix test
        // recognises rejected credentials. Only other failures, such as 404 or 500, fall through
        // to GS login with the same credentials.
        if (oauth.message.startsWith("HTTP 401") || oauth.message.startsWith("HTTP 403")) {
            return oauth
        }

        val gsLoginPayload = JSONObject()
            .put("identifier", id)
            .put("password", password)
        return request(base, "POST", GS_LOGIN, gsLoginPayload.toString(), null)
    }

    fun getProfile(baseUrl: String, token: String): Result {
        // The token is sent as a Bearer header. request() reports success for this path when an
        // Account can be parsed, even though no access token comes back.
        return request(baseUrl, "GET", PROFILE, null, token)
    }

    fun searchTrees(
        baseUrl: String,
        token: String,
        query: String,
        page: Int = 1,
        limit: Int = 20,
        proxyBaseUrl: String? = null
    ): TreeSearchResult {
        val q = query.trim()
        // Queries shorter than two characters return ok=true with a hint and no results. They do
        // not touch the generation, so any running search continues.
        if (q.length < 2) return TreeSearchResult(true, "Ketik minimal 2 huruf.")
        // Claims a new generation and cancels the previous search's call before any network work,
        // so only the latest query can deliver results.
        val generation = synchronized(treeSearchLock) {
            treeSearchGeneration += 1
            activeTreeSearchCall?.cancel()
            activeTreeSearchCall = null
            treeSearchGeneration
        }
        // URLEncoder uses form encoding: spaces become '+' and non-ASCII letters become
        // percent-encoded UTF-8 bytes.
        val encoded = URLEncoder.encode(q, StandardCharsets.UTF_8.name())
        val safePage = page.coerceAtLeast(1)
        // A page below 1 becomes 1, and the limit is clamped to 1..20, so a limit of 50 sends 20.
        val safeLimit = limit.coerceIn(1, 20)
        // Collects each failed proxy attempt for the final error text. Each entry reads 'HTTP
        // code: body' or 'gagal: message'; entries are joined with ' | ' and capped at 700
        // characters.
        var attempts = ""

        // Jalur Worker MimeVex dicoba lebih dulu; kegagalannya dikumpulkan untuk pesan akhir.
        val proxy = proxyBaseUrl?.trim().orEmpty()
        if (proxy.isNotBlank()) {
            // The fixed host is tried first and the configured proxy second. distinct() drops the
            // second when both are the same, so that host is contacted once.
            val bases = listOf("https://tree-proxy.example", proxy)
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
            bases.forEachIndexed { index, base ->
                try {
                    val path = "/api/fotoyu/tree-search?name=$encoded&page=$safePage&limit=$safeLimit"
                    // runnerProxy makes the Origin and Referer headers use the proxy's own scheme
                    // and authority instead of WEB.
                    val response = rawTreeSearch(base, path, token, generation, runnerProxy = true)
                    // The label depends only on position. The fixed host is never blank, so it
                    // always stays at index 0.
                    val label = if (index == 0) "workers.dev" else "domain MimeVex"
                    // A non-null parse result (2xx, 401 or 403) ends the whole search at once. Any
                    // other status gives null and moves on to the next base.
                    searchTreesParseResponse(
                        q,
                        safeLimit,
                        response.first,
                        response.second,
                        label
                    )?.let { return it }
                    // Only statuses that give no result reach here. The shortened body keeps the
                    // cause visible in the final message.
                    attempts = listOf(
                        attempts,
                        "Worker MimeVex ($base) HTTP ${response.first}: ${shorten(response.second)}"
                    ).filter { it.isNotBlank() }.joinToString(" | ").take(700)
                } catch (cancelled: CancellationException) {
                    // Cancellation from rawTreeSearch must escape unchanged. Otherwise the generic
                    // catch below would record it as an ordinary failure and carry on.
                    throw cancelled
                } catch (error: Exception) {
                    // A failure caused by a newer search cancelling this call looks like any other
                    // exception. Checking the generation and the thread's interrupt flag turns it
                    // back into cancellation.
                    val current = synchronized(treeSearchLock) { treeSearchGeneration }
                    if (generation != current || Thread.currentThread().isInterrupted) {
                        throw CancellationException("Pencarian FotoTree diganti")
                    }
                    attempts = listOf(
                        attempts,
                        "Worker MimeVex ($base) gagal: ${error.message ?: error.javaClass.simpleName}"
                    ).filter { it.isNotBlank() }.joinToString(" | ").take(700)
                }
            }
        } else {
            // Without a proxy, this text still explains the missing path if the direct request
            // also fails.
            attempts = "Alamat Worker MimeVex belum dikonfigurasi."
        }

        return try {
            // The direct FotoYu request adds is_map=true, which the proxy path does not send.
            val path = "$TREE_SEARCH?name=$encoded&page=$safePage&limit=$safeLimit&is_map=true"
            // runnerProxy is false here, so Origin and Referer use the WEB address.
            val response = rawTreeSearch(baseUrl, path, token, generation)
            searchTreesParseResponse(
                q,
                safeLimit,
                response.first,
                response.second,
                "FotoYu langsung"
            )?.let { return it }
            // Reached for statuses other than 2xx, 401 and 403. Proxy failures are appended after
            // the direct one.
            TreeSearchResult(
                false,
                buildString {
                    append("FotoYu Tree HTTP ${response.first}${shorten(response.second)}")
                    if (attempts.isNotBlank()) append("; ").append(attempts)
                }
            )
        } catch (cancelled: CancellationException) {
            // Rethrown before the broader catches. On the JVM this is the type coroutines use for
            // cancellation, so callers see the search as cancelled rather than failed.
            throw cancelled
        } catch (error: UnknownHostException) {
            TreeSearchResult(
                false,
                buildString {
                    append("DNS FotoYu dan jalur Worker tidak dapat menemukan host.")
                    if (attempts.isNotBlank()) append(" Jalur Worker: ").append(attempts)
                }
            )
        } catch (error: InterruptedIOException) {
            // A timeout may coincide with a newer search having started. When the generation has
            // moved on, the timeout is rethrown as cancellation instead of being reported.
            val current = synchronized(treeSearchLock) { treeSearchGeneration }
            if (generation != current) throw CancellationException("Pencarian FotoTree diganti")
            TreeSearchResult(
                false,
                buildString {
                    append("Waktu tunggu pencarian FotoTree langsung habis.")
                    if (attempts.isNotBlank()) append(" Jalur Worker: ").append(attempts)
                    append(" Coba lagi atau gunakan jaringan lain.")
                }
            )
        } catch (error: Exception) {
            // Any other error becomes a failed result with the proxy attempts appended. This
            // includes the oversized-body IOException from rawTreeSearch.
            TreeSearchResult(
                false,
                buildString {
                    append("Pencarian FotoTree gagal: ${error.message ?: error.javaClass.simpleName}")
                    if (attempts.isNotBlank()) append("; jalur Worker: ").append(attempts)
                }
            )
        }
    }

    object PowerUpSpecs {
        const val full = "full-star"
        const val light = "light-star"
        const val sd = "sd"
        const val mockups = "mockups"
        const val escalate = "escalate"
        const val trash = "trash"
        const val holographic = "holographic"
        const val upscale = "upscale"
    }

    /**
     * The outcome shared by testConnection, login and getProfile. message is text for the user,
     * and requiresMfa tells the login screen to ask for a TOTP code. stage is 'API' in
     * testConnection and holds the request path for failed or MFA replies in request().
     */
    data class Result(
        val ok: Boolean,
        val message: String,
        val token: String? = null,
        val refreshToken: String? = null,
        val requiresMfa: Boolean = false,
        val stage: String? = null,
        val account: Account? = null
    )

    data class RefreshResult(
        val ok: Boolean,
        val token: String? = null,
        val refreshToken: String? = null,
        val message: String = ""
    )

    /**
     * Totals from getFoundByToday. accuracy5Plus counts today's photos whose accuracy_5_minute
     * flag is true, accuracy5Minus those where it is false, and confirmed those with
     * accuracy_confirmed true. A photo without these flags counts only in photoCount.
     */
    data class FoundByStats(
        val accuracy5Plus: Int = 0,
        val accuracy5Minus: Int = 0,
        val confirmed: Int = 0,
        val photoCount: Int = 0
    )

    /**
     * The defaults describe a not-yet-checked state with zeroed stats. getFoundByToday returns
     * stats = null with successful = false on any failure.
     */
    data class FoundByResult(
        val stats: FoundByStats? = FoundByStats(),
        val message: String = "Belum diperiksa",
        val successful: Boolean = true
    )

    /**
     * Built by parseAccount. Every text field is an empty string when not found, never null.
     */
    data class Account(
        val username: String = "",
        val email: String = "",
        val fullName: String = "",
        val nickname: String = "",
        val photo: String = "",
        val backgroundPhoto: String = "",
        val verified: Boolean = false,
        val location: String = "",
        val currencyID: String = ""
    )

    /**
     * findCreationMedia returns this only when both URLs passed isStableFotoYuMediaUrl. stableRef
     * may be empty.
     */
    data class CreationMedia(
        val previewUrl: String,
        val originalUrl: String,
        val stableRef: String = ""
    )

    // Collapses all whitespace runs to single spaces and caps the text at 1800 characters.
    private fun shorten(value: String): String {
        return value.replace(Regex("\\s+"), " ").trim().take(1_800)
    }

    /**
     * recordCount is the number of distinct creation ids seen on one page, not only today's.
     * Together with entirePageOlderThanToday, it drives getFoundByToday's stop rule.
     */
    private data class FoundByPageResult(
        val stats: FoundByStats,
        val recordCount: Int,
        val entirePageOlderThanToday: Boolean
    )

    data class TreeDownloadRank(
        val rank: Int,
        val photographerName: String,
        val downloadCount: Int,
        val photoCount: Int,
    )

    data class TreeDownloadRanking(
        val treeId: String,
        val treeName: String,
        val pagesRead: Int,
        val scanLimitReached: Boolean,
        val matchedPhotoCount: Int,
        val totalDownloads: Int,
        val unattributedDownloads: Int,
        val metricsAvailable: Boolean,
        val observedMetricFields: List<String>,
        val observedAssociationFields: List<String>,
        val message: String,
        val rows: List<TreeDownloadRank>,
    )

    /**
     * Every field after name has a default, so callers may give only the ids and name.
     */
    data class Tree(
        val id: String,
        val tagId: String,
        val name: String,
        val alias: String = "",
        val bio: String = "",
        val categoryName: String = "",
        val status: String = "",
        val hostFee: Double = 0.0,
        val coverUrl: String = "",
        val eventStartDate: String = "",
        val locationName: String = "",
        val locationJson: String = "",
        val profilePhotoUrl: String = "",
    )

    /**
     * total equals results.size after ranking and the limit, not a count reported by the server.
     * ok is true for a completed search even when results is empty.
     */
    data class TreeSearchResult(
        val ok: Boolean,
        val message: String,
        val results: List<Tree> = emptyList(),
        val total: Int = 0,
    )

    /**
     * Used as Origin and Referer for direct tree searches in rawTreeSearch.
     */
    private const val WEB = "https://www.fotoyu.com"




    private data class TreeCacheEntry(
        val savedAtMillis: Long,
        val trees: List<Tree>,
        val count: Int
    )

    private val treeSearchCache = ConcurrentHashMap<String, TreeCacheEntry>()



    fun invalidateTreeSearchCache(query: String? = null) {
        /**
         * A null query clears every entry. Otherwise only the key for the trimmed, US-lowercased
         * query is removed, so 'Fun Run ' removes 'fun run'.
         */
        if (query == null) treeSearchCache.clear()
        else treeSearchCache.remove(query.trim().lowercase(Locale.US))
    }

    /**
     * Turns one tree-search reply into a final result, or null when the caller should try another
     * path.
     */
    private fun searchTreesParseResponse(
        q: String,
        limitValue: Int,
        code: Int,
        body: String,
        source: String
    ): TreeSearchResult? = when (code) {
        in 200..299 -> {
            // The body may be an object that wraps the list somewhere inside, or a bare array. A
            // body that is neither gives an empty array, and thus an ok result saying nothing was
            // found.
            val root = runCatching { JSONObject(body) }.getOrNull()
            val array = extractTreeArray(root) ?: runCatching { JSONArray(body) }.getOrElse { JSONArray() }
            // Items that are not objects, or that lack an id or a name, are dropped by treeFrom.
            val items = buildList { for (i in 0 until array.length()) treeFrom(array.optJSONObject(i))?.let(::add) }
            // Ranking also filters: trees whose name does not match the query at all are removed
            // before the limit is applied.
            val ranked = rankTrees(items, q)
                .take(limitValue)
            val message = if (ranked.isEmpty()) "FotoTree tidak ditemukan" else "${ranked.size} FotoTree ditemukan"
            TreeSearchResult(true, if (source.isBlank()) message else "$message • $source", ranked, ranked.size)
        }
        // An expired token ends the search on whichever path saw it, a proxy included, without
        // trying the direct endpoint.
        401, 403 -> TreeSearchResult(false, "Session FotoYu sudah berakhir. Silakan login kembali.")
        else -> null
    }

    private fun rawTreeSearch(base: String, path: String, token: String, generation: Long, runnerProxy: Boolean = false): Pair<Int, String> {
        // URI parsing throws on a malformed base, and callers record that as a failed attempt.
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
        // The call is created before the lock is taken, so the generation check and the
        // registration below happen in one critical section.
        val call = MimeVexHttpClient.treeSearchClient.newCall(request)
        synchronized(treeSearchLock) {
            // A newer search or cancelTreeSearch may have run since this search took its
            // generation. In that case the call is never executed.
            if (generation != treeSearchGeneration) {
                call.cancel()
                throw CancellationException("Pencarian FotoTree dibatalkan")
            }
            // Registered so that cancelTreeSearch or the next search can cancel it mid-flight.
            activeTreeSearchCall = call
        }
        return try {
            call.execute().use { response ->
                val body = response.body?.string().orEmpty()
                // Reject search responses larger than 2 MiB.
                if (body.toByteArray().size > 2 * 1024 * 1024) {
                    // The size check runs only after the whole body has been read, and it counts
                    // UTF-8 bytes. searchTrees turns the IOException into a failed attempt or a
                    // failed result.
                    throw IOException("Respons pencarian terlalu besar; silakan coba kata kunci yang lebih spesifik.")
                }
                synchronized(treeSearchLock) {
                    // Checked again after the download, so a reply that arrives after a newer
                    // search started is discarded instead of returned.
                    if (generation != treeSearchGeneration) throw CancellationException("Pencarian FotoTree dibatalkan")
                }
                response.code to body
            }
        } finally {
            // Cleared only while it is still this call, because a newer search may already have
            // registered its own.
            synchronized(treeSearchLock) { if (activeTreeSearchCall === call) activeTreeSearchCall = null }
        }
    }

    /**
     * Looks up the preview and download links of one creation among the 100 newest creations. It
     * matches by file name, the caller's stable refs and the tree id, and returns null on any HTTP
     * error, parse failure or missing link.
     */
    fun findCreationMedia(
        apiBaseUrl: String,
        treeAuthToken: String,
        fileName: String,
        treeId: String,
        candidateStableRefs: List<String>
    ): CreationMedia? {
        // A blank token or file name returns null before any network call.
        if (treeAuthToken.isBlank() || fileName.isBlank()) return null
        // runCatching is inline, so the 'return null' statements inside it leave findCreationMedia
        // directly. Any thrown exception also ends as null through getOrNull.
        return runCatching {
            val path = "/gs/v5/creations?page=1&limit=100&filter=all&sort_by=created_at&sort_dir=desc"
            val (code, body) = raw(apiBaseUrl, "GET", path, null, treeAuthToken)
            if (code !in 200..299) return null
            val root = JSONObject(body)
            // 'photos/IMG_01.JPG' becomes the name 'img_01.jpg' and the stem 'img_01'. A name
            // without a dot keeps itself as the stem.
            val normName = fileName.substringAfterLast('/').lowercase(Locale.US)
            val normStem = normName.substringBeforeLast('.', normName)
            // The caller's refs are compared case-insensitively against the values collected from
            // each entry.
            val identifierSet = candidateStableRefs
                .map { it.trim().lowercase(Locale.US) }
                .filter { it.isNotBlank() }
                .toSet()
            // addSearchValues never stores blank strings, so a blank treeId can never match, and
            // the walk then yields no candidates.
            val targetTree = treeId.trim().lowercase(Locale.US)
            val candidates = mutableListOf<Candidate>()

            fun walk(value: Any?, inherited: MediaLinkContext, depth: Int, artistNarrow: Boolean = false) {
                // Anything nested deeper than 8 levels is ignored.
                if (depth > 8) return
                when (value) {
                    is JSONArray -> for (index in 0 until value.length()) walk(value.opt(index), inherited, depth + 1, artistNarrow)
                    is JSONObject -> {
                        val keys = value.keys().asSequence().toSet()
                        // The flag turns on when an object's kind, type, source or category field
                        // is wholly one of the artist words, ignoring case. Once on, it stays on
                        // for all descendants and switches them to the stricter artist rules
                        // below.
                        val nextArtistNarrow = artistNarrow ||
                            listOf("kind", "type", "source", "source_type", "sourceType", "category")
                                .any { key -> value.optString(key, "").matches(Regex("(?i)artis|artist|foto[-_ ]?artis|koleksi[-_ ]?artis")) }
                        // Each link falls back to the nearest ancestor's link, so an item inside a
                        // wrapper that carries URLs inherits them.
                        val context = MediaLinkContext(
                            preview = firstString(value, listOf("preview_url", "previewUrl", "watermarked_url", "watermarkedUrl", "thumbnail_url", "thumbnailUrl", "thumb_url", "watermarked_image", "watermark_url", "preview", "thumb", "display_watermarked_url")) ?: inherited.preview,
                            original = firstString(value, listOf("original_download_url", "originalDownloadUrl", "download_url", "downloadUrl", "original_url", "originalUrl", "high_res_url", "highResUrl", "url", "download")) ?: inherited.original,
                            stableRef = firstString(value, listOf("picture_id", "pictureId", "storage_key", "storageKey", "object_key", "objectKey", "r2_key", "r2Key", "asset_id", "assetId", "media_id", "mediaId")) ?: inherited.stableRef
                        )
                        // Only objects with an id, code or ref field, or inside an artist branch,
                        // contribute searchable values. Plain wrappers only pass their links down.
                        val entryScope = nextArtistNarrow || value.has("id") || value.has("code") || value.has("ref")
                        val values = mutableSetOf<String>()
                        when {
                            !entryScope -> Unit
                            // Artist entries search only their name-like fields. Other entries
                            // search every field, with nested objects contributing just their
                            // id-style keys through addSearchValues.
                            nextArtistNarrow -> listOf("registeredName", "registered_name", "picture_name", "pictureName", "filename", "orig_filename", "name", "title").forEach { addSearchValues(value.opt(it), values) }
                            else -> value.keys().forEach { addSearchValues(value.opt(it), values) }
                        }
                        val treeMatch = values.contains(targetTree)
                        // An artist entry without the wanted tree is dropped together with
                        // everything below it.
                        if (nextArtistNarrow && !treeMatch) return
                        // A value of 18 or more characters found inside the file name also counts.
                        // For example, 'img_0001_final_long' (19 characters) matches the file
                        // 'x_img_0001_final_long.jpg'.
                        val nameMatch = values.any { it == normName || it == normStem || (it.length >= 18 && normName.contains(it)) }
                        val idMatch = identifierSet.any { it in values }
                        // The tree must match. An entry that merely has an id is also kept, but it
                        // scores lower than one matching by name or ref.
                        if (treeMatch && (nameMatch || idMatch || value.has("id"))) {
                            // identity groups the entries of one project or item. Entries without
                            // any id field use the file name, so all of them share a single group.
                            val identity = listOf("project_id", "projectId", "event_id", "eventId", "id", "code")
                                .map { value.optString(it, "").trim().lowercase(Locale.US) }
                                .firstOrNull { it.isNotBlank() } ?: normName
                            val preview = context.preview.orEmpty()
                            val original = context.original.orEmpty()
                            // The score is at least 5 here because a tree match is required. Tree,
                            // name and both links give 1+4+5+1+2 = 13; tree and a ref with only an
                            // original give 1+4+3+2 = 10.
                            val score = 1 + (if (treeMatch) 4 else 0) + (if (nameMatch) 5 else 0) + (if (idMatch) 3 else 0) +
                                (if (preview.isNotBlank()) 1 else 0) + (if (original.isNotBlank()) 2 else 0)
                            candidates += Candidate(identity, preview, original, context.stableRef.orEmpty(), score)
                        }
                        // An object with a collection-like key, or inside an artist branch, is
                        // treated as a container, and only its collection keys are walked further.
                        val sensitiveCollection = nextArtistNarrow || keys.any { it.matches(Regex("(?i)files|media|previews|downloads|creations|items|results|data|rows|list|pictures|photos|assets|highResFiles")) }
                        value.keys().forEach { key ->
                            val inTreeScope = targetTree.isBlank() || treeMatch || sensitiveCollection
                            // In a container, keys such as 'meta' are skipped while 'items' or
                            // 'Data' are followed, since the key must fully match the pattern,
                            // ignoring case. In an artist branch without such keys, nothing deeper
                            // is walked.
                            if (!sensitiveCollection || key.matches(Regex("(?i)files|media|previews|downloads|creations|items|results|data|rows|list|pictures|photos|assets|highResFiles"))) {
                                walk(value.opt(key), context, depth + 1, nextArtistNarrow)
                            }
                        }
                    }
                }
            }
            walk(root, MediaLinkContext(), 0)
            // On equal scores the first candidate found wins, which is the earliest in walk order.
            val best = candidates.maxByOrNull { it.score } ?: return null
            // Entries with the same identity may carry the links the best entry lacks.
            val related = candidates.filter { it.identity == best.identity }
            // The best entry's own link is preferred, then the group's links in walk order. Only
            // links accepted by isStableFotoYuMediaUrl qualify.
            val resolvedPreviewUrl = (sequenceOf(best.preview) + related.asSequence().map { it.preview })
                .firstOrNull { isStableFotoYuMediaUrl(it) }
                .orEmpty()
            val downloadUrl = (sequenceOf(best.original) + related.asSequence().map { it.original })
                .firstOrNull { isStableFotoYuMediaUrl(it) }
                .orEmpty()
            // Both links are required; a single stable link yields null.
            if (resolvedPreviewUrl.isNotBlank() && downloadUrl.isNotBlank()) {
                CreationMedia(resolvedPreviewUrl, downloadUrl, best.stableRef)
            } else {
                null
            }
        }.getOrNull()
    }

    /**
     * Flattens a JSON value into lower-case strings for matching. Strings are trimmed and skipped
     * when blank, and numbers use toString, so 42 gives '42' and 4.5 gives '4.5'. Arrays recurse,
     * and objects contribute only their id, tag, tree, event and album id keys.
     */
    private fun addSearchValues(value: Any?, into: MutableSet<String>) {
        when (value) {
            is String -> value.trim().takeIf { it.isNotBlank() }?.let { into.add(it.lowercase(Locale.US)) }
            is Number -> into.add(value.toString().lowercase(Locale.US))
            is JSONArray -> for (i in 0 until value.length()) addSearchValues(value.opt(i), into)
            is JSONObject -> listOf("id", "tag_id", "tagId", "tree_id", "treeId", "event_id", "eventId", "album_id", "albumId")
                .forEach { key -> if (value.has(key)) addSearchValues(value.opt(key), into) }
        }
    }

    /**
     * Only real JSON strings count; numbers or objects under these keys are ignored. The first
     * non-blank value other than the text 'null' wins and is returned trimmed.
     */
    private fun firstString(obj: JSONObject, keys: List<String>): String? {
        for (key in keys) {
            val value = obj.opt(key)
            if (value is String && value.isNotBlank() && value != "null") return value.trim()
        }
        return null
    }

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
        if (depth > 18) return
        when (value) {
            is JSONObject -> {
                val titles = inherited.titles.toMutableSet()
                val ids = inherited.ids.toMutableSet()
                val directIds = LinkedHashSet<String>()
                val trees = inherited.trees.toMutableSet()
                firstString(value, listOf("title", "file_name", "fileName", "filename", "name"))?.let { title ->
                    val normalized = title.substringAfterLast('/').lowercase(Locale.US)
                    titles += normalized
                    titles += "stem:" + normalized.substringBeforeLast('.', normalized)
                }
                val keys = value.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val normalized = key.lowercase(Locale.US).replace("-", "_")
                    val compact = normalized.replace("_", "")
                    val child = value.opt(key)
                    if (compact in setOf("photoid", "creationid", "itemid", "fileid", "contentid") || (compact == "id" && (titles.isNotEmpty() || listOf("contents", "content", "file", "media", "thumbnail", "preview").any { value.has(it) }))) {
                        addSearchValues(child, ids)
                        addSearchValues(child, directIds)
                    }
                    if (compact in setOf("tagid", "tagids", "treeid", "treeids", "fototreeid", "eventid", "albumid")) addSearchValues(child, trees)
                }
                if (eventBranch && value.has("id")) addSearchValues(value.opt("id"), trees)

                val preview = firstString(value, listOf("thumbnail_url", "thumbnailUrl", "thumb_url", "thumbUrl", "preview_url", "previewUrl", "image_url", "imageUrl", "thumbnail", "preview", "image", "url", "src", "href"))
                val original = firstString(value, listOf("original_url", "originalUrl", "original_link", "originalLink", "full_url", "fullUrl", "content_url", "contentUrl", "download_url", "downloadUrl", "source_url", "sourceUrl", "file_url", "fileUrl", "original", "content"))
                if (preview != null || original != null) {
                    val idMatch = ids.intersect(wantedIds).isNotEmpty()
                    val nameMatch = titles.contains(wantedName) || titles.contains("stem:$wantedStem")
                    val treeMatch = wantedTree.isNotBlank() && trees.contains(wantedTree)
                    val treeConflict = wantedTree.isNotBlank() && trees.isNotEmpty() && !treeMatch
                    val score = (if (idMatch) 100 else 0) + (if (nameMatch) 50 else 0) + (if (treeMatch) 20 else 0)
                    if (score >= 50 && !treeConflict) {
                        val exactId = directIds.intersect(wantedIds).firstOrNull() ?: directIds.firstOrNull() ?: ids.intersect(wantedIds).firstOrNull().orEmpty()
                        val signature = "${ids.sorted()}|${titles.sorted()}|${trees.sorted()}"
                        candidates += FindCreationMediaCandidate(score, signature, exactId, preview, original)
                    }
                }
                val childKeys = value.keys()
                while (childKeys.hasNext()) {
                    val key = childKeys.next()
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
        // Any parse failure, such as a URL containing spaces, makes runCatching return false.
        val uri = URI(raw)
        val host = uri.host?.lowercase(Locale.US).orEmpty()
        // The suffix checks include the dot, so 'cdn.fotoyu.com' passes but 'notfotoyu.com' does
        // not.
        val allowedHost = host == "fotoyu.com" || host.endsWith(".fotoyu.com") || host == "googleusercontent.com" || host.endsWith(".googleusercontent.com")
        val dynamicNames = setOf("signature","expires","awsaccesskeyid","x-amz-signature","x-amz-credential","x-amz-expires","x-goog-signature","x-goog-credential","x-goog-expires","upload_key","uploadkey")
        // An explicit port, even 443, or user info rejects the URL, and so do link-minting and
        // upload paths. Query names are compared case-insensitively, so 'X-Amz-Expires=60' rejects
        // a URL while 'w=800' does not.
        uri.scheme == "https" && allowedHost && uri.userInfo == null && uri.port == -1 &&
            uri.path?.contains("/gs/v3/creations/link") != true && uri.path?.contains("/upload-url") != true &&
            (uri.rawQuery ?: "").split('&').none { it.substringBefore('=').lowercase(Locale.US) in dynamicNames }
    }.getOrDefault(false)

    /**
     * Moves the blocking ranking fetch onto the IO dispatcher, so a caller's coroutine on the main
     * thread is not blocked.
     */
    suspend fun getTreeDownloadRanking(
        baseUrl: String,
        token: String,
        tree: Tree
    ): TreeDownloadRanking = withContext(Dispatchers.IO) {
        fetchTreeDownloadRanking(token, tree, baseUrl)
    }

    /**
     * Folds text for comparison. NFD splits accented letters so their marks can be removed,
     * lower-casing uses Locale.US, and every run of other characters collapses to one space. For
     * example, '  Café-Run #5 ' becomes 'cafe run 5'.
     */
    internal fun normalizeRankingText(value: String): String =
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
        // A blank token fails without sending any request.
        if (token.isBlank()) return FoundByResult(null, "Login FotoYu diperlukan", false)
        return try {
            val zone = ZoneId.systemDefault()
            // Today runs from local midnight in the device's zone up to now. Records dated after
            // now are not counted.
            val start = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()
            val end = System.currentTimeMillis()
            // Shared by every page, so a creation that shifts onto the next page during paging is
            // counted only once.
            val scannedRecordIds = HashSet<String>()
            var accuracy5Plus = 0
            var accuracy5Minus = 0
            var confirmed = 0
            var photoCount = 0
            var scannedRecords = 0
            var pagesChecked = 0

            // At most 100 pages of 20 creations each, newest first, are read: 2,000 records in
            // all.
            for (page in 1..100) {
                val path = "/gs/v5/creations?page=$page&limit=20&filter=all&sort_by=created_at&sort_dir=desc"
                val (code, body) = raw(baseUrl, "GET", path, null, token)
                // Any error page ends the whole scan with a failure, discarding the counts from
                // earlier pages.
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

                // A short page means the list has ended. A page whose records are all dated before
                // midnight means, with newest-first order, that nothing later can be from today. A
                // full page with any record from today or without a date continues the scan.
                if (pageResult.recordCount < 20 || pageResult.entirePageOlderThanToday) break
            }

            val summary = FoundByStats(accuracy5Plus, accuracy5Minus, confirmed, photoCount)
            // photoCount excludes videos and repeats, so a day with only videos reports the number
            // of records checked instead.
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

    /**
     * Returns the text of the first key that is present, not JSON null, non-empty and not 'null'.
     * Numbers are stringified, so id 123 gives '123'; when no key qualifies the result is ''.
     */
    private fun parseFoundByPageFirstText(obj: JSONObject, vararg keys: String): String = keys
        .firstNotNullOfOrNull { key ->
            if (obj.has(key) && !obj.isNull(key)) obj.opt(key)?.toString()?.trim()?.takeIf { it.isNotEmpty() && it != "null" } else null
        }.orEmpty()

    /**
     * original_at is preferred; created_at is used only when original_at is missing or cannot be
     * parsed.
     */
    private fun parseFoundByPageFindRecordDate(obj: JSONObject): Long? =
        analyticsDateMillis(obj.opt("original_at"))
            ?: analyticsDateMillis(obj.opt("created_at"))

    /**
     * A record needs an id plus at least one creation-like field. Wrappers with only an id are not
     * counted as records.
     */
    private fun parseFoundByPageLooksLikeCreation(obj: JSONObject, id: String): Boolean =
        id.isNotBlank() && (
            obj.has("content_type") || obj.has("video_url") || obj.has("found_count") ||
            obj.has("original_at") || obj.has("created_at") || obj.has("title") ||
            obj.has("file_name") || obj.has("filename") || obj.has("name")
        )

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
        // Keyed by id, so a creation nested twice counts once in recordCount, and the last date
        // seen is kept.
        val recordDates = LinkedHashMap<String, Long?>()


        // Visits every object and array. After a creation is checked, its nested containers are
        // still walked.
        fun walk(value: Any?) {
            when (value) {
                is JSONObject -> {
                    val id = parseFoundByPageFirstText(value, "id", "creation_id", "photo_id", "file_id", "document_id")
                    if (parseFoundByPageLooksLikeCreation(value, id)) {
                        val foundDate = parseFoundByPageFindRecordDate(value)
                        recordDates[id] = foundDate
                        // Both ends of the range are inclusive, and undated records are never
                        // counted.
                        if (foundDate != null && foundDate in start..end) {
                            // The id is added before the photo check, so a video is also marked as
                            // seen.
                            val firstVisit = scannedRecordIds.add(id)
                            val mediaType = parseFoundByPageFirstText(value, "media_type", "content_type", "file_type", "type").lowercase(Locale.US)
                            val filename = parseFoundByPageFirstText(value, "title", "file_name", "fileName", "filename", "name").lowercase(Locale.US)
                            val text = (mediaType + " " + filename)
                            // A record is treated as a video when its media type or file name
                            // mentions 'video', or its lower-cased file name ends in a common
                            // video extension, optionally followed by a query, such as
                            // 'clip.mp4?x=1'.
                            val isPhoto = !text.contains("video") && !filename.matches(Regex(".*\\.(mp4|mov|webm|avi|mkv)(\\?.*)?$"))
                            if (firstVisit && isPhoto) {
                                photoCount += 1
                                // 'as? Boolean' ignores strings such as 'true'. A missing or
                                // non-boolean flag adds to neither accuracy count.
                                if (value.opt("accuracy_5_minute") as? Boolean == true) accuracy5Plus += 1
                                if (value.opt("accuracy_5_minute") as? Boolean == false) accuracy5Minus += 1
                                if (value.opt("accuracy_confirmed") as? Boolean == true) confirmed += 1
                            }
                        }
                    }
                    value.keys().forEach { key ->
                        val nested = value.opt(key)
                        if (nested is JSONObject || nested is JSONArray) walk(nested)
                    }
                }
                is JSONArray -> for (i in 0 until value.length()) walk(value.opt(i))
            }
        }

        walk(root)
        // False for a page with no records or with any undated record, so such pages never stop
        // the scan through this rule.
        val onlyOlderRecords = recordDates.values.isNotEmpty() && recordDates.values.all { it != null && it < start }
        return FoundByPageResult(FoundByStats(accuracy5Plus, accuracy5Minus, confirmed, photoCount), recordDates.size, onlyOlderRecords)
    }

    /** Walks a FoundBy page response, collecting creation dates per content id and
     * summing the counts of photo items whose record date falls within [todayStart, end]. */
    private fun walkFoundByCounts(records: LinkedHashMap<String, Long?>, todayStart: Long, end: Long, seenToday: MutableSet<String>, photoCount: Ref.IntRef, plus: Ref.IntRef, minus: Ref.IntRef, confirmed: Ref.IntRef, value: Any?) {
        when (value) {
                    is JSONObject -> {
                        val id = parseFoundByPageFirstText(value, "content_id", "contentId", "contentID", "id")
                        val type = parseFoundByPageFirstText(value, "content_type", "contentType").lowercase(Locale.US)
                        val videoUrl = parseFoundByPageFirstText(value, "video_url", "videoUrl")
                        val looksLikePhoto = type == "photo" || (type.isEmpty() && videoUrl.isEmpty() && value.has("found_count"))
                        val concreteFindDate = parseFoundByPageFindRecordDate(value)
                        if (parseFoundByPageLooksLikeCreation(value, id)) {
                            val previousDate = records[id]
                            if (!records.containsKey(id) || (previousDate == null && concreteFindDate != null)) {
                                records[id] = concreteFindDate
                            }
                        }
                        if (looksLikePhoto && id.isNotBlank() && concreteFindDate != null && concreteFindDate >= todayStart && concreteFindDate <= end) {
                            if (seenToday.add(id)) {
                                photoCount.element += 1
                                plus.element += intValue(value.opt("found_count"))
                                minus.element += intValue(value.opt("found_count_low"))
                                confirmed.element += intValue(value.opt("confirmed_count"))
                            }
                        }
                        val keys = value.keys()
                        while (keys.hasNext()) walkFoundByCounts(records, todayStart, end, seenToday, photoCount, plus, minus, confirmed, value.opt(keys.next()))
                    }
                    is JSONArray -> {
                        for (index in 0 until value.length()) walkFoundByCounts(records, todayStart, end, seenToday, photoCount, plus, minus, confirmed, value.opt(index))
                    }
                    else -> Unit
                }
    }

    private fun analyticsDateMillis(value: Any?): Long? {
        if (value == null || value == JSONObject.NULL) return null
        val numeric = when (value) {
            is Number -> value.toLong()
            is String -> value.trim().toLongOrNull()
            else -> null
        }
        // A numeric value below 1,000,000,000 returns null at once and is never tried as text, so
        // '12345' gives null. 2,000,000,000 is read as seconds and becomes 2,000,000,000,000 ms.
        if (numeric != null) {
            // Large values are already milliseconds, smaller ones are epoch seconds
            return when {
                numeric >= 100000000000L -> numeric
                numeric >= 1000000000L -> numeric * 1000L
                else -> null
            }
        }
        val text = value.toString().trim()
        if (text.isBlank()) return null
        // Text formats are tried from most to least specific: an instant ending in Z, an offset, a
        // zone id, then a local date-time and a plain date. The last two are taken in the device
        // zone, and a plain date means its midnight.
        return runCatching { Instant.parse(text).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(text).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { ZonedDateTime.parse(text).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() }.getOrNull()
    }

    private fun intValue(value: Any?): Int = when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toDoubleOrNull()?.toInt() ?: 0
        else -> 0
    }

    /**
     * Performs one blocking HTTP exchange and returns the status and body. Connection and I/O
     * exceptions propagate to the caller, which maps them to messages.
     */
    private fun raw(base: String, method: String, path: String, body: String?, token: String?): Pair<Int, String> {
        // The base and path are joined as plain strings, so the path must start with '/' and one
        // trailing slash on the base is removed.
        val url = URI(base.trim().removeSuffix("/") + path).toURL()
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = method
        // Allows 15 s to connect and 30 s per read; when either expires, a SocketTimeoutException
        // is thrown.
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("User-Agent", "MimeVex-Android/2.2")
        connection.setRequestProperty("Origin", "https://www.fotoyu.com")
        connection.setRequestProperty("Referer", "https://www.fotoyu.com/")
        // The Authorization header is left out for null or blank tokens, as in the login requests.
        if (!token.isNullOrBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $token")
        }
        if (body != null) {
            // doOutput must be set before writing, so the connection can send a request body.
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }
        }
        val code = connection.responseCode
        // For error statuses, inputStream would throw, so the body is read from errorStream.
        // errorStream may be null, which gives an empty text instead of an exception.
        val stream: InputStream? = if (code in 200..399) connection.inputStream else connection.errorStream
        val text = stream?.let {
            BufferedReader(InputStreamReader(it, StandardCharsets.UTF_8)).use { reader -> reader.readText() }
        } ?: ""
        connection.disconnect()
        return code to text
    }

    /**
     * Runs one exchange and reads it as login or profile output. Exceptions become failed Results
     * and are never propagated.
     */
    private fun request(base: String, method: String, path: String, body: String?, token: String?): Result {
        return try {
            val (code, text) = raw(base, method, path, body, token)
            val root = runCatching { JSONObject(text) }.getOrNull()
            // Tokens and accounts are read from a 'result' wrapper when one is present, else from
            // the root. A non-JSON body leaves both null.
            val resultObject = root?.optJSONObject("result") ?: root
            val accessToken = find(resultObject, "access_token", "accessToken")
            val refreshToken = find(resultObject, "refresh_token", "refreshToken")
            val primaryAccount = parseAccount(resultObject)
            // The root is parsed separately only when a wrapper exists, so fields outside 'result'
            // can fill gaps.
            val rootAccount = if (root != null && root !== resultObject) parseAccount(root) else null
            val resultPhoto = findProfilePhoto(resultObject)
            val rootPhoto = findProfilePhoto(root)
            // Takes the first non-blank photo among the wrapper's account, the root's account, and
            // direct photo searches of both.
            val detectedProfilePhoto = listOf(
                primaryAccount?.photo ?: "",
                rootAccount?.photo ?: "",
                resultPhoto,
                rootPhoto
            ).firstOrNull { it.isNotBlank() } ?: ""
            // Fill in missing profile and background photos from the other places they may appear
            val account = if (primaryAccount != null) {
                primaryAccount.copy(
                    photo = primaryAccount.photo.ifBlank { detectedProfilePhoto },
                    backgroundPhoto = primaryAccount.backgroundPhoto.ifBlank { rootAccount?.backgroundPhoto ?: "" }
                )
            } else {
                rootAccount?.copy(photo = rootAccount.photo.ifBlank { detectedProfilePhoto })
            }
            // Matched against the raw body, not a specific field, so any error text mentioning,
            // for example, 'verification code' sets requiresMfa.
            val mentionsMfa = Regex("(?i)mfa|totp|two[- ]factor|verification code|authenticator").containsMatchIn(text)
            if (code !in 200..299) {
                // A failed status still carries any tokens and account that were found, and stage
                // holds the failing path.
                return Result(false, "HTTP $code \u2014 ${shorten(text)}", accessToken, refreshToken, mentionsMfa, path, account)
            }
            // A 2xx reply that mentions MFA but gives no token is treated as an MFA challenge.
            if (mentionsMfa && accessToken.isNullOrBlank()) {
                return Result(false, "FotoYu meminta MFA/TOTP. Masukkan kode 6 digit lalu Login FotoYu lagi.", null, null, true, path, account)
            }
            if (!accessToken.isNullOrBlank()) {
                return Result(true, "HTTP $code \u2014 Login berhasil", accessToken, refreshToken, false, null, account)
            }
            // Only the profile path can succeed without a token, and only once an account was
            // parsed.
            if (path == "/member/v1/gs/auth/self" && account != null) {
                Result(true, "HTTP $code \u2014 Profil berhasil dimuat", null, null, false, null, account)
            } else {
                Result(false, "HTTP $code \u2014 token tidak ditemukan. Response: ${shorten(text)}", null, null, false, null, account)
            }
        } catch (e: UnknownHostException) {
            // The host in the message is '' when the base has none, and the whole base when URI
            // parsing throws.
            val host = runCatching { URI(base.trim()).host ?: "" }.getOrDefault(base)
            Result(false, "DNS gagal: $host tidak dapat ditemukan.")
        } catch (e: ConnectException) {
            val host = runCatching { URI(base.trim()).host ?: "" }.getOrDefault("server FotoYu")
            Result(false, "Tidak dapat terhubung ke $host. Periksa koneksi internet.")
        } catch (e: SocketTimeoutException) {
            val host = runCatching { URI(base.trim()).host ?: "" }.getOrDefault("server FotoYu")
            Result(false, "Koneksi ke $host timeout.")
        } catch (e: Exception) {
            Result(false, "Koneksi gagal: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    internal fun normalizeBaseUrl(value: String): String = value.trim().removeSuffix("/")

    private fun extractTreeArray(root: JSONObject?): JSONArray? {
        if (root == null) return null
        val listKeys = setOf("result", "data", "trees", "items", "records", "list", "results", "rows", "content", "tags")
        // Visited containers are tracked by reference, so each object or array instance is
        // examined once, even when both passes of findTreeArray reach it.
        val visited: MutableSet<Any> = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
        return findTreeArray(visited, listKeys, root, 0)
    }

    /** Parses text that looks like a JSON object or array, or returns null. */
    private fun parseJsonText(value: String): Any? {
        val text = value.trim()
        if (!text.startsWith("{") && !text.startsWith("[")) return null
        return runCatching { if (text.startsWith("[")) JSONArray(text) else JSONObject(text) }.getOrNull()
    }

    // An array counts as a tree list when any item carries an identity and a name,
    // parses as a tree, or wraps a nested tree-like object.
    private fun looksLikeTreeArray(array: JSONArray): Boolean {
        // One qualifying object is enough, and non-object items are skipped. For example,
        // [{"id":"t1","name":"Run"}] qualifies on the first check.
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val identityKeys = listOf(
                "tag_id", "tagId", "tagID", "tag_uuid",
                "fototree_id", "fotoTreeId", "tree_id", "treeId", "tree_uuid",
                "uuid", "id"
            )
            val nameKeys = listOf(
                "name", "alias", "title", "label", "display_name", "displayName",
                "tree_name", "treeName", "event_name", "eventName"
            )
            if (identityKeys.any(item::has) && nameKeys.any(item::has)) return true
            if (treeFrom(item) != null) return true
            val nested = listOf("tree", "event", "tag", "data", "fototree", "foto_tree", "attributes", "metadata")
            // An item that wraps a tree, event, tag or similar object also qualifies, even when
            // treeFrom found nothing in it.
            if (nested.any { item.opt(it) is JSONObject }) return true
        }
        return false
    }

    // Depth-first search for the first tree-like array; preferred list keys are tried first,
    // and string values are parsed as JSON before descending into them.
    private fun findTreeArray(
        visited: MutableSet<Any>,
        listKeys: Set<String>,
        value: Any?,
        depth: Int
    ): JSONArray? {
        // A null value, depth over 10, or an already visited container ends the branch.
        if (value == null || depth > 10 || !visited.add(value)) return null
        return when (value) {
            is JSONArray -> {
                if (looksLikeTreeArray(value)) return value
                for (i in 0 until value.length()) {
                    findTreeArray(visited, listKeys, value.opt(i), depth + 1)?.let { return it }
                }
                null
            }
            is JSONObject -> {
                val keys = value.keys().asSequence().toList()
                // The first pass looks only at keys whose lower-cased, dash-to-underscore form is
                // a list key, such as 'Data' or 'Results'. A tree-like array there is returned at
                // once; anything else, including JSON held in a string, is searched deeper.
                for (key in keys) {
                    val normalizedKey = key.lowercase(Locale.ROOT).replace("-", "_")
                    if (normalizedKey in listKeys) {
                        val nested = value.opt(key)
                        if (nested is JSONArray && looksLikeTreeArray(nested)) return nested
                        val parsed = if (nested is String) parseJsonText(nested) else nested
                        findTreeArray(visited, listKeys, parsed, depth + 1)?.let { return it }
                    }
                }
                // The second pass covers all keys. Containers already visited in the first pass
                // return null at once through the visited set.
                for (key in keys) {
                    val nested = value.opt(key)
                    if (nested is JSONObject || nested is JSONArray) {
                        findTreeArray(visited, listKeys, nested, depth + 1)?.let { return it }
                    } else if (nested is String) {
                        val parsed = parseJsonText(nested)
                        findTreeArray(visited, listKeys, parsed, depth + 1)?.let { return it }
                    }
                }
                null
            }
            is String -> findTreeArray(visited, listKeys, parseJsonText(value), depth + 1)
            else -> null
        }
    }

    /**
     * Builds a Tree from one search item, searching nested wrappers for its fields. Returns null
     * when no id or name is found.
     */
    private fun treeFrom(o: JSONObject?): Tree? {
        if (o == null) return null
        // Tree-specific ids at any depth win over a generic 'id'. For example,
        // {"id":"9","tree":{"tag_id":"t1"}} gives 't1'. Numeric ids become text through optString.
        val id = deepString(o, listOf(
            "tag_id", "tagId", "tagID", "tag_uuid",
            "fototree_id", "fotoTreeId", "tree_id", "treeId", "tree_uuid", "uuid"
        )) ?: deepString(o, listOf("id")) ?: return null
        val name = deepString(o, listOf("name", "alias", "title", "label", "display_name", "displayName", "tree_name", "treeName", "event_name", "eventName")) ?: return null

        val locationValue = o.opt("location")
        // location may arrive as an object or as JSON text; any other text is ignored here.
        val location = when (locationValue) {
            is JSONObject -> locationValue
            is String -> runCatching { JSONObject(locationValue) }.getOrNull()
            else -> null
        }
        val detail = location?.optJSONObject("location")
        // With a location object, the name comes from it or its inner 'location'. Only when there
        // is no location object are the top-level location_name keys used.
        val locationName = if (location != null)
            find(location, "name", "title", "display_name", "displayName", "address", "formatted_address", "formattedAddress", "city", "label")
                ?: find(detail, "name", "title", "display_name", "displayName", "address")
        else find(o, "location_name", "locationName")

        val profilePhotoUrl = findTreePhoto(o)
        // The cover falls back to the profile photo when no cover key has a value.
        val cover = find(
            o,
            "cover_url",
            "coverUrl",
            "image_url",
            "imageUrl",
            "photo_url",
            "photoUrl",
            "thumbnail_url",
            "thumbnailUrl",
            "preview_url",
            "previewUrl",
            "url"
        )
            ?.takeIf { it.isNotBlank() && it != "null" }
            .orEmpty()
        val eventDate = findTreeEventDate(o)

        // id fills both id and tagId, and alias defaults to the name. host_fee is 0.0 when absent
        // or not numeric, and locationJson keeps the location object as JSON text.
        return Tree(
            id,
            id,
            name,
            find(o, "alias") ?: name,
            find(o, "bio").orEmpty(),
            find(o, "category_name", "categoryName").orEmpty(),
            find(o, "status").orEmpty(),
            o.optDouble("host_fee", 0.0),
            cover.ifBlank { profilePhotoUrl },
            eventDate,
            locationName.orEmpty(),
            location?.toString().orEmpty(),
            profilePhotoUrl
        )
    }

    /**
     * Returns the first usable photo text for a tree, down to depth 5. It checks the photo keys in
     * order, then wrapper objects; the text found is not checked to be a URL.
     */
    private fun findTreePhoto(obj: JSONObject?, depth: Int = 0): String {
        if (obj == null || depth > 5) return ""
        val photoKeys = arrayOf(
            "tree_photo_url", "treePhotoUrl",
            "profile_photo_url", "profilePhotoUrl",
            "profile_photo", "profilePhoto",
            "photo_url", "photoUrl",
            "avatar_url", "avatarUrl", "avatar",
            "photo", "picture_url", "pictureUrl", "picture",
            "image_url", "imageUrl", "image",
            "thumbnail_url", "thumbnailUrl",
            "profile_image_url", "profileImageUrl"
        )
        // Keys that hold the actual URL inside a photo object.
        val urlKeys = arrayOf(
            "original_url", "originalUrl",
            "full_url", "fullUrl",
            "large_url", "largeUrl",
            "url", "secure_url", "secureUrl",
            "src", "path",
            "photo_url", "photoUrl",
            "image_url", "imageUrl"
        )
        // Keys are tried in order; a present key whose value yields nothing falls through to the
        // next one.
        for (key in photoKeys) {
            if (!obj.has(key) || obj.isNull(key)) continue
            val value = obj.opt(key)
            when (value) {
                is String -> {
                    val clean = value.trim()
                    if (clean.isBlank() || clean == "null" || clean == "{}") continue
                    // JSON text is parsed only as an object. An array held in a string fails to
                    // parse, and that key is skipped.
                    if (clean.startsWith("{") || clean.startsWith("[")) {
                        runCatching { JSONObject(clean) }.getOrNull()?.let { nested ->
                            val directUrl = imageUrlFromObject(nested, urlKeys)
                            if (directUrl.isNotBlank()) return directUrl
                            val nestedUrl = findTreePhoto(nested, depth + 1)
                            if (nestedUrl.isNotBlank()) return nestedUrl
                        }
                    } else {
                        // Plain text is returned as it is.
                        return clean
                    }
                }
                is JSONObject -> {
                    val directUrl = imageUrlFromObject(value, urlKeys)
                    if (directUrl.isNotBlank()) return directUrl
                    val url = findTreePhoto(value, depth + 1)
                    if (url.isNotBlank()) return url
                }
                is JSONArray -> {
                    // The first non-blank element wins. String elements are returned as they are;
                    // objects are checked for URL keys, then searched recursively.
                    for (i in 0 until value.length()) {
                        val item = value.opt(i)
                        val url = when (item) {
                            is String -> item.trim()
                            is JSONObject -> imageUrlFromObject(item, urlKeys).ifBlank { findTreePhoto(item, depth + 1) }
                            else -> ""
                        }
                        if (url.isNotBlank() && url != "null") return url
                    }
                }
            }
        }
        // Wrapper objects, including ones stored as JSON text, are searched only after every
        // direct photo key has failed.
        val nestedKeys = arrayOf("tree", "event", "profile", "photos", "photo", "gallery", "album", "data", "result")
        for (key in nestedKeys) {
            val nested = obj.optJSONObject(key)
                ?: obj.optString(key, "").trim().takeIf { it.startsWith("{") }?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?: continue
            val url = findTreePhoto(nested, depth + 1)
            if (url.isNotBlank()) return url
        }
        return ""
    }

    /**
     * optString turns non-string values into text, so a number under a URL key would be returned.
     */
    private fun imageUrlFromObject(obj: JSONObject, keys: Array<String>): String {
        for (key in keys) {
            val candidate = obj.optString(key, "").trim()
            if (candidate.isNotBlank() && candidate != "null" && candidate != "{}") return candidate
        }
        return ""
    }

    /**
     * Returns the raw date text of the first start-date key on the object, else on one level of
     * wrappers. The text is not parsed.
     */
    private fun findTreeEventDate(obj: JSONObject?): String {
        if (obj == null) return ""
        val keys = arrayOf(
            "event_start_date", "eventStartDate",
            "event_date", "eventDate",
            "start_date", "startDate",
            "start_at", "startAt",
            "starts_at", "startsAt",
            "start_datetime", "startDateTime",
            "event_start", "eventStart",
            "date_start", "dateStart"
        )
        val direct = find(obj, *keys)
        if (!direct.isNullOrBlank()) return direct
        // Only one level of these wrappers is checked, including wrappers stored as JSON text.
        val nestedKeys = arrayOf("event", "event_info", "eventInfo", "details", "metadata", "meta", "tree")
        for (key in nestedKeys) {
            val nested = obj.optJSONObject(key)
                ?: obj.optString(key, "").trim().takeIf { it.startsWith("{") }?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?: continue
            val nestedDate = find(nested, *keys)
            if (!nestedDate.isNullOrBlank()) return nestedDate
        }
        return ""
    }

    /**
     * Finds the first key's text on the object, then searches wrapper objects depth-first down to
     * depth 6, including ones stored as JSON text.
     */
    private fun deepString(source: JSONObject?, keys: List<String>, depth: Int = 0): String? {
        if (source == null || depth > 6) return null
        find(source, *keys.toTypedArray())?.let { return it }
        val nestedKeys = listOf("tree", "event", "tag", "fototree", "foto_tree", "profile", "data", "result", "item", "attributes", "metadata")
        for (key in nestedKeys) {
            val nested = source.optJSONObject(key)
                ?: source.optString(key, "").trim().takeIf { it.startsWith("{") }?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?: continue
            deepString(nested, keys, depth + 1)?.let { return it }
        }
        return null
    }

    /**
     * Keeps only trees whose normalized name matches the query in one of five tiers, ordered by
     * tier and then by name.
     */
    private fun rankTrees(items: List<Tree>, query: String): List<Tree> {
        val normalizedQuery = normalize(query)
        val queryTokens = normalizedQuery
            .split(" ")
            .filter { it.isNotBlank() }

        return items
            .asSequence()
            .map { tree ->
                val name = normalize(tree.name)

                // Query 'run jak' against 'Jakarta Run' misses the first three tiers, but every
                // token fits a word, so it scores 7000. Query 'funrun' against 'Fun Run' matches
                // only after spaces are removed, so it scores 6000.
                val score = when {
                    name == normalizedQuery -> 10000
                    // A query without letters or digits normalizes to '', which every name starts
                    // with, so all trees pass with 9000 or 10000.
                    name.startsWith(normalizedQuery) -> 9000
                    name.contains(normalizedQuery) -> 8000
                    queryTokens.isNotEmpty() && queryTokens.all { token ->
                        name.split(" ").any { word ->
                            word.startsWith(token) || word.contains(token)
                        }
                    } -> 7000
                    compactAlphaNumeric(name).contains(compactAlphaNumeric(normalizedQuery)) -> 6000
                    else -> -1
                }

                tree to score
            }
            .filter { (_, score) -> score >= 0 }
            .sortedWith(
                compareByDescending<Pair<Tree, Int>> { (_, score) ->
                    score
                }.thenBy { (tree, _) ->
                    tree.name.lowercase(Locale.getDefault()).ifBlank { "tanpa nama" }
                }
            )
            .map { (tree, _) -> tree }
            .toList()
    }

    /**
     * Folds text the same way as normalizeRankingText, but lower-cases with the device's default
     * locale and does not trim first.
     */
    private fun normalize(value: String): String {
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}"), "")
            .lowercase(Locale.getDefault())
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
    }

    private fun compactAlphaNumeric(value: String): String {
        // Expects lower-cased text, and removes spaces and every character outside a-z and 0-9.
        return value.replace(Regex("[^a-z0-9]"), "")
    }

    /**
     * Returns the trimmed text of the first key whose value is neither empty nor 'null'. optString
     * converts numbers and booleans to text, so {"id":7} gives '7'. A null object gives null.
     */
    private fun find(obj: JSONObject?, vararg keys: String): String? {
        obj ?: return null
        for (k in keys) {
            val v = obj.optString(k, "").trim()
            if (v.isNotEmpty() && v != "null") return v
        }
        return null
    }

    /**
     * Builds an Account from a login or profile reply. Each field is looked up on the most likely
     * user object first, then on the object passed in.
     */
    private fun parseAccount(obj: JSONObject?): Account? {
        if (obj == null) return null

        // Named wrappers win over a deep search for an object with identity keys, and the object
        // itself is the last resort.
        val data = obj.optJSONObject("member")
            ?: obj.optJSONObject("user")
            ?: obj.optJSONObject("profile")
            ?: obj.optJSONObject("account")
            ?: findProfileIdentityObject(obj)
            ?: obj

        val username = find(
            data,
            "username",
            "user_name",
            "userName",
            "handle"
        ) ?: find(
            obj,
            "username",
            "user_name",
            "userName",
            "handle"
        ) ?: ""

        val email = find(
            data,
            "email",
            "email_address",
            "emailAddress"
        ) ?: find(
            obj,
            "email",
            "email_address",
            "emailAddress"
        ) ?: ""

        val fullName = find(
            data,
            "full_name",
            "fullName",
            "name",
            "display_name",
            "displayName"
        ) ?: find(
            obj,
            "full_name",
            "fullName",
            "name",
            "display_name",
            "displayName"
        ) ?: ""

        val nickname = find(
            data,
            "nickname",
            "nick_name",
            "nickName"
        ) ?: find(
            obj,
            "nickname",
            "nick_name",
            "nickName"
        ) ?: ""

        val photo = findProfilePhoto(data).ifBlank {
            findProfilePhoto(obj)
        }

        val backgroundPhoto = find(
            data,
            "background_photo",
            "backgroundPhoto",
            "background_photo_url",
            "backgroundPhotoUrl"
        ) ?: find(
            obj,
            "background_photo",
            "backgroundPhoto",
            "background_photo_url",
            "backgroundPhotoUrl"
        ) ?: ""

        // Checks is_verified, then verified, on the user object, then on the outer object; each
        // missing key defers to the next. optBoolean also accepts the strings 'true' and 'false'.
        val isVerified = data.optBoolean(
            "is_verified",
            data.optBoolean(
                "verified",
                obj.optBoolean(
                    "is_verified",
                    obj.optBoolean("verified", false)
                )
            )
        )

        val location = find(
            data,
            "location",
            "location_name",
            "city"
        ) ?: find(
            obj,
            "location",
            "location_name",
            "city"
        ) ?: ""

        val currencyId = find(
            data,
            "currency_id",
            "currencyID",
            "currency"
        ) ?: find(
            obj,
            "currency_id",
            "currencyID",
            "currency"
        ) ?: ""

        // Without a username, email, full name or photo there is no account; a nickname, location
        // or currency alone does not count.
        if (
            username.isBlank() &&
            email.isBlank() &&
            fullName.isBlank() &&
            photo.isBlank()
        ) {
            return null
        }

        return Account(
            username = username,
            email = email,
            fullName = fullName,
            nickname = nickname,
            photo = photo,
            backgroundPhoto = backgroundPhoto,
            verified = isVerified,
            location = location,
            currencyID = currencyId
        )
    }

    /**
     * Finds the nearest object holding a non-blank username, email, or full or display name, down
     * to depth 7. It checks the object itself, then the known wrapper keys in order, then any
     * other key.
     */
    private fun findProfileIdentityObject(
        obj: JSONObject?,
        depth: Int = 0
    ): JSONObject? {
        if (obj == null || depth > 7) return null

        val strongIdentityKeys = arrayOf(
            "username",
            "user_name",
            "userName",
            "email",
            "email_address",
            "emailAddress",
            "full_name",
            "fullName",
            "display_name",
            "displayName"
        )

        // The object itself is checked before its wrappers, so an outer object with a name wins
        // over nested ones.
        if (
            strongIdentityKeys.any { key ->
                obj.optString(key, "").trim().isNotBlank() &&
                    obj.optString(key, "").trim() != "null"
            }
        ) {
            return obj
        }

        val commonWrappers = arrayOf(
            "member",
            "user",
            "profile",
            "account",
            "data",
            "result",
            "payload",
            "response",
            "user_info",
            "userInfo",
            "user_data",
            "userData",
            "member_info",
            "memberInfo",
            "member_data",
            "memberData",
            "profile_data",
            "profileData",
            "user_profile",
            "userProfile",
            "profile_info",
            "profileInfo",
            "attributes",
            "details",
            "dataValues",
            "data_values"
        )

        for (key in commonWrappers) {
            val found = findProfileIdentityObject(
                obj.optJSONObject(key),
                depth + 1
            )

            if (found != null) return found
        }

        // Keys containing these words are skipped, so photo, cover or event objects that carry a
        // name are not mistaken for the user.
        val ignoredKeyMarkers = listOf(
            "background",
            "cover",
            "banner",
            "tree",
            "event",
            "gallery",
            "post",
            "image",
            "photo",
            "avatar"
        )

        val keys = obj.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            val normalizedKey = key.lowercase(Locale.US)

            if (ignoredKeyMarkers.any {
                    normalizedKey.contains(it)
                }
            ) {
                continue
            }

            val value = obj.opt(key)

            when (value) {
                is JSONObject -> {
                    val found = findProfileIdentityObject(value, depth + 1)
                    if (found != null) return found
                }

                is JSONArray -> {
                    // optJSONObject gives null for non-object elements, and the recursive call
                    // returns null for those.
                    for (i in 0 until value.length()) {
                        val item = value.optJSONObject(i)
                        val found = findProfileIdentityObject(item, depth + 1)
                        if (found != null) return found
                    }
                }
            }
        }

        return null
    }

    /**
     * Returns the first profile-photo text found, down to depth 7. It checks the direct photo keys
     * in order, then wrapper objects, then other keys except those naming backgrounds, covers and
     * similar.
     */
    private fun findProfilePhoto(obj: JSONObject?, depth: Int = 0): String {
        if (obj == null || depth > 7) return ""

        val photoKeys = arrayOf(
            "photo",
            "photo_url",
            "photoUrl",
            "avatar",
            "avatar_url",
            "avatarUrl",
            "profile_photo_url",
            "profilePhotoUrl",
            "profile_photo",
            "profilePhoto",
            "profile_photo_path",
            "profilePhotoPath",
            "profile_pic_url",
            "profilePicUrl",
            "profile_avatar",
            "profileAvatar",
            "profile_avatar_url",
            "profileAvatarUrl",
            "profile_photo_original",
            "profilePhotoOriginal",
            "photo_original",
            "photoOriginal",
            "avatarURL",
            "avatar_uri",
            "avatarUri",
            "profile_image_url",
            "profileImageUrl",
            "profile_image",
            "profileImage",
            "profile_img",
            "profileImg",
            "profile_picture_url",
            "profilePictureUrl",
            "profile_picture",
            "profilePicture",
            "profile_pic",
            "profilePic",
            "photo_profile",
            "photoProfile",
            "photoProfileUrl",
            "user_photo",
            "userPhoto",
            "userImage",
            "userImageUrl",
            "picture_url",
            "pictureUrl",
            "picture_path",
            "picturePath",
            "picture",
            "avatar_path",
            "avatarPath",
            "avatar_file",
            "avatarFile",
            "avatar_url_path",
            "avatarUrlPath",
            "image_url",
            "imageUrl",
            "image_path",
            "imagePath",
            "profile_image_path",
            "profileImagePath",
            "image",
            "img",
            "avatar_image",
            "avatarImage",
            "avatar_image_url",
            "avatarImageUrl",
            "user_avatar",
            "userAvatar",
            "member_photo",
            "memberPhoto",
            "user_picture",
            "userPicture",
            "photo_uri",
            "photoUri",
            "profile_icon",
            "profileIcon",
            "user_icon",
            "userIcon",
            "picture_data",
            "pictureData"
        )

        val nestedUrlKeys = arrayOf(
            "original_url",
            "originalUrl",
            "original",
            "full_url",
            "fullUrl",
            "large_url",
            "largeUrl",
            "large",
            "url",
            "secure_url",
            "secureUrl",
            "src",
            "path",
            "medium_url",
            "mediumUrl",
            "medium",
            "thumbnail_url",
            "thumbnailUrl",
            "thumbnail",
            "small_url",
            "smallUrl",
            "small",
            "default"
        )

        for (key in photoKeys) {
            if (!obj.has(key) || obj.isNull(key)) continue

            val value = obj.opt(key)

            when (value) {
                is String -> {
                    val text = value.trim()

                    // JSON-looking text is parsed as an object, then as an array. If both fail,
                    // the key yields nothing and the next key is tried.
                    if (text.startsWith("{") || text.startsWith("[")) {
                        val parsedObject = runCatching {
                            JSONObject(text)
                        }.getOrNull()

                        if (parsedObject != null) {
                            val nestedPhoto = findProfilePhoto(
                                parsedObject,
                                depth + 1
                            )

                            if (nestedPhoto.isNotBlank()) return nestedPhoto
                        }

                        val parsedArray = runCatching {
                            JSONArray(text)
                        }.getOrNull()

                        if (parsedArray != null) {
                            for (i in 0 until parsedArray.length()) {
                                val nestedPhoto = findProfilePhoto(
                                    parsedArray.optJSONObject(i),
                                    depth + 1
                                )

                                if (nestedPhoto.isNotBlank()) return nestedPhoto
                            }
                        }
                    } else if (
                        text.isNotBlank() &&
                        text != "null" &&
                        text != "{}"
                    ) {
                        // Plain text is taken as the photo without checking that it is a URL.
                        return text
                    }
                }

                is JSONObject -> {
                    // Photo objects are checked for size-specific URL keys, from largest to
                    // smallest, before being searched deeper.
                    for (nestedKey in nestedUrlKeys) {
                        val url = value.optString(nestedKey, "").trim()

                        if (url.isNotBlank() && url != "null") {
                            return url
                        }
                    }

                    val nestedPhoto = findProfilePhoto(
                        value,
                        depth + 1
                    )

                    if (nestedPhoto.isNotBlank()) return nestedPhoto
                }

                is JSONArray -> {
                    for (i in 0 until value.length()) {
                        val item = value.opt(i)

                        when (item) {
                            is String -> {
                                val text = item.trim()

                                if (text.isNotBlank() && text != "null") {
                                    return text
                                }
                            }

                            is JSONObject -> {
                                for (nestedKey in nestedUrlKeys) {
                                    val url = item.optString(nestedKey, "").trim()

                                    if (url.isNotBlank() && url != "null") {
                                        return url
                                    }
                                }

                                val nestedPhoto = findProfilePhoto(
                                    item,
                                    depth + 1
                                )

                                if (nestedPhoto.isNotBlank()) return nestedPhoto
                            }
                        }
                    }
                }
            }
        }

        val nestedObjectKeys = arrayOf(
            "member",
            "user",
            "profile",
            "account",
            "data",
            "result",
            "payload",
            "response",
            "user_info",
            "userInfo",
            "user_data",
            "userData",
            "member_info",
            "memberInfo",
            "member_data",
            "memberData",
            "profile_data",
            "profileData",
            "user_profile",
            "userProfile",
            "profile_info",
            "profileInfo",
            "attributes",
            "details",
            "dataValues",
            "data_values"
        )

        // Wrapper keys are searched before arbitrary keys, so a nested member or user object's
        // photo is found first.
        for (key in nestedObjectKeys) {
            val photo = findProfilePhoto(
                obj.optJSONObject(key),
                depth + 1
            )

            if (photo.isNotBlank()) return photo
        }

        // Only these markers are skipped. Unlike in findProfileIdentityObject, keys naming photos,
        // images or avatars are still searched.
        val ignoredKeyMarkers = listOf(
            "background",
            "cover",
            "banner",
            "tree",
            "event",
            "gallery",
            "post"
        )

        val dynamicKeys = obj.keys()

        while (dynamicKeys.hasNext()) {
            val key = dynamicKeys.next()
            val normalizedKey = key.lowercase(Locale.US)

            if (ignoredKeyMarkers.any {
                    normalizedKey.contains(it)
                }
            ) {
                continue
            }

            val value = obj.opt(key)

            when (value) {
                is JSONObject -> {
                    val photo = findProfilePhoto(
                        value,
                        depth + 1
                    )

                    if (photo.isNotBlank()) return photo
                }

                is JSONArray -> {
                    for (i in 0 until value.length()) {
                        val photo = findProfilePhoto(
                            value.optJSONObject(i),
                            depth + 1
                        )

                        if (photo.isNotBlank()) return photo
                    }
                }
            }
        }

        return ""
    }
}
