/*
 * Fetches the Drive subfolders under the given folder's id, using whatever token the state holds.
 */
package com.mimevex.android

import androidx.compose.runtime.MutableState
import com.mimevex.android.data.DriveFolder
import com.mimevex.android.data.GoogleDriveService

fun listChildFolders(
    folder: DriveFolder,
    accessToken: MutableState<String>
): List<DriveFolder> = GoogleDriveService.listFolders(accessToken.value, folder.id)
