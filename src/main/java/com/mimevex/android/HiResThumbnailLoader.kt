/*
 * Returns a bitmap for an image card or null, letting a network fetch run only while it holds a
 * permit from the shared tree-photo semaphore.
 */
package com.mimevex.android

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.sync.withPermit

/**
 * Thumbnail kartu gambar: prioritas file lokal dari perangkat, lalu maksimal dua URL remote (dimensi maksimal 512 px).
 */
internal suspend fun loadHiResThumbnail(
    localUri: String,
    context: Context,
    remoteUrls: List<String>,
    apiBaseUrl: String,
    accessToken: String,
): Bitmap? {
    // A non-blank local URI ends the search here, so a failed local decode gives null and no
    // remote URL is tried.
    if (localUri.isNotBlank()) {
        return decodeHiResLocalThumbnail(context, localUri, 512)
    }
    for (url in remoteUrls.take(2)) {
        treePhotoDownloadSemaphore.withPermit {
            val res = downloadFotoYuAvatar(
                url,
                apiBaseUrl,
                512,
                4 * 1024 * 1024L,
                accessToken,
            )
            // Returning inside withPermit still releases the permit before the bitmap is handed
            // back.
            if (res.bitmap != null) return res.bitmap
        }
    }
    return null
}
