/*
 * Completes adding URIs picked from the file picker. On the IO dispatcher it asks for persistable
 * read permission on each distinct URI and looks up its display name. Back on the caller's context
 * it bumps the name revision, clears the preparing flag, and writes a status message and a log
 * entry. The total is read from files, which this function never changes, so the list must already
 * hold the new URIs.
 */
package com.mimevex.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mimevex.android.data.MimeVexLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun appendPickedUris(
    addedCount: Int,
    context: Context,
    uris: List<Uri>,
    fileNamesRevision: MutableIntState,
    filesAccessPreparing: MutableState<Boolean>,
    files: MutableState<List<Uri>>,
    status: MutableState<String>
) {
    // Duplicates are compared by string form and the first occurrence keeps its place.
    val selectedUris = uris.distinctBy { it.toString() }
    withContext(Dispatchers.IO) {
        // A failure on one URI is caught by runCatching, so the rest are still tried.
        selectedUris.chunked(30).forEach { batchUris ->
            batchUris.forEach { secureUri ->
                runCatching { context.contentResolver.takePersistableUriPermission(secureUri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                // Display names are looked up once here; the result itself is not kept.
                runCatching { fileDisplayName(context, secureUri) }
            }
        }
    }
    // This runs only after every permission and name lookup has been tried.
    fileNamesRevision.value += 1
    filesAccessPreparing.value = false
    status.value = "$addedCount file baru ditambahkan. Total ${files.value.size} file siap diproses dalam batch 50."
    MimeVexLog.write(context, "INFO", "DRAFT_APPEND source=FILE_PICKER added=$addedCount total=${files.value.size}")
}
