package com.mimevex.android.data

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

object FotoYuApi {

    /** Walks the findByPage response, collecting creation dates per content id and
     * summing the counts of photo items whose record date falls within [todayStart, end]. */
    private fun parseFoundByPageWalk44(records: LinkedHashMap<String, Long?>, todayStart: Long, end: Long, seenToday: MutableSet<String>, photoCount: Ref.IntRef, plus: Ref.IntRef, minus: Ref.IntRef, confirmed: Ref.IntRef, value: Any?) {
        when (value) {
                    is JSONObject -> {
                        val id = parseFoundByPageFirstText(value, "content_id", "contentId", "contentID", "id")
                        val type = parseFoundByPageFirstText(value, "content_type", "contentType").lowercase(Locale.US)
                        val videoUrl = parseFoundByPageFirstText(value, "video_url", "videoUrl")
                        // An item with no type counts as a photo only when it has no video URL and
                        // carries a found_count.
                        val looksLikePhoto = type == "photo" || (type.isEmpty() && videoUrl.isEmpty() && value.has("found_count"))
                        val concreteFindDate = parseFoundByPageFindRecordDate(value)
                        if (parseFoundByPageLooksLikeCreation(value, id)) {
                            val previousDate = records[id]
                            // Keep the first date seen for an id. A later record may replace it
                            // only when the stored date is null and the new one is concrete, so a
                            // concrete date is never overwritten.
                            if (!records.containsKey(id) || (previousDate == null && concreteFindDate != null)) {
                                records[id] = concreteFindDate
                            }
                        }
                        if (looksLikePhoto && id.isNotBlank() && concreteFindDate != null && concreteFindDate >= todayStart && concreteFindDate <= end) {
                            // The same item can be reached more than once in the tree. The seen
                            // set makes sure it is counted and summed only once.
                            if (seenToday.add(id)) {
                                photoCount.element += 1
                                plus.element += intValue(value.opt("found_count"))
                                minus.element += intValue(value.opt("found_count_low"))
                                confirmed.element += intValue(value.opt("confirmed_count"))
                            }
                        }
                        val keys = value.keys()
                        // Recurse into every value, so items nested at any depth are also
                        // collected and counted.
                        while (keys.hasNext()) parseFoundByPageWalk44(records, todayStart, end, seenToday, photoCount, plus, minus, confirmed, value.opt(keys.next()))
                    }
                    is JSONArray -> {
                        for (index in 0 until value.length()) parseFoundByPageWalk44(records, todayStart, end, seenToday, photoCount, plus, minus, confirmed, value.opt(index))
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
        if (numeric != null) {
            // Large values are already milliseconds, smaller ones are epoch seconds
            return when {
                // For example, 1700000000 is taken as seconds and becomes 1700000000000 ms.
                // Numbers below 1000000000 give null and are not tried as date text.
                numeric >= 100000000000L -> numeric
                numeric >= 1000000000L -> numeric * 1000L
                else -> null
            }
        }
        val text = value.toString().trim()
        if (text.isBlank()) return null
        // Offset-aware formats are tried first. Plain date-time and date-only text fall back to
        // the device's default zone, using the start of the day for a bare date.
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

    private fun raw(base: String, method: String, path: String, body: String?, token: String?): Pair<Int, String> {
        val url = URI(base.trim().removeSuffix("/") + path).toURL()
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("User-Agent", "MimeVex-Android/2.2")
        connection.setRequestProperty("Origin", "https://www.fotoyu.com")
        connection.setRequestProperty("Referer", "https://www.fotoyu.com/")
        if (!token.isNullOrBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $token")
        }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }
        }
        val code = connection.responseCode
        // Other codes read the error stream, which can be null. In that case the body becomes an
        // empty string.
        val stream: InputStream? = if (code in 200..399) connection.inputStream else connection.errorStream
        val text = stream?.let {
            BufferedReader(InputStreamReader(it, StandardCharsets.UTF_8)).use { reader -> reader.readText() }
        } ?: ""
        connection.disconnect()
        return code to text
    }

    private fun request(base: String, method: String, path: String, body: String?, token: String?): Result {
        return try {
            val (code, text) = raw(base, method, path, body, token)
            // A body that is not JSON gives a null root, so no tokens or account are found and
            // only the status code decides the outcome.
            val root = runCatching { JSONObject(text) }.getOrNull()
            val resultObject = root?.optJSONObject("result") ?: root
            val accessToken = find(resultObject, "access_token", "accessToken")
            val refreshToken = find(resultObject, "refresh_token", "refreshToken")
            val primaryAccount = parseAccount(resultObject)
            // The root is parsed separately only when it is a different object from "result",
            // which avoids parsing the same object twice.
            val rootAccount = if (root != null && root !== resultObject) parseAccount(root) else null
            val resultPhoto = findProfilePhoto(resultObject)
            val rootPhoto = findProfilePhoto(root)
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
            // The MFA check scans the whole raw body, including error responses.
            val mentionsMfa = Regex("(?i)mfa|totp|two[- ]factor|verification code|authenticator").containsMatchIn(text)
            // The order matters. A non-2xx status fails first but still passes on any tokens
            // found. A 2xx with an MFA mention and no token asks for the code. Any token means
            // success. Only the self-profile path may succeed without a token.
            if (code !in 200..299) {
                return Result(false, "HTTP $code \u2014 ${shorten(text)}", accessToken, refreshToken, mentionsMfa, path, account)
            }
            if (mentionsMfa && accessToken.isNullOrBlank()) {
                return Result(false, "FotoYu meminta MFA/TOTP. Masukkan kode 6 digit lalu Login FotoYu lagi.", null, null, true, path, account)
            }
            if (!accessToken.isNullOrBlank()) {
                return Result(true, "HTTP $code \u2014 Login berhasil", accessToken, refreshToken, false, null, account)
            }
            if (path == "/member/v1/gs/auth/self" && account != null) {
                Result(true, "HTTP $code \u2014 Profil berhasil dimuat", null, null, false, null, account)
            } else {
                Result(false, "HTTP $code \u2014 token tidak ditemukan. Response: ${shorten(text)}", null, null, false, null, account)
            }
        } catch (e: UnknownHostException) {
            // A URI without a host yields an empty name. Only a parse failure falls back to the
            // raw base text.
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
        // The set compares by reference, so distinct objects with equal content are still visited
        // separately.
        val visited: MutableSet<Any> = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
        return extractTreeArrayWalk66(visited, listKeys, root, 0)
    }

    /** Parses text that looks like a JSON object or array, or returns null. */
    private fun extractTreeArrayParseJsonText(value: String): Any? {
        val text = value.trim()
        // The prefix check skips parsing for ordinary strings.
        if (!text.startsWith("{") && !text.startsWith("[")) return null
        return runCatching { if (text.startsWith("[")) JSONArray(text) else JSONObject(text) }.getOrNull()
    }

}
