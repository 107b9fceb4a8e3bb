/*
 * Keeps read access to the picked URIs on the IO dispatcher, then clears the preparing flag and
 * shows how many files are queued.
 */
package com.mimevex.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickedFilesFinalize(
    uris: List<Uri>,
    context: Context,
    preparing: MutableState<Boolean>,
    files: MutableState<List<Uri>>,
    status: MutableState<String>
) {
    withContext(Dispatchers.IO) {
        persistUriPermissions(uris, context)
    }
    preparing.value = false
    // The count is the whole queue, not just the newly picked URIs.
    status.value = "${files.value.size} file siap dalam antrean Google Drive."
}
