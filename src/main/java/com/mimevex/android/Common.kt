package com.mimevex.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.graphics.Color
import androidx.documentfile.provider.DocumentFile
import com.mimevex.android.data.AuthStore
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

// Colours the pages share.
internal val Blue = Color(0xFF1565C0)
internal val BorderGray = Color(0xFFE0E0E0)
internal val FotoBlue = Color(0xFF1E88E5)
internal val FotoGreen = Color(0xFF2E7D32)
internal val FotoText = Color(0xFF263238)
internal val PremiumGold = Color(0xFFC9A227)

/**
 * The owner key of the signed-in FotoYu account: its username, trimmed and lowercased, or "default"
 * when none. The queue, upload history, hi-res prefs and BIB index are kept per owner.
 */
internal fun ownerKey(auth: AuthStore): String =
    auth.account()?.username?.trim()?.lowercase(Locale.US).orEmpty().ifBlank { "default" }

/** "1j 02m", "3m 05d" or "12,3d" for a duration in milliseconds. */
internal fun formatDuration(ms: Long): String {
    val safe = ms.coerceAtLeast(0L)
    val totalSeconds = safe / 1000L
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return when {
        hours > 0 -> "%dj %02dm".format(hours, minutes)
        minutes > 0 -> "%dm %02dd".format(minutes, seconds)
        else -> "%.1fd".format(safe / 1000.0)
    }
}

private val displayNames = ConcurrentHashMap<String, String>()

/** The document's display name (OpenableColumns.DISPLAY_NAME), remembered per URI. */
internal fun fileDisplayName(context: Context, uri: Uri): String {
    displayNames[uri.toString()]?.let { return it }
    val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        ?.takeIf { it.isNotBlank() }
        ?: uri.lastPathSegment?.substringAfterLast('/')
        ?: uri.toString()
    displayNames[uri.toString()] = name
    return name
}

/** The remembered display name without a lookup; [revision] only makes callers re-read it. */
@Suppress("UNUSED_PARAMETER")
internal fun quickFileDisplayName(uri: Uri, revision: Int): String =
    displayNames[uri.toString()] ?: uri.lastPathSegment?.substringAfterLast('/') ?: uri.toString()

/** Keeps read access to a picked folder across restarts; false when the provider refuses. */
internal fun takePersistableTreePermission(context: Context, treeUri: Uri): Boolean = runCatching {
    context.contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
}.isSuccess

/** The picked folder as "volume/Folder/Sub" (its tree document id), else its name. */
internal fun folderHierarchy(context: Context, treeUri: Uri): String {
    val docId = runCatching { android.provider.DocumentsContract.getTreeDocumentId(treeUri) }.getOrNull()
    if (!docId.isNullOrBlank()) return docId.replace(':', '/').trimEnd('/')
    return DocumentFile.fromTreeUri(context, treeUri)?.name ?: treeUri.toString()
}

internal fun copyToClipboard(context: Context, label: String, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
}
