/*
 * Fetches the permission list of target, using whatever token the state holds at invocation time.
 */
package com.mimevex.android

import androidx.compose.runtime.MutableState
import com.mimevex.android.data.DrivePermission
import com.mimevex.android.data.GoogleDriveService

internal class ListPermissionsStep(
    private val accessToken: MutableState<String>,
    private val target: String,
) {
    suspend operator fun invoke(): List<DrivePermission> =
        GoogleDriveService.listPermissions(accessToken.value, target)
}
