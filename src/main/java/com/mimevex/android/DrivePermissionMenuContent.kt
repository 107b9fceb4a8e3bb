/*
 * Builds the dropdown menu for one Drive permission entry: three role items followed by a delete
 * item. Each click first clears permissionRoleMenuId to close the menu, then launches work on the
 * supplied scope only when targetId is non-null. That work reads the shared access token and
 * writes back into the caller's permission list, anyone-link flag, busy flag and status states.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mimevex.android.data.DrivePermission
import com.mimevex.android.data.GoogleDriveService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The MutableState objects belong to the caller, so updates made here are seen by whatever
 * composable reads them.
 */
internal class DrivePermissionMenuContent(
    private val targetId: String?,
    private val scope: CoroutineScope,
    private val permission: DrivePermission,
    private val permissionRoleMenuId: MutableState<String>,
    private val preparing: MutableState<Boolean>,
    private val accessToken: MutableState<String>,
    private val drivePermissions: MutableState<List<DrivePermission>>,
    private val anyoneLinkEnabled: MutableState<Boolean>,
    private val status: MutableState<String>
) {
    @Composable
    operator fun invoke(menuScope: ColumnScope) {
        // Each pair maps an API role value to its shown label, and the label is also passed on to
        // changePermissionRole.
        val roleOptions = listOf("reader" to "Viewer", "commenter" to "Commenter", "writer" to "Editor")
        roleOptions.forEach { (role, label) ->
            DropdownMenuItem(
                text = { roleItemText(label) },
                onClick = {
                    permissionRoleMenuId.value = ""
                    targetId?.let { safeId ->
                        scope.launch {
                            // Runs inside the launched coroutine, so it executes after the menu
                            // has been closed.
                            changePermissionRole(
                                label,
                                preparing,
                                safeId,
                                permission,
                                role,
                                accessToken,
                                drivePermissions,
                                anyoneLinkEnabled,
                                status
                            )
                        }
                    }
                }
            )
        }
        DropdownMenuItem(
            text = { deleteAccessLabel() },
            onClick = {
                permissionRoleMenuId.value = ""
                targetId?.let { safeId ->
                    scope.launch {
                        // Set before the IO calls and reset in finally, so it returns to false
                        // even when deleting or listing throws.
                        preparing.value = true
                        try {
                            withContext(Dispatchers.IO) {
                                GoogleDriveService.deletePermission(accessToken.value, safeId, permission.id)
                            }
                            // The list is fetched again after deletion rather than edited locally,
                            // so the UI shows whatever listPermissions returns.
                            drivePermissions.value = withContext(Dispatchers.IO) {
                                GoogleDriveService.listPermissions(accessToken.value, safeId)
                            }
                            // Recomputed from the refreshed list: if the deleted entry was the
                            // only one with type "anyone", this becomes false.
                            anyoneLinkEnabled.value = drivePermissions.value.any { it.type == "anyone" }
                            status.value = "Akses berhasil dihapus."
                        } catch (e: Exception) {
                            // Catches exceptions from either call; if deletePermission throws,
                            // drivePermissions keeps its old value because the reassignment never
                            // runs.
                            status.value = explainDriveApiError("Gagal menghapus akses", e)
                        } finally {
                            preparing.value = false
                        }
                    }
                }
            }
        )
    }
}
