/*
 * Returns the permission list of one Drive item, reading the access token from Compose state;
 * updateAnyoneLinkAccess calls it on the IO dispatcher.
 */
package com.mimevex.android

import androidx.compose.runtime.MutableState
import com.mimevex.android.data.DrivePermission
import com.mimevex.android.data.GoogleDriveService

internal fun listDrivePermissions(
    accessToken: MutableState<String>,
    targetId: String,
): List<DrivePermission> {
    return GoogleDriveService.listPermissions(
        accessToken = accessToken.value,
        itemId = targetId,
    )
}
