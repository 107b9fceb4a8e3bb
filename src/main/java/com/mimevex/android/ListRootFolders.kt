package com.mimevex.android

import androidx.compose.runtime.MutableState
import com.mimevex.android.data.DriveFolder
import com.mimevex.android.data.GoogleDriveService

/**
 * The token is read when this is called, so the latest value is sent.
 */
fun listRootFolders(
    parent: String,
    accessToken: MutableState<String>
): List<DriveFolder> = GoogleDriveService.listFolders(accessToken.value, parent)
