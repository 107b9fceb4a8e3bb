/*
 * Wraps one Drive folder-creation call, reading the token and parent id from Compose state when it
 * is invoked, not when it is built.
 */
package com.mimevex.android

import androidx.compose.runtime.MutableState
import com.mimevex.android.data.DriveFolder
import com.mimevex.android.data.GoogleDriveService

internal class CreateFolderStep(
    private val accessToken: MutableState<String>,
    private val name: String,
    private val currentFolderId: MutableState<String?>,
) {
    suspend operator fun invoke(): DriveFolder =
        GoogleDriveService.createFolder(accessToken.value, name, currentFolderId.value)
}
