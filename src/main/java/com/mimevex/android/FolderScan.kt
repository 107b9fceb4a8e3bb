package com.mimevex.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

class FolderScan(
    private val context: Context,
    private val treeUri: Uri
) {
    /** Pindai semua gambar dan video dalam treeUri secara rekursif. Mengembalikan nama root + daftar URI. */
    suspend fun scan(): Pair<String, List<Uri>> {
        runCatching {
            context.contentResolver.takePersistableUriPermission(
                treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }

        val found = mutableListOf<Uri>()
        val root  = DocumentFile.fromTreeUri(context, treeUri)
        if (root != null) walk(found, root)

        val name = root?.name ?: "Folder sumber"
        return Pair(name, found)
    }

    private fun walk(found: MutableList<Uri>, folder: DocumentFile) {
        for (child in folder.listFiles()) {
            when {
                child.isDirectory -> walk(found, child)
                else -> {
                    val mime = child.type ?: ""
                    if (mime.startsWith("image/") || mime.startsWith("video/"))
                        found.add(child.uri)
                }
            }
        }
    }
}
