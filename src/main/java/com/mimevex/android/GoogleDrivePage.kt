/*
 * Builds the Google Drive upload page as one composable that keeps all of its state in remembered
 * MutableState holders. It passes those holders down to helpers, which write their results
 * straight back into them. Login arrives through the authorization launcher or
 * GoogleOAuthCallbackBus and ends in completeGoogleDriveLogin; a non-blank access token is what
 * reveals the folder browser and sharing card and enables upload. Folders are walked with a stack
 * of (id, name) pairs, and selecting one reloads its permissions and subfolders. Queued files from
 * the picker, a device folder or a USB camera go to the selected or current folder. Most actions
 * stay disabled while preparing or uploading is set.
 */
package com.mimevex.android

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mimevex.android.data.DriveFolder
import com.mimevex.android.data.DrivePermission
import com.mimevex.android.data.GoogleDriveOAuthBroker
import com.mimevex.android.data.GoogleDriveService
import com.mimevex.android.data.UsbPtpCameraManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drive API role names offered as chips, in display order. "owner" is absent, so ownership can
 * never be granted from this page.
 */
private val driveRoles = listOf("reader", "commenter", "writer")

/** The "Upload Google Drive" page. */
@Composable
internal fun GoogleDrivePage(shell: MimeVexShellState) {
    // Context and scope come from the shell, so launched work lives as long as the shell's scope,
    // not this composable.
    val context = shell.context
    val scope = shell.scope
    val googleEmail = remember { mutableStateOf("") }
    // A blank token means "not logged in". Everything below that needs Drive is gated on this
    // holder.
    val accessToken = remember { mutableStateOf("") }
    // Set around each Drive call. Together with uploading it forms busy, which disables most
    // actions.
    val preparing = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val folders = remember { mutableStateOf(emptyList<DriveFolder>()) }
    // Null stands for the Drive root. The literal id "root" is only used inside folderStack and in
    // calls to Drive.
    val currentFolderId = remember { mutableStateOf<String?>(null) }
    val currentFolderName = remember { mutableStateOf("Drive Saya") }
    // Ancestors of the current folder as (id, name) pairs, newest last. The root is stored with id
    // "root".
    val folderStack = remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    // The folder chosen with "Pilih". When set, it takes precedence over the current folder as the
    // upload target.
    val selectedFolder = remember { mutableStateOf<DriveFolder?>(null) }
    val selectedSubfolders = remember { mutableStateOf(emptyList<DriveFolder>()) }
    val loadingSelectedSubfolders = remember { mutableStateOf(false) }
    // Upload queue, kept free of duplicates by comparing each Uri's string form.
    val files = remember { mutableStateOf(emptyList<Uri>()) }
    val sourceFolderName = remember { mutableStateOf<String?>(null) }
    val cameraStatus = remember { mutableStateOf("") }
    val uploadFinishedAt = remember { mutableStateOf("") }
    val newFolderName = remember { mutableStateOf("") }
    val shareEmail = remember { mutableStateOf("") }
    val shareRole = remember { mutableStateOf("reader") }
    val anyoneRole = remember { mutableStateOf("reader") }
    val anyoneLinkEnabled = remember { mutableStateOf(false) }
    val drivePermissions = remember { mutableStateOf(emptyList<DrivePermission>()) }
    // Id of the permission whose role menu is open. An empty string means no menu is open, and
    // only one can be open at a time.
    val permissionRoleMenuId = remember { mutableStateOf("") }
    // One camera manager is kept for the life of this composable and disconnected when the page
    // leaves composition.
    val camera = remember { UsbPtpCameraManager(context) }
    DisposableEffect(camera) { onDispose { camera.disconnect() } }

    val googleAuthorizationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result ->
        // The browser flow answers through MainActivity.onNewIntent; a result carrying the
        // redirect goes the same way.
        val redirect = result.data?.data
        // Publishing instead of handling here means both redirect paths reach the single collector
        // below. With no redirect and no token yet, clearing preparing re-enables the buttons
        // after a cancelled login.
        if (redirect != null) GoogleOAuthCallbackBus.publish(redirect)
        else if (accessToken.value.isBlank()) preparing.value = false
    }
    val filesLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) {
            // Appending then de-duplicating keeps the earlier order and drops re-picked files.
            // Example: a queue [a, b] plus picks [b, c] becomes [a, b, c].
            files.value = (files.value + uris).distinctBy { it.toString() }
            // Set before launching, so buttons are disabled before the coroutine starts. The
            // finalize step receives only the newly picked uris.
            preparing.value = true
            scope.launch { pickedFilesFinalize(uris, context, preparing, files, status) }
        }
    }
    val folderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { treeUri ->
        if (treeUri != null) {
            preparing.value = true
            scope.launch { folderPickScan(context, treeUri, sourceFolderName, files, preparing, status) }
        }
    }

    // Keyed on Unit, so one collector runs for as long as the page stays composed.
    LaunchedEffect(Unit) {
        GoogleOAuthCallbackBus.callback.collect { redirect ->
            if (redirect == null) return@collect
            // The redirect is consumed before the token exchange starts.
            GoogleOAuthCallbackBus.consume()
            // An exchange failure is reported and turned into null. Null from either the failure
            // or the exchange itself ends this emission without touching the session.
            val token = try {
                GoogleDriveOAuthBroker.completeAuthorization(context, redirect)
            } catch (e: Exception) {
                preparing.value = false
                status.value = explainDriveApiError("Login Google Drive gagal", e)
                null
            } ?: return@collect
            completeGoogleDriveLogin(
                context, token, preparing, status, accessToken, googleEmail, folders,
                currentFolderId, currentFolderName, folderStack, selectedFolder,
            )
        }
    }
    // The selected folder's sharing and subfolders are loaded whenever the selection changes.
    LaunchedEffect(selectedFolder.value?.id, accessToken.value) {
        val folder = selectedFolder.value
        // Cleared first so the previous folder's sharing and subfolders never show next to the new
        // selection.
        drivePermissions.value = emptyList()
        selectedSubfolders.value = emptyList()
        anyoneLinkEnabled.value = false
        // With no selection or no token there is nothing to load, and the cleared state stays.
        if (folder == null || accessToken.value.isBlank()) return@LaunchedEffect
        loadingSelectedSubfolders.value = true
        try {
            drivePermissions.value = withContext(Dispatchers.IO) { ListPermissionsStep(accessToken, folder.id)() }
            // The link switch is derived from the fetched list, not stored separately: any
            // permission of type "anyone" turns it on.
            anyoneLinkEnabled.value = drivePermissions.value.any { it.type == "anyone" }
            // Runs only after permissions succeed, so a permissions failure leaves the subfolder
            // list empty.
            selectedSubfolders.value = withContext(Dispatchers.IO) { listChildFolders(folder, accessToken) }
        } catch (e: Exception) {
            status.value = explainDriveApiError("Gagal memuat folder terpilih", e)
        } finally {
            // Cleared in finally so the "loading" text cannot stick after a failure or
            // cancellation.
            loadingSelectedSubfolders.value = false
        }
    }

    val busy = preparing.value || uploading.value
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(Modifier.fillMaxWidth()) {
            // The helper returns composable content, which is invoked right away inside the card.
            GoogleDriveUploadColumnContent(
                context, googleAuthorizationLauncher, scope, googleEmail, accessToken, preparing, uploading,
                status, folders, currentFolderId, currentFolderName, folderStack, selectedFolder,
                selectedSubfolders, loadingSelectedSubfolders,
            ).invoke()
        }
        // The browser and sharing cards appear only once a token is held.
        if (accessToken.value.isNotBlank()) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Folder: ${currentFolderName.value}", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        // "Kembali" only exists below the root, because only then does the stack
                        // hold a parent.
                        if (folderStack.value.isNotEmpty()) {
                            // Pops one level. The stored "root" id maps back to null, and
                            // refreshFolders maps null to "root" again. Example: root, open A,
                            // open B gives the stack [(root, Drive Saya), (A.id, A.name)]; going
                            // back pops to A.
                            TextButton(enabled = !busy, onClick = {
                                val (parentId, parentName) = folderStack.value.last()
                                folderStack.value = folderStack.value.dropLast(1)
                                currentFolderId.value = parentId.takeIf { it != "root" }
                                currentFolderName.value = parentName
                                refreshFolders(scope, accessToken, status, preparing, folders, currentFolderId.value)
                            }) { Text("Kembali") }
                        }
                    }
                    if (folders.value.isEmpty()) Text("Tidak ada subfolder.", color = Color.Gray)
                    // Bold text and the Blue colour mark the selected folder by id, so a refreshed
                    // DriveFolder instance still matches.
                    folders.value.forEach { folder ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                folder.name,
                                modifier = Modifier.weight(1f),
                                fontWeight = if (selectedFolder.value?.id == folder.id) FontWeight.Bold else FontWeight.Normal,
                                color = if (selectedFolder.value?.id == folder.id) Blue else Color.Unspecified,
                            )
                            // Selecting only sets the holder; the keyed effect above then loads
                            // sharing and subfolders.
                            TextButton(enabled = !busy, onClick = { selectedFolder.value = folder }) { Text("Pilih") }
                            // The current location is pushed before moving in, so "Kembali" can
                            // return to it.
                            TextButton(enabled = !busy, onClick = {
                                folderStack.value = folderStack.value + ((currentFolderId.value ?: "root") to currentFolderName.value)
                                currentFolderId.value = folder.id
                                currentFolderName.value = folder.name
                                scope.launch {
                                    preparing.value = true
                                    try {
                                        // Lists children of the opened folder, replacing the list
                                        // shown for the previous level.
                                        folders.value = withContext(Dispatchers.IO) { listChildFolders(folder, accessToken) }
                                    } catch (e: Exception) {
                                        status.value = explainDriveApiError("Gagal membuka folder", e)
                                    } finally {
                                        preparing.value = false
                                    }
                                }
                            }) { Text("Buka") }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = newFolderName.value,
                            onValueChange = { newFolderName.value = it },
                            label = { Text("Nama folder baru") },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        // The name is trimmed and captured at tap time, so later edits to the
                        // field do not change the request.
                        TextButton(enabled = !busy && newFolderName.value.isNotBlank(), onClick = {
                            val name = newFolderName.value.trim()
                            scope.launch {
                                CreateFolderFlow(
                                    scope, accessToken, preparing, status, currentFolderId, newFolderName,
                                    selectedFolder, folders, name,
                                )()
                            }
                        }) { Text("Buat Folder") }
                    }
                }
            }
            // The sharing card belongs to the selected folder, so it disappears when the selection
            // is cleared.
            selectedFolder.value?.let { folder ->
                DriveSharingCard(
                    folder, scope, accessToken, preparing, status, shareEmail, shareRole, anyoneRole,
                    anyoneLinkEnabled, drivePermissions, permissionRoleMenuId, selectedSubfolders,
                    loadingSelectedSubfolders, busy,
                )
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Antrean Google Drive: ${files.value.size} file", fontWeight = FontWeight.Bold)
                sourceFolderName.value?.let { Text("Folder sumber: $it", style = MaterialTheme.typography.bodySmall) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(enabled = !busy, onClick = { filesLauncher.launch(arrayOf("image/*", "video/*")) }) { Text("Pilih File") }
                    OutlinedButton(enabled = !busy, onClick = { folderLauncher.launch(null) }) { Text("Pilih Folder") }
                }
                OutlinedButton(enabled = !busy, onClick = {
                    scope.launch { importCameraPhotos(camera, files, cameraStatus, status) }
                }) { Text("Ambil dari Kamera USB") }
                if (cameraStatus.value.isNotBlank()) Text(cameraStatus.value, style = MaterialTheme.typography.bodySmall)
                // Shows the same precedence the upload uses: selection first, then current folder.
                val target = selectedFolder.value?.name ?: currentFolderName.value
                Text("Tujuan: $target", style = MaterialTheme.typography.bodySmall)
                Button(
                    enabled = !busy && accessToken.value.isNotBlank() && files.value.isNotEmpty(),
                    onClick = {
                        val targetFolder = selectedFolder.value?.id ?: currentFolderId.value ?: "root"
                        uploading.value = true
                        scope.launch {
                            runGoogleDriveUpload(
                                context, files, status, targetFolder, accessToken, selectedFolder,
                                currentFolderName, uploadFinishedAt, uploading,
                            )
                        }
                    },
                ) { Text(if (uploading.value) "Mengupload…" else "Upload ke Google Drive") }
                if (status.value.isNotBlank()) Text(status.value)
                // A blank timestamp hides the line, so it only shows after an upload has recorded
                // one.
                if (uploadFinishedAt.value.isNotBlank()) {
                    Text("Upload terakhir selesai: ${uploadFinishedAt.value}", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                }
            }
        }
    }
}

/**
 * Sharing controls for one folder: invite by email, an anyone-with-link switch with its role, and
 * a per-permission role menu. It reads and writes only the holders passed in.
 */
@Composable
private fun DriveSharingCard(
    folder: DriveFolder,
    scope: CoroutineScope,
    accessToken: MutableState<String>,
    preparing: MutableState<Boolean>,
    status: MutableState<String>,
    shareEmail: MutableState<String>,
    shareRole: MutableState<String>,
    anyoneRole: MutableState<String>,
    anyoneLinkEnabled: MutableState<Boolean>,
    drivePermissions: MutableState<List<DrivePermission>>,
    permissionRoleMenuId: MutableState<String>,
    selectedSubfolders: MutableState<List<DriveFolder>>,
    loadingSelectedSubfolders: MutableState<Boolean>,
    busy: Boolean,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Folder terpilih: ${folder.name}", fontWeight = FontWeight.Bold)
            Text(
                if (loadingSelectedSubfolders.value) "Memuat subfolder…"
                else "Subfolder: " + selectedSubfolders.value.joinToString { it.name }.ifBlank { "-" },
                style = MaterialTheme.typography.bodySmall,
                color = Color.Gray,
            )
            OutlinedTextField(
                value = shareEmail.value,
                onValueChange = { shareEmail.value = it },
                label = { Text("Email Google") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Role chips only change shareRole. Nothing is sent until "Bagikan" is tapped.
                driveRoles.forEach { role ->
                    FilterChip(
                        selected = shareRole.value == role,
                        onClick = { shareRole.value = role },
                        label = { Text(driveRoleLabel(role)) },
                    )
                }
            }
            Button(enabled = !busy && shareEmail.value.isNotBlank(), onClick = {
                scope.launch {
                    ShareAccessTask(accessToken, preparing, status, folder.id, shareEmail, shareRole, drivePermissions)()
                }
            }) { Text("Bagikan") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Siapa saja yang memiliki link", modifier = Modifier.weight(1f))
                Switch(
                    checked = anyoneLinkEnabled.value,
                    enabled = !busy,
                    onCheckedChange = { on ->
                        scope.launch {
                            if (on) {
                                updateAnyoneLinkAccess(
                                    preparing, folder.id, accessToken, anyoneRole, drivePermissions, status,
                                    ::explainDriveApiError,
                                )
                            } else {
                                removeAnyoneLinkAccess(preparing, folder.id, accessToken, anyoneRole, drivePermissions, status)
                            }
                            // Recomputed from the permission list instead of taken from the
                            // toggled value. When a call leaves the list unchanged, the switch
                            // snaps back to what Drive last reported.
                            anyoneLinkEnabled.value = drivePermissions.value.any { it.type == "anyone" }
                        }
                    },
                )
            }
            // Role chips for link access only appear while link access exists.
            if (anyoneLinkEnabled.value) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    driveRoles.forEach { role ->
                        FilterChip(
                            selected = anyoneRole.value == role,
                            enabled = !busy,
                            onClick = {
                                anyoneRole.value = role
                                scope.launch {
                                    updateAnyoneLinkAccess(
                                        preparing, folder.id, accessToken, anyoneRole, drivePermissions, status,
                                        ::explainDriveApiError,
                                    )
                                }
                            },
                            label = { Text(driveRoleLabel(role)) },
                        )
                    }
                }
            }
            // Entries flagged deleted are hidden, not removed from the list.
            drivePermissions.value.filterNot { it.deleted }.forEach { permission ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Labelled by email, then display name, then the raw permission type,
                    // whichever is first non-blank.
                    val who = when (permission.type) {
                        "anyone" -> "Siapa saja dengan link"
                        else -> permission.emailAddress.ifBlank { permission.displayName.ifBlank { permission.type } }
                    }
                    Text("$who • ${driveRoleLabel(permission.role)}", modifier = Modifier.weight(1f))
                    // Owner entries get no menu, so the owner's role cannot be changed here.
                    if (permission.role != "owner") {
                        Box {
                            // Opening stores this permission's id. Because a single id is kept,
                            // opening one menu closes any other.
                            TextButton(enabled = !busy, onClick = { permissionRoleMenuId.value = permission.id }) { Text("Ubah") }
                            DropdownMenu(
                                expanded = permissionRoleMenuId.value == permission.id,
                                onDismissRequest = { permissionRoleMenuId.value = "" },
                            ) {
                                // Invoked with the DropdownMenu's scope as receiver, so the items
                                // are laid out inside the menu.
                                DrivePermissionMenuContent(
                                    folder.id, scope, permission, permissionRoleMenuId, preparing, accessToken,
                                    drivePermissions, anyoneLinkEnabled, status,
                                ).invoke(this)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Switches anyone-with-link access off, then shows the remaining permissions. */
internal suspend fun removeAnyoneLinkAccess(
    preparing: MutableState<Boolean>,
    targetId: String,
    accessToken: MutableState<String>,
    anyoneRole: MutableState<String>,
    drivePermissions: MutableState<List<DrivePermission>>,
    status: MutableState<String>,
) {
    preparing.value = true
    try {
        withContext(Dispatchers.IO) {
            // Passes false to switch access off. The current role is still sent along.
            GoogleDriveService.setAnyoneLinkAccess(accessToken.value, targetId, false, anyoneRole.value)
        }
        // Reloaded only after the change succeeds. On failure the old list stays, so the switch
        // recomputed by the caller keeps its state.
        drivePermissions.value = withContext(Dispatchers.IO) { listDrivePermissions(accessToken, targetId) }
        status.value = "Akses link dinonaktifkan."
    } catch (e: Exception) {
        status.value = explainDriveApiError("Gagal menonaktifkan akses link", e)
    } finally {
        // Cleared in finally so a failure or cancellation never leaves the page busy.
        preparing.value = false
    }
}
