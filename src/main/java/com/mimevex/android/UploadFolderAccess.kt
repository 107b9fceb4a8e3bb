/*
 * Lists photo and video files in a folder picked through the storage access framework, and manages
 * the app's persisted read grant on that folder. prepareFolderAccess takes the grant, names the
 * folder and saves it for Auto Detect. readFolderFiles and scanFolder then walk the folder tree
 * through collectDocuments, which is breadth first and capped at 10 000 files. Files are matched
 * by extension or MIME type. releasePersistableTreePermission hands a grant back. The helpers at
 * the end only read or write MutableState values.
 */
package com.mimevex.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.documentfile.provider.DocumentFile
import com.mimevex.android.data.FolderAutoDetectStore
import java.util.Locale

/**
 * Extensions are compared after lowercasing, so "IMG_1.JPG" matches "jpg".
 */
private val photoExtensions = setOf("jpg", "jpeg", "png", "webp", "heic", "heif")
private val videoExtensions = setOf("mp4", "mov", "m4v", "webm", "mkv", "avi")

/** Keeps read access to a picked upload folder and saves it for Auto Detect: (path, persisted). */
internal fun prepareFolderAccess(context: Context, treeUri: Uri): Result<Pair<String, Boolean>> = runCatching {
    // The Boolean from taking the grant becomes the second value of the returned pair. Any throw
    // here or below turns into Result.failure, and the folder is then not saved.
    val persisted = takePersistableTreePermission(context, treeUri)
    val name = folderHierarchy(context, treeUri)
    FolderAutoDetectStore.saveFolder(context, treeUri, name)
    name to persisted
}

/**
 * The "Folder tidak dapat diakses" error thrown inside comes back as Result.failure instead of
 * propagating.
 */
internal fun readFolderFiles(context: Context, treeUri: Uri, selectedMediaType: String): Result<List<Uri>> =
    runCatching { collectMediaUris(context, treeUri, selectedMediaType) }

/** The folder's photos ("photo") or videos (else), subfolders included, at most 10 000, in listing order. */
internal fun collectMediaUris(context: Context, treeUri: Uri, media: String): List<Uri> {
    val root = DocumentFile.fromTreeUri(context, treeUri) ?: error("Folder tidak dapat diakses")
    // Any media value other than "photo" is treated as video.
    val extensions = if (media == "photo") photoExtensions else videoExtensions
    val mimePrefix = if (media == "photo") "image/" else "video/"
    return collectDocuments(root, 10_000) { file ->
        val ext = file.name.orEmpty().substringAfterLast('.', "").lowercase(Locale.US)
        ext in extensions || file.type.orEmpty().startsWith(mimePrefix)
    }
}

/** The folder's name and every photo and video in it (subfolders included). */
internal fun scanFolder(context: Context, treeUri: Uri): Pair<String, List<Uri>> {
    // Unlike collectMediaUris, this takes the grant itself and throws instead of returning a
    // Result.
    takePersistableTreePermission(context, treeUri)
    val root = DocumentFile.fromTreeUri(context, treeUri) ?: error("Folder tidak dapat diakses")
    val uris = collectDocuments(root, 10_000) { file ->
        val ext = file.name.orEmpty().substringAfterLast('.', "").lowercase(Locale.US)
        ext in photoExtensions || ext in videoExtensions ||
            file.type.orEmpty().let { it.startsWith("image/") || it.startsWith("video/") }
    }
    // Falls back to folderHierarchy when the provider gives the root no name.
    return (root.name ?: folderHierarchy(context, treeUri)) to uris
}

private fun collectDocuments(root: DocumentFile, limit: Int, accept: (DocumentFile) -> Boolean): List<Uri> {
    val out = ArrayList<Uri>()
    // Works as a FIFO queue: subfolders are listed only after every entry of the folders queued
    // before them.
    val directories = ArrayDeque(listOf(root))
    while (directories.isNotEmpty() && out.size < limit) {
        for (child in directories.removeFirst().listFiles()) {
            if (child.isDirectory) directories.addLast(child)
            else if (child.isFile && accept(child)) out += child.uri
            // The limit is checked after every entry and again in the while condition, so the list
            // stops at exactly limit URIs.
            if (out.size >= limit) break
        }
    }
    return out
}

/** Gives back the read grant of a folder no longer used; blank or unknown URIs are ignored. */
internal fun releasePersistableTreePermission(context: Context, treeUri: String) {
    // A blank string is skipped before it reaches Uri.parse.
    if (treeUri.isBlank()) return
    // releasePersistableUriPermission throws SecurityException for a URI with no held grant, and
    // runCatching swallows that.
    runCatching {
        context.contentResolver.releasePersistableUriPermission(Uri.parse(treeUri), Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}

// State accessors of the older file panel (UploadPanelContent).
internal fun readMedia(media: MutableState<String>): String = media.value
internal fun readFiles(files: MutableState<List<Uri>>): List<Uri> = files.value
internal fun readFolderName(folderName: MutableState<String>): String = folderName.value
internal fun readFilesPage(filesPage: MutableState<Int>): Int = filesPage.value
internal fun MutableState<List<Uri>>.writeFiles(value: List<Uri>) { this.value = value }
internal fun MutableState<Int>.writeFilesPage(value: Int) { this.value = value }
