/*
 * Reads saved folder locations and manual IDs from preferences and passes them, with the API base
 * and token, to the hi-res resend check.
 */
package com.mimevex.android

import android.content.Context
import android.content.SharedPreferences
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.HiResManager

private suspend fun checkHiResResend(
    context: Context,
    apiStore: ApiConfigStore,
    token: String,
    hiResOwner: String,
    hiResPrefs: SharedPreferences
): HiResManager.Result {
    return HiResManager.checkAndResend(
        context = context,
        apiBase = apiStore.baseUrl(),
        token = token,
        ownerName = hiResOwner,
        photoFolderUri = hiResPrefs.getString("original_photo_uri", "").orEmpty().ifBlank { null },
        dngFolderUri = hiResPrefs.getString("original_folder_uri", "").orEmpty().ifBlank { null },
        manualIds = hiResPrefs.getStringSet("manual_send_ids", emptySet()).orEmpty().toSet()
    )
}
