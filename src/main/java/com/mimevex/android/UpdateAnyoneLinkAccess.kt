/*
 * Turns on anyone-with-link access for a Drive item, then reloads its permissions for display,
 * with a preparing flag set while the work runs.
 */
package com.mimevex.android

import androidx.compose.runtime.MutableState
import com.mimevex.android.data.DrivePermission
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateAnyoneLinkAccess(
    preparing: MutableState<Boolean>,
    targetId: String,
    accessToken: MutableState<String>,
    anyoneRole: MutableState<String>,
    drivePermissions: MutableState<List<DrivePermission>>,
    status: MutableState<String>,
    explainDriveApiError: (String, Exception) -> String,
) {
    preparing.value = true
    try {
        withContext(Dispatchers.IO) {
            applyAnyoneLinkAccess(accessToken, targetId, anyoneRole)
        }
        // Reloaded only after the update returns, so a failed update skips the refresh and shows
        // an error instead.
        val permissions = withContext(Dispatchers.IO) {
            listDrivePermissions(accessToken, targetId)
        }
        drivePermissions.value = permissions
        status.value = "Hak akses link diperbarui menjadi ${driveRoleLabel(anyoneRole.value)}."
    } catch (error: Exception) {
        status.value = explainDriveApiError("Gagal memperbarui izin link", error)
    } finally {
        // Reset in finally so that a failure never leaves the flag stuck on.
        preparing.value = false
    }
}
