/*
 * Calls the Google Drive v3 REST API over OkHttp for folders, sharing permissions and deduplicated
 * uploads. Each public call builds its address with url, which reads the current Session's API
 * base. The request then goes through send, which adds the bearer token and turns any non-2xx
 * reply into an IOException carrying Drive's reason and message. json parses the reply body.
 * startSession applies the configured host, and without a session current() creates one on the
 * default host. Searches page through listFiles until no nextPageToken remains.
 */
package com.mimevex.android.data

import android.content.Context
import android.net.Uri
import com.mimevex.android.fileDisplayName
import java.io.IOException
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.source
import org.json.JSONArray
import org.json.JSONObject

/**
 * Google Drive v3 REST client. Every call blocks, so callers run it on Dispatchers.IO. The API host
 * is the setting [KEY_API_BASE_URL] in the prefs [PREFS], read when a session starts (at sign-in).
 */
object GoogleDriveService {
    const val PREFS = "mimevex_google_drive"
    const val KEY_API_BASE_URL = "api_base_url"
    private const val DEFAULT_API_BASE_URL = "https://www.googleapis.com"
    private const val FOLDER_MIME = "application/vnd.google-apps.folder"
    private const val HASH_PROPERTY = "mimevexSha256"
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * The host and the client are kept together, so a new sign-in swaps both at once.
     */
    private class Session(val apiBase: String, val client: OkHttpClient)

    /**
     * Volatile, so a session set or cleared on one thread is seen by the IO threads making calls.
     */
    @Volatile
    private var session: Session? = null

    /** Opens the session on the configured API host; called when a sign-in hands over a token. */
    fun startSession(context: Context) {
        // Whitespace and trailing slashes are removed so appended path segments do not get an
        // empty segment. A blank value falls back to the default host.
        val base = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_API_BASE_URL, null)?.trim()?.trimEnd('/')?.ifBlank { null }
            ?: DEFAULT_API_BASE_URL
        session = Session(base, newClient())
    }

    fun clearSession() {
        // After clearing, the next call makes current() create a session on the default host, not
        // the configured one.
        session = null
    }

    /**
     * Returns an empty string when the reply has no user object or no email address.
     */
    fun accountEmail(accessToken: String): String =
        json(accessToken, "GET", url(listOf("drive", "v3", "about"), "fields" to "user(emailAddress)"))
            .optJSONObject("user")?.optString("emailAddress").orEmpty()

    /** Folders directly inside [parentId] ("root" when null), by name. */
    fun listFolders(accessToken: String, parentId: String?): List<DriveFolder> =
        listFiles(
            accessToken,
            "${quoted(parentId ?: "root")} in parents and mimeType = '$FOLDER_MIME' and trashed = false",
            "id,name,mimeType",
        ).map { DriveFolder(it.getString("id"), it.optString("name"), it.optString("mimeType", FOLDER_MIME)) }

    fun createFolder(accessToken: String, name: String, parentId: String?): DriveFolder {
        val metadata = JSONObject().put("name", name).put("mimeType", FOLDER_MIME)
        // Without parentId no parents field is sent, so Drive places the folder in the root.
        parentId?.let { metadata.put("parents", JSONArray().put(it)) }
        val created = json(
            accessToken, "POST", url(listOf("drive", "v3", "files"), "fields" to "id,name,mimeType"),
            metadata.toString().toRequestBody(jsonType),
        )
        // The requested name and the folder type stand in when the reply leaves them out.
        return DriveFolder(created.getString("id"), created.optString("name", name), created.optString("mimeType", FOLDER_MIME))
    }

    fun listPermissions(accessToken: String, itemId: String): List<DrivePermission> {
        val reply = json(
            accessToken, "GET",
            url(
                listOf("drive", "v3", "files", itemId, "permissions"),
                "fields" to "permissions(id,type,role,emailAddress,displayName,deleted)",
            ),
        )
        // A reply without a permissions array gives an empty list.
        val items = reply.optJSONArray("permissions") ?: JSONArray()
        return (0 until items.length()).map { items.getJSONObject(it).toPermission() }
    }

    /** Gives the Google account [email] the [role] (reader, commenter, writer) on the item. */
    fun share(accessToken: String, itemId: String, email: String, role: String): DrivePermission =
        json(
            accessToken, "POST",
            url(
                listOf("drive", "v3", "files", itemId, "permissions"),
                "sendNotificationEmail" to "true",
                "fields" to "id,type,role,emailAddress,displayName",
            ),
            JSONObject().put("type", "user").put("role", role).put("emailAddress", email.trim())
                .toString().toRequestBody(jsonType),
        ).toPermission()

    fun shareFolder(accessToken: String, folderId: String, email: String, role: String): DrivePermission =
        share(accessToken, folderId, email, role)

    fun updatePermission(accessToken: String, itemId: String, permissionId: String, role: String): DrivePermission =
        json(
            accessToken, "PATCH",
            url(
                listOf("drive", "v3", "files", itemId, "permissions", permissionId),
                "fields" to "id,type,role,emailAddress,displayName",
            ),
            JSONObject().put("role", role).toString().toRequestBody(jsonType),
        ).toPermission()

    fun deletePermission(accessToken: String, itemId: String, permissionId: String) {
        // The DELETE reply body is not needed, so the response is closed at once. HTTP errors have
        // already been thrown by send.
        send(accessToken, "DELETE", url(listOf("drive", "v3", "files", itemId, "permissions", permissionId))).close()
    }

    /** Turns anyone-with-link access on with [role] (updating an existing one) or removes it. */
    fun setAnyoneLinkAccess(accessToken: String, itemId: String, anyone: Boolean, role: String) {
        // Every anyone-type permission is collected, because more than one can exist.
        val existing = listPermissions(accessToken, itemId).filter { it.type == "anyone" }
        if (!anyone) {
            existing.forEach { deletePermission(accessToken, itemId, it.id) }
            return
        }
        val current = existing.firstOrNull()
        if (current != null) {
            // Only the first anyone permission is adjusted. When its role already matches, no
            // request is sent.
            if (current.role != role) updatePermission(accessToken, itemId, current.id, role)
            return
        }
        // The created permission in the reply is not used.
        json(
            accessToken, "POST",
            url(listOf("drive", "v3", "files", itemId, "permissions"), "fields" to "id,type,role"),
            JSONObject().put("type", "anyone").put("role", role).toString().toRequestBody(jsonType),
        )
    }

    /**
     * Content already in the folder: the SHA-256 this app stores with each upload and Drive's own
     * md5Checksum, each mapped to the file id.
     */
    fun loadDuplicateInventory(accessToken: String, folderId: String): Map<String, String> {
        // Both kinds of hash share one map, lowercased. When two files carry the same hash, the
        // one listed later by name wins.
        val inventory = HashMap<String, String>()
        listFiles(
            accessToken,
            "${quoted(folderId)} in parents and mimeType != '$FOLDER_MIME' and trashed = false",
            "id,md5Checksum,appProperties",
        ).forEach { file ->
            val id = file.getString("id")
            file.optJSONObject("appProperties")?.optString(HASH_PROPERTY)?.takeIf { it.isNotBlank() }
                ?.let { inventory[it.lowercase()] = id }
            file.optString("md5Checksum").takeIf { it.isNotBlank() }?.let { inventory[it.lowercase()] = id }
        }
        return inventory
    }

    /**
     * Uploads [uri] into [folderId] (resumable upload) unless its hash [contentHash] is in
     * [inventory] or already stored in the folder; then the reply is that file's id with
     * "mimevexDuplicate" = true. The md5Checksum Drive returns must match the bytes sent.
     */
    fun upload(
        context: Context,
        accessToken: String,
        uri: Uri,
        folderId: String,
        contentHash: String?,
        inventory: Map<String, String>,
    ): JSONObject {
        // An inventory hit returns the existing file id without any network call.
        contentHash?.let { inventory[it] }?.let {
            return JSONObject().put("id", it).put("mimevexDuplicate", true)
        }
        // The hash is also searched for on Drive itself, which finds files the inventory does not
        // hold.
        if (contentHash != null) {
            listFiles(
                accessToken,
                "${quoted(folderId)} in parents and appProperties has { key='$HASH_PROPERTY' and " +
                    "value=${quoted(contentHash)} } and trashed = false",
                "id,name,md5Checksum",
            ).firstOrNull()?.let { return it.put("mimevexDuplicate", true) }
        }
        val resolver = context.contentResolver
        // The name falls back from the display name to the last path segment, then to "upload".
        val name = runCatching { fileDisplayName(context, uri) }.getOrNull() ?: uri.lastPathSegment ?: "upload"
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        // The size is -1 when it cannot be read. OkHttp then treats the content length as unknown
        // and streams the body without one.
        val size = runCatching { resolver.openFileDescriptor(uri, "r")?.use { it.statSize } }.getOrNull() ?: -1L
        val metadata = JSONObject()
            .put("name", name)
            .put("mimeType", mime)
            .put("parents", JSONArray().put(folderId))
        // The hash is stored as an app property so the duplicate checks above can find this file
        // later.
        contentHash?.let { metadata.put("appProperties", JSONObject().put(HASH_PROPERTY, it)) }
        // The first step of the resumable protocol sends only the metadata. Drive answers with the
        // session address in the Location header, and use closes that response.
        val location = send(
            accessToken, "POST",
            url(listOf("upload", "drive", "v3", "files"), "uploadType" to "resumable", "fields" to "id,name,md5Checksum,size"),
            metadata.toString().toRequestBody(jsonType),
            "X-Upload-Content-Type" to mime,
        ).use { it.header("Location") } ?: throw IOException("Google Drive tidak memberi alamat sesi upload")

        // The MD5 is computed while the bytes stream out, so the file is read only once.
        val md5 = MessageDigest.getInstance("MD5")
        val media = object : RequestBody() {
            override fun contentType() = mime.toMediaTypeOrNull()
            override fun contentLength() = size
            override fun writeTo(sink: BufferedSink) {
                // The digest is reset because OkHttp may call writeTo again on a retry, and the
                // check must cover only the last pass.
                md5.reset()
                val input = resolver.openInputStream(uri) ?: throw IOException("Tidak dapat membuka $name")
                DigestInputStream(input, md5).use { sink.writeAll(it.source()) }
            }
        }
        // The PUT goes to the absolute session address as returned, not through url().
        val uploaded = json(accessToken, "PUT", location.toHttpUrl(), media)
        // Each byte becomes two lowercase hex digits, which gives a 32-character string for MD5.
        val localMd5 = md5.digest().joinToString("") { "%02x".format(it) }
        val remoteMd5 = uploaded.optString("md5Checksum").lowercase()
        // When Drive returns no checksum, the comparison is skipped.
        if (remoteMd5.isNotBlank() && remoteMd5 != localMd5) {
            throw IOException("$name: checksum MD5 Google Drive tidak cocok")
        }
        return uploaded
    }

    private fun listFiles(accessToken: String, query: String, fields: String): List<JSONObject> {
        val files = mutableListOf<JSONObject>()
        var pageToken: String? = null
        do {
            val params = mutableListOf(
                "q" to query,
                "fields" to "nextPageToken,files($fields)",
                "orderBy" to "name",
                "pageSize" to "1000",
            )
            pageToken?.let { params += "pageToken" to it }
            val page = json(accessToken, "GET", url(listOf("drive", "v3", "files"), *params.toTypedArray()))
            val items = page.optJSONArray("files") ?: JSONArray()
            for (i in 0 until items.length()) files += items.getJSONObject(i)
            // optString gives "" for a missing token, and ifBlank turns it into null, which ends
            // the loop.
            pageToken = page.optString("nextPageToken").ifBlank { null }
        } while (pageToken != null)
        return files
    }

    /**
     * Backslashes are escaped before quotes; otherwise the backslash added in front of a quote
     * would be doubled. For example, it's becomes 'it\'s'.
     */
    private fun quoted(value: String) = "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'"

    /**
     * Only id is required. The other fields default to empty strings or false.
     */
    private fun JSONObject.toPermission() = DrivePermission(
        id = getString("id"),
        type = optString("type"),
        role = optString("role"),
        emailAddress = optString("emailAddress"),
        displayName = optString("displayName"),
        deleted = optBoolean("deleted", false),
    )

    /**
     * newBuilder shares the connection pool and dispatcher of the shared client and changes only
     * the timeouts.
     */
    private fun newClient() = MimeVexHttpClient.client.newBuilder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * The session created here is stored, so later calls reuse the same client.
     */
    private fun current(): Session = session ?: Session(DEFAULT_API_BASE_URL, newClient()).also { session = it }

    private fun url(segments: List<String>, vararg query: Pair<String, String>): HttpUrl {
        val builder = current().apiBase.toHttpUrl().newBuilder()
        // addPathSegment encodes each segment, so an id containing a slash stays a single segment.
        segments.forEach { builder.addPathSegment(it) }
        query.forEach { (key, value) -> builder.addQueryParameter(key, value) }
        return builder.build()
    }

    private fun send(
        accessToken: String,
        method: String,
        url: HttpUrl,
        body: RequestBody? = null,
        vararg headers: Pair<String, String>,
    ): Response {
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $accessToken")
            .apply { headers.forEach { (key, value) -> header(key, value) } }
            .method(method, body)
            .build()
        val response = current().client.newCall(request).execute()
        // A successful response is returned still open, and the caller must close it.
        if (response.isSuccessful) return response
        val text = response.use { it.body?.string().orEmpty() }
        // A body that is not Drive's error JSON leaves error null. The message then falls back to
        // the first 200 characters of the raw text, as in "Google Drive HTTP 500: <text>".
        val error = runCatching { JSONObject(text).getJSONObject("error") }.getOrNull()
        val reason = error?.optJSONArray("errors")?.optJSONObject(0)?.optString("reason").orEmpty()
        val message = error?.optString("message")?.ifBlank { null } ?: text.take(200)
        throw IOException("Google Drive HTTP ${response.code}${if (reason.isNotBlank()) " $reason" else ""}: $message")
    }

    /**
     * An empty body, as with 204, gives an empty JSONObject instead of a parse error.
     */
    private fun json(accessToken: String, method: String, url: HttpUrl, body: RequestBody? = null): JSONObject =
        send(accessToken, method, url, body).use { response ->
            response.body?.string().orEmpty().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        }
}
