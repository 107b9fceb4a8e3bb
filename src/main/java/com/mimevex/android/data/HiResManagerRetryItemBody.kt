/*
 * Resends a Hi-Res request's original file: it may refresh the item from the server, then claims a
 * per-item key in the shared activeResends set, finds the matching original and resends it,
 * returning the item title.
 */
package com.mimevex.android.data

import android.content.Context

internal suspend fun retryItemBody(
    expectedOwner: String?,
    baseUrl: String,
    token: String,
    item: HiResManager.Item,
    context: Context,
    selectedOriginalUri: String?,
    originalFolderUri: String?
): String {
    // With a known owner, re-read the request list so the retry uses the account's current entry.
    val latestItem = if (!expectedOwner.isNullOrBlank()) {
        // If this owner has no entry with the same contentId, the retry fails rather than using
        // the passed item.
        HiResManager.discover(baseUrl, token, expectedOwner).firstOrNull { it.contentId == item.contentId }
            ?: throw IllegalStateException("Permintaan Hi-Res tidak ditemukan untuk akun aktif")
    } else {
        item
    }
    val lockKey = HiResManager.resendLockKey(expectedOwner, latestItem.contentId)
    // add returns false when the key is already held, so a second retry of the same item is
    // rejected.
    if (!HiResManager.activeResends.add(lockKey)) {
        throw IllegalStateException("Permintaan Hi-Res ini sedang diproses otomatis; tunggu sampai selesai")
    }
    // The finally block frees the key whether the resend succeeds or throws.
    try {
        val source = HiResManager.findMatchingOriginal(context, latestItem.title, selectedOriginalUri, originalFolderUri)
        // Both file choices blank gives this message instead of the not-found one below.
        if (selectedOriginalUri.isNullOrBlank() && originalFolderUri.isNullOrBlank()) {
            throw IllegalStateException("Pilih Foto original atau Folder Original Hi-Res terlebih dahulu")
        }
        if (source == null) {
            throw IllegalStateException("File original yang cocok tidak ditemukan: ${latestItem.title}")
        }
        HiResManager.resend(context, baseUrl, token, latestItem, source)
        return latestItem.title
    } finally {
        HiResManager.activeResends.remove(lockKey)
    }
}
