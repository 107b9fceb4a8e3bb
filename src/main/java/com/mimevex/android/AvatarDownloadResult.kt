/*
 * Holds a downloaded bitmap, null by default, with its status string.
 */
package com.mimevex.android

import android.graphics.Bitmap

internal data class AvatarDownloadResult(
    val bitmap: Bitmap? = null,
    val status: String
)
