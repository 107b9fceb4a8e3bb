package com.mimevex.android.data

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLEncoder
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import okhttp3.Call
import org.json.JSONObject

object FotoYuApi {
    const val DEFAULT_BASE_URL = ""
    private const val OAUTH = "/oauth/v4/login"
    private const val GS_LOGIN = "/gs/v2/auth/login"
    private const val PROFILE = "/member/v1/gs/auth/self"
    private const val TREE_SEARCH = "/tree/v1/trees/search"
    private val treeSearchLock = Any()
    private var activeTreeSearchCall: Call? = null
    private var treeSearchGeneration = 0L

    /** Membatalkan pencarian FotoTree yang sedang berjalan. */
    fun cancelTreeSearch() {
        synchronized(treeSearchLock) {
            treeSearchGeneration += 1
            activeTreeSearchCall?.cancel()
            activeTreeSearchCall = null
        }
    }

    /** Tes koneksi endpoint; kode error HTTP tidak dianggap sebagai DNS gagal. */
    fun testConnection(baseUrl: String): Result {
        val clean = normalizeBaseUrl(baseUrl)
        val host = runCatching { URI(clean).host.orEmpty() }.getOrDefault("")
        if (host.isBlank()) {
            return Result(
                false,
                "URL API tidak valid. Contoh: https://api.fotoyu.com"
            )
        }

        return try {
            val response = raw(clean, "GET", "/", null, null)
            if (response.first in 200..499) {
                Result(
                    true,
                    "API dapat dijangkau • HTTP ${response.first}$host",
                    endpoint = "API"
                )
            } else {
                Result(
                    false,
                    "API merespons HTTP ${response.first}$host${shorten(response.second)}",
                    endpoint = "API"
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
        val id = identifier.trim()
        if (id.isBlank() || password.isBlank()) {
            return Result(false, "Username/email dan password wajib diisi.")
        }

        if (!mfaCode.isNullOrBlank()) {
            val trimmedCode = mfaCode.filter { it.isDigit() }.take(6)
            if (trimmedCode.length != 6) {
                return Result(false, "Kode MFA/TOTP harus 6 digit.", requiresMfa = true)
            }
            val payload = JSONObject()
                .put("identifier", id)
                .put("password", password)
                .put("mfa_method", "totp")
                .put("", trimmedCode)
            return request(base, "POST", GS_LOGIN, payload.toString(), null)
        }

        val oauthPayload = JSONObject()
            .put("identifier", id)
            .put("password", password)
        val oauth = request(base, "POST", OAUTH, oauthPayload.toString(), null)
        if (oauth.ok || oauth.requiresMfa) return oauth
        if (oauth.message.startsWith("HTTP 401") || oauth.message.startsWith("HTTP 403")) {
            return oauth
        }

        val vapiPayload = JSONObject()
            .put("identifier", id)
            .put("password", password)
        return request(base, "POST", GS_LOGIN, vapiPayload.toString(), null)
    }

    fun getProfile(baseUrl: String, token: String): Result {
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
        if (q.length < 2) return TreeSearchResult(true, "Ketik minimal 2 huruf.")
        val generation = synchronized(treeSearchLock) {
            treeSearchGeneration += 1
            activeTreeSearchCall?.cancel()
            activeTreeSearchCall = null
            treeSearchGeneration
        }
        val encoded = URLEncoder.encode(q, StandardCharsets.UTF_8.name())
        val safePage = page.coerceAtLeast(1)
        val safeLimit = limit.coerceIn(1, 20)
        var attempts = ""

        // Jalur Worker MimeVex dicoba lebih dulu; kegagalannya dikumpulkan untuk pesan akhir.
        val proxy = proxyBaseUrl?.trim().orEmpty()
        if (proxy.isNotBlank()) {
            val bases = listOf("https://tree-proxy.example", proxy)
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
            bases.forEachIndexed { index, base ->
                try {
                    val path = "/api/fotoyu/tree-search?name=$encoded&page=$safePage&limit=$safeLimit"
                    val response = rawTreeSearch(base, path, token, generation, runnerProxy = true)
                    val label = if (index == 0) "workers.dev" else "domain MimeVex"
                    searchTreesParseResponse(
                        q,
                        safeLimit,
                        response.first,
                        response.second,
                        label
                    )?.let { return it }
                    attempts = listOf(
                        attempts,
                        "Worker MimeVex ($base) HTTP ${response.first}: ${shorten(response.second)}"
                    ).filter { it.isNotBlank() }.joinToString(" | ").take(700)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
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
            attempts = "Alamat Worker MimeVex belum dikonfigurasi."
        }

        return try {
            val path = "$TREE_SEARCH?name=$encoded&page=$safePage&limit=$safeLimit&is_map=true"
            val response = rawTreeSearch(baseUrl, path, token, generation)
            searchTreesParseResponse(
                q,
                safeLimit,
                response.first,
                response.second,
                "FotoYu langsung"
            )?.let { return it }
            TreeSearchResult(
                false,
                buildString {
                    append("FotoYu Tree HTTP ${response.first}${shorten(response.second)}")
                    if (attempts.isNotBlank()) append("; ").append(attempts)
                }
            )
        } catch (cancelled: CancellationException) {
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
            TreeSearchResult(
                false,
                buildString {
                    append("Pencarian FotoTree gagal: ${error.message ?: error.javaClass.simpleName}")
                    if (attempts.isNotBlank()) append("; jalur Worker: ").append(attempts)
                }
            )
        }
    }

}
