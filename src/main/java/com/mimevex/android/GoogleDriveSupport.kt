/*
 * Supplies the Drive page's helpers, from login and folder listing to permission edits and the
 * per-file work of an upload. Most helpers take the page's MutableState holders and raise
 * preparing while a Drive call runs on Dispatchers.IO. They then write either the result or an
 * explainDriveApiError message into status, and clear preparing in finally. startGoogleDriveLogin
 * either reuses the broker's saved token or opens Google's authorization page; both routes end in
 * completeGoogleDriveLogin.
 */
package com.mimevex.android

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.documentfile.provider.DocumentFile
import com.mimevex.android.data.DriveFolder
import com.mimevex.android.data.DrivePermission
import com.mimevex.android.data.GoogleDriveOAuthBroker
import com.mimevex.android.data.GoogleDriveService
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** "Login Gmail": reuses the kept token, else opens the Google authorization page. */
internal fun startGoogleDriveLogin(
    context: Context,
    preparing: MutableState<Boolean>,
    uploading: MutableState<Boolean>,
    status: MutableState<String>,
    googleAuthorizationLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    scope: CoroutineScope,
    accessToken: MutableState<String>,
    googleEmail: MutableState<String>,
    folders: MutableState<List<DriveFolder>>,
    currentFolderId: MutableState<String?>,
    currentFolderName: MutableState<String>,
    folderStack: MutableState<List<Pair<String, String>>>,
    selectedFolder: MutableState<DriveFolder?>,
) {
    // Ignored while any Drive work or upload is running, so two logins can never overlap.
    if (uploading.value || preparing.value) return
    preparing.value = true
    // A saved token skips the browser entirely and goes straight to loading the account.
    val saved = GoogleDriveOAuthBroker.savedToken(context)
    if (saved != null) {
        scope.launch {
            completeGoogleDriveLogin(
                context, saved, preparing, status, accessToken, googleEmail, folders,
                currentFolderId, currentFolderName, folderStack, selectedFolder,
            )
        }
        return
    }
    status.value = "Menunggu login Google…"
    // On a successful launch, preparing stays set until the redirect or the launcher result clears
    // it.
    runCatching { googleAuthorizationLauncher.launch(GoogleDriveOAuthBroker.authorizationRequest(context)) }
        .onFailure {
            preparing.value = false
            status.value = "Login Google tidak dapat dibuka: ${it.message ?: it.javaClass.simpleName}"
        }
}

/** Opens the Drive session with [token]: account email and the root folders. */
internal suspend fun completeGoogleDriveLogin(
    context: Context,
    token: String,
    preparing: MutableState<Boolean>,
    status: MutableState<String>,
    accessToken: MutableState<String>,
    googleEmail: MutableState<String>,
    folders: MutableState<List<DriveFolder>>,
    currentFolderId: MutableState<String?>,
    currentFolderName: MutableState<String>,
    folderStack: MutableState<List<Pair<String, String>>>,
    selectedFolder: MutableState<DriveFolder?>,
) {
    preparing.value = true
    try {
        GoogleDriveService.startSession(context)
        // Page state is assigned only after both email and folders load. A failure leaves any
        // previous token, email and folders in place.
        val (email, rootFolders) = withContext(Dispatchers.IO) { DriveAccountLoader(token).load() }
        accessToken.value = token
        googleEmail.value = email
        folders.value = rootFolders
        // A new session always starts at the root, with no history and no selection.
        currentFolderId.value = null
        currentFolderName.value = "Drive Saya"
        folderStack.value = emptyList()
        selectedFolder.value = null
        status.value = "Login Google Drive berhasil${if (email.isNotBlank()) ": $email" else ""}."
    } catch (e: Exception) {
        // A refused token is dropped so the next "Login Gmail" asks Google again.
        GoogleDriveOAuthBroker.clear(context)
        status.value = explainDriveApiError("Login Google Drive gagal", e)
    } finally {
        preparing.value = false
    }
}

/** Reloads the folders inside [parentId] (the Drive root when null). */
internal fun refreshFolders(
    scope: CoroutineScope,
    accessToken: MutableState<String>,
    status: MutableState<String>,
    preparing: MutableState<Boolean>,
    folders: MutableState<List<DriveFolder>>,
    parentId: String?,
) {
    scope.launch {
        preparing.value = true
        try {
            // Null is sent as the literal "root" id.
            folders.value = withContext(Dispatchers.IO) { listRootFolders(parentId ?: "root", accessToken) }
        } catch (e: Exception) {
            status.value = explainDriveApiError("Gagal memuat folder", e)
        } finally {
            preparing.value = false
        }
    }
}

/**
 * Changes one permission's role on targetId, then reloads the list and the link flag. label is
 * used only in the status message.
 */
internal suspend fun changePermissionRole(
    label: String,
    preparing: MutableState<Boolean>,
    targetId: String,
    permission: DrivePermission,
    role: String,
    accessToken: MutableState<String>,
    drivePermissions: MutableState<List<DrivePermission>>,
    anyoneLinkEnabled: MutableState<Boolean>,
    status: MutableState<String>,
) {
    preparing.value = true
    try {
        withContext(Dispatchers.IO) {
            GoogleDriveService.updatePermission(accessToken.value, targetId, permission.id, role)
        }
        // The list is reloaded from Drive instead of patched locally, so the page shows what Drive
        // actually stored.
        drivePermissions.value = withContext(Dispatchers.IO) { ListPermissionsStep(accessToken, targetId)() }
        anyoneLinkEnabled.value = drivePermissions.value.any { it.type == "anyone" }
        val who = permission.emailAddress.ifBlank { permission.displayName.ifBlank { permission.type } }
        status.value = "Akses $who diubah menjadi $label."
    } catch (e: Exception) {
        status.value = explainDriveApiError("Gagal mengubah akses", e)
    } finally {
        preparing.value = false
    }
}

/** "[prefix]: reason", naming Google's rate limit (429 / rateLimit) plainly. */
internal fun explainDriveApiError(prefix: String, error: Exception): String {
    val message = error.message ?: error.javaClass.simpleName
    // Matches any message containing "429" or "rateLimit" in any case. Example: "HTTP 429" and
    // "403 rateLimitExceeded" both get the wait-and-retry text.
    return if (message.contains("429") || message.contains("rateLimit", ignoreCase = true)) {
        "$prefix: Google Drive membatasi jumlah permintaan. Tunggu sebentar lalu coba lagi."
    } else {
        "$prefix: $message"
    }
}

/**
 * Unknown roles pass through unchanged.
 */
internal fun driveRoleLabel(role: String): String = when (role) {
    "reader" -> "Viewer"
    "commenter" -> "Commenter"
    "writer" -> "Editor"
    "owner" -> "Owner"
    else -> role
}

@Composable
internal fun roleItemText(label: String) {
    Text(label)
}

@Composable
internal fun deleteAccessLabel() {
    Text("Hapus akses", color = Color(0xFFC62828))
}

/**
 * Returns a fresh mutable copy of the loaded inventory.
 */
internal suspend fun loadRemoteInventory(
    targetFolder: String,
    accessToken: MutableState<String>,
): MutableMap<String, String> = DuplicateInventoryLoader(targetFolder, accessToken).load().toMutableMap()

internal fun uploadFileToDrive(
    context: Context,
    uri: Uri,
    accessToken: String,
    targetFolder: String,
    contentHash: String?,
    existingFileId: String?,
): JSONObject = GoogleDriveService.upload(
    context, accessToken, uri, targetFolder, contentHash,
    if (contentHash != null && existingFileId != null) mapOf(contentHash to existingFileId) else emptyMap(),
)

/** SHA-256 of the file's bytes as lowercase hex. */
internal fun sha256Hex(uri: Uri, context: Context, name: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // A provider that yields no stream becomes an IOException naming the file.
    val input = context.contentResolver.openInputStream(uri) ?: throw IOException("$name tidak dapat dibuka")
    input.use {
        // Streams through a 128 KiB buffer, so large videos are hashed without being held in
        // memory.
        val buffer = ByteArray(128 * 1024)
        while (true) {
            val read = it.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    // Each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in all. Example:
    // byte 10 becomes "0a".
    return digest.digest().joinToString("") { "%02x".format(it) }
}

internal fun Uri.displayName(context: Context, fallback: String): String =
    runCatching { fileDisplayName(context, this) }.getOrNull()?.ifBlank { null } ?: fallback

internal fun Uri.guessedMime(name: String): String =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase(Locale.US))
        ?: "application/octet-stream"
