package com.mimevex.android

import androidx.compose.runtime.MutableState
import com.mimevex.android.data.GoogleDriveService

class DuplicateInventoryLoader(
    private val targetFolder: String,
    private val accessToken: MutableState<String>
) {
    /** Muat inventori duplikat dari folder tujuan di Drive. */
    suspend fun load(): Map<String, String> =
        GoogleDriveService.loadDuplicateInventory(
            accessToken.value, targetFolder
        )
}
