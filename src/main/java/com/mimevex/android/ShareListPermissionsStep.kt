/*
 * Makes the same listing call as ListPermissionsStep but takes the id first, returning the
 * permissions of targetId.
 */
package com.mimevex.android

import androidx.compose.runtime.MutableState
import com.mimevex.android.data.DrivePermission
import com.mimevex.android.data.GoogleDriveService

internal class ShareListPermissionsStep(
    private val targetId: String,
    private val accessToken: MutableState<String>,
) {
    suspend operator fun invoke(): List<DrivePermission> =
        GoogleDriveService.listPermissions(accessToken.value, targetId)
}
