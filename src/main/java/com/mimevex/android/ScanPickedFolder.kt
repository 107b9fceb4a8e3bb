/*
 * Handles a folder picked for upload. It first prepares access to the tree on the IO dispatcher; a
 * failure there ends the call before any scan. Otherwise it records the folder path, then reads
 * the folder's files on the IO dispatcher, filtered by the media type captured when the folder was
 * chosen, and merges them into the current list. Every ending clears filesAccessPreparing and
 * writes a status message and a log entry. prepareFolderAccess yields a Result holding the path
 * paired with whether read access was persisted.
 */
package com.mimevex.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mimevex.android.data.MimeVexLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun scanPickedFolder(
    context: Context,
    treeUri: Uri,
    filesAccessPreparing: MutableState<Boolean>,
    status: MutableState<String>,
    folderName: MutableState<String>,
    mediaAtSelection: String,
    files: MutableState<List<Uri>>,
    filesPage: MutableIntState,
    fileNamesRevision: MutableIntState
) {
    val selectedFolder = withContext(Dispatchers.IO) {
        prepareFolderAccess(context, treeUri)
    }.getOrElse { error ->
        filesAccessPreparing.value = false
        status.value = "Tidak dapat memilih folder: ${error.message ?: error.javaClass.simpleName}"
        MimeVexLog.write(context, "ERROR", "FOLDER_SELECT_ERROR source=UPLOAD error=${error.javaClass.simpleName}:${error.message}")
        // Returning here leaves folderName, files and the page untouched.
        return
    }
    val folderPath = selectedFolder.first
    val readAccessPersisted = selectedFolder.second
    folderName.value = folderPath
    // The log level drops to WARN when read access was not persisted.
    MimeVexLog.write(context, if (readAccessPersisted) "INFO" else "WARN", "FOLDER_SELECTED source=UPLOAD path=$folderPath persistedPermission=$readAccessPersisted")
    status.value = "Folder dipilih: $folderPath. Sedang membaca daftar file..."
    withContext(Dispatchers.IO) {
        readFolderFiles(
            context = context,
            treeUri = treeUri,
            selectedMediaType = mediaAtSelection
        )
    }
        .onSuccess { picked: List<Uri> ->
            val previous = files.value.distinctBy { it.toString() }
            // Existing entries keep their order and new ones follow, compared by string form. For
            // example, 5 previous and 4 picked, 1 of them already present, give 8 merged.
            val merged = (previous + picked).distinctBy { it.toString() }
            // With that example newFileCount is 8 - 5 = 3 and duplicateCount is 4 - 3 = 1.
            // duplicateCount also counts repeats within picked itself.
            val newFileCount = (merged.size - previous.size).coerceAtLeast(0)
            val duplicateCount = (picked.size - newFileCount).coerceAtLeast(0)
            files.value = merged
            // The page goes back to 0 because the list has changed.
            filesPage.intValue = 0
            fileNamesRevision.value += 1
            filesAccessPreparing.value = false
            // A picked size of 10,000 or more is reported as reaching the limit, and that message
            // leaves out the duplicate count.
            status.value = if (picked.size >= 10_000) {
                "Folder ditambahkan: $newFileCount file baru. Total ${merged.size} file. Pemindaian mencapai batas keamanan 10.000 file; pilih subfolder jika masih ada file lain."
            } else {
                "Folder ditambahkan: $newFileCount file baru ($duplicateCount sudah ada). Total ${merged.size} file dipilih. Auto Detect Folder dapat diaktifkan untuk file baru."
            }
            MimeVexLog.write(
                context,
                "INFO",
                "FOLDER_SCAN_COMPLETE source=UPLOAD path=$folderPath files=${picked.size} added=$newFileCount total=${merged.size} safetyCapReached=${picked.size >= 10_000}"
            )
        }
        .onFailure { error: Throwable ->
            filesAccessPreparing.value = false
            // folderName already holds the path at this point; only the file list is missing.
            status.value = "Folder tersimpan, tetapi daftar file tidak dapat dibaca: ${error.message ?: error.javaClass.simpleName}"
            MimeVexLog.write(context, "ERROR", "FOLDER_SCAN_ERROR source=UPLOAD path=$folderPath error=${error.javaClass.simpleName}:${error.message}")
        }
}
