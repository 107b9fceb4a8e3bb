/*
 * Runs one pass over the pending resend items returned by discoverOwnedItems, resending each one
 * whose local original can be found and labelling the rest. Each item is guarded by a key in the
 * shared HiResManager.activeResends set, so two overlapping passes never handle the same owner and
 * content id at once. Failures on single items are caught and collected, while a failure during
 * discovery reaches the caller. After the pass, the pending count is stored per owner and a Result
 * is built from the counts and the relabelled items.
 */
package com.mimevex.android.data

import android.content.Context

/**
 * Check for pending Hi-Res items and process them one by one.
 *
 * Local originals remain the sole source for a resend.
 */
internal suspend fun checkAndResend(
    baseUrl: String,
    token: String,
    expectedOwner: String?,
    context: Context,
    selectedOriginalUri: String?,
    originalFolderUri: String?,
    manualHoldIds: Set<String>
): HiResManager.Result {
    val items = discoverOwnedItems(baseUrl, token, expectedOwner)
    val errors = mutableListOf<String>()
    var sentCount = 0
    val updatedItems = mutableListOf<HiResManager.Item>()

    // Only the first 50 discovered items are handled in a pass; the rest are left out of
    // updatedItems but still count toward the totals and the pending count.
    items.take(50).forEach { item ->
        val lockKey = HiResManager.resendLockKey(expectedOwner, item.contentId)
        // add returns false when another pass already holds this key, and returning before the try
        // stops the finally block from releasing that other pass's lock.
        if (!HiResManager.activeResends.add(lockKey)) {
            MimeVexLog.write(context, "WARN", "HIRES_DUPLICATE_SKIP owner=${expectedOwner.orEmpty()} contentId=${item.contentId} title=${item.title}")
            updatedItems += item.copy(status = "Menunggu")
            return@forEach
        }

        try {
            val sourceUri = HiResManager.findMatchingOriginal(context, item.title, selectedOriginalUri, originalFolderUri)
            val status = when {
                // Held ids are checked first, so they are never resent, even when a matching
                // original exists.
                item.contentId in manualHoldIds && sourceUri != null -> "Original cocok — siap dikirim"
                item.contentId in manualHoldIds -> "Menunggu original"
                selectedOriginalUri.isNullOrBlank() && originalFolderUri.isNullOrBlank() -> {
                    MimeVexLog.write(context, "WARN", "HIRES_LOCAL_ORIGINAL_NOT_CONFIGURED contentId=${item.contentId} title=${item.title}; status=Menunggu original")
                    "Menunggu original"
                }
                sourceUri == null -> {
                    MimeVexLog.write(context, "WARN", "HIRES_LOCAL_ORIGINAL_NOT_FOUND contentId=${item.contentId} title=${item.title}; status=Menunggu original")
                    "Menunggu original"
                }
                else -> {
                    MimeVexLog.write(context, "INFO", "HIRES_RESEND_START contentId=${item.contentId} title=${item.title} source=LOCAL")
                    HiResManager.resend(context, baseUrl, token, item, sourceUri)
                    sentCount += 1
                    MimeVexLog.write(context, "INFO", "HIRES_RESEND_SUCCESS contentId=${item.contentId} title=${item.title}")
                    "Terkirim"
                }
            }
            updatedItems += item.copy(status = status)
        } catch (e: Exception) {
            val message = e.message ?: e.javaClass.simpleName
            MimeVexLog.write(context, "ERROR", "HIRES_RESEND_ERROR contentId=${item.contentId} title=${item.title} error=$message")
            errors += "${item.title}: $message"
            updatedItems += item.copy(status = "Gagal")
        } finally {
            HiResManager.activeResends.remove(lockKey)
        }
    }

    if (!expectedOwner.isNullOrBlank()) {
        // For example, 70 discovered items with 10 sent gives 60 pending, because items that were
        // not processed and items that were not sent both count.
        val pendingCount = items.size - updatedItems.count { it.status.equals("Terkirim", ignoreCase = true) }
        context.getSharedPreferences("mimevex_hires_${expectedOwner.trim().lowercase()}", Context.MODE_PRIVATE)
            .edit().putInt("pending_request_count", pendingCount).apply()
    }
    val status = if (errors.isEmpty()) "Pemeriksaan selesai — $sentCount item diproses" else "Selesai — $sentCount berhasil, ${errors.size} gagal"
    val photos = items.count { !HiResManager.isVideo(it.title) }
    return HiResManager.Result(items.size, sentCount, photos, items.size - photos, status, updatedItems)
}
