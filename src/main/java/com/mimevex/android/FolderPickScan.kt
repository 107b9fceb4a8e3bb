/*
 * Scans the chosen folder tree on the IO dispatcher, appends the found files to the queue without
 * duplicates, clears the preparing flag and reports the result in the status message.
 */
package com.mimevex.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun folderPickScan(
    context: Context,
    treeUri: Uri,
    sourceFolderName: MutableState<String?>,
    files: MutableState<List<Uri>>,
    preparing: MutableState<Boolean>,
    status: MutableState<String>
) {
    val (folderName, discoveredFiles) = withContext(Dispatchers.IO) {
        scanFolder(context, treeUri)
    }
    sourceFolderName.value = folderName
    // Dedupe compares URI strings, so a file already queued is kept once; with 3 queued and 2
    // found (1 overlapping), the queue becomes 4.
    files.value = (files.value + discoveredFiles).distinctBy { it.toString() }
    preparing.value = false
    // The count shown is every file found in the folder, including ones already in the queue.
    status.value = if (discoveredFiles.isEmpty()) {
        "Tidak ditemukan file foto/video pada folder tersebut."
    } else {
        "${discoveredFiles.size} file dari folder '${sourceFolderName.value}' ditambahkan ke antrean."
    }
}
