/*
 * Handles a folder picked for upload in two IO-bound stages. First it takes the tree permission,
 * builds the hierarchy name and saves the folder. Then it lists the media files inside. Results
 * reach the UI only through the passed state holders, and each outcome is logged. A first-stage
 * failure returns before scanning; a scan failure leaves the folder saved and the file list
 * unchanged.
 */
package com.mimevex.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.mimevex.android.data.FolderAutoDetectStore
import com.mimevex.android.data.MimeVexLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun scanSelectedFolder(
    context: Context,
    treeUri: Uri,
    status: MutableState<String>,
    folderName: MutableState<String>,
    mediaAtSelection: String,
    files: MutableState<List<Uri>>,
    filesPage: MutableState<Int>,
) {
    val saveResult = withContext(Dispatchers.IO) {
        runCatching {
            val persistedPermission = takePersistableTreePermission(context, treeUri)
            val hierarchyName = folderHierarchy(context, treeUri)
            FolderAutoDetectStore.saveFolder(context, treeUri, hierarchyName)
            hierarchyName to persistedPermission
        }
    }

    saveResult.onFailure { exception ->
        status.value = "Tidak dapat memilih folder: ${exception.message ?: exception.javaClass.simpleName}"
        MimeVexLog.write(context, "ERROR", "FOLDER_SELECT_ERROR source=UPLOAD error=${exception.javaClass.simpleName}:${exception.message}")
        return
    }

    // getOrThrow cannot throw here, since the failure branch has already returned.
    val (hierarchyName, persistedPermission) = saveResult.getOrThrow()
    folderName.value = hierarchyName
    // A false permission result does not stop selection; it only lowers the log level to WARN.
    MimeVexLog.write(context, if (persistedPermission) "INFO" else "WARN", "FOLDER_SELECTED source=UPLOAD path=$hierarchyName persistedPermission=$persistedPermission")
    status.value = "Folder dipilih: $hierarchyName. Sedang membaca daftar file..."

    val scanResult = withContext(Dispatchers.IO) {
        runCatching { collectMediaUris(context, treeUri, mediaAtSelection) }
    }

    scanResult.onSuccess { uris ->
        files.value = uris
        // Paging restarts at the first page of the new list.
        filesPage.value = 0
        // Exactly 10,000 already counts as the cap: 10,000 files show the subfolder hint, while
        // 9,999 show the count.
        status.value = if (uris.size >= 10_000) {
            "Folder dipindai sampai batas keamanan 10.000 file. Pilih subfolder jika masih ada file lain."
        } else {
            "Folder dipilih. ${uris.size} file ditemukan. Auto Detect Folder dapat diaktifkan untuk file baru."
        }
        MimeVexLog.write(context, "INFO", "FOLDER_SCAN_COMPLETE source=UPLOAD path=$hierarchyName files=${uris.size} safetyCapReached=${uris.size >= 10_000}")
    }.onFailure { exception ->
        status.value = "Folder tersimpan, tetapi daftar file tidak dapat dibaca: ${exception.message ?: exception.javaClass.simpleName}"
        MimeVexLog.write(context, "ERROR", "FOLDER_SCAN_ERROR source=UPLOAD path=$hierarchyName error=${exception.javaClass.simpleName}:${exception.message}")
    }
}
