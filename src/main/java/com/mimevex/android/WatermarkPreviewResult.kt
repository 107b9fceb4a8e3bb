package com.mimevex.android

import android.graphics.Bitmap

/**
 * The message defaults to empty, so a result can carry only the bitmap.
 */
private data class WatermarkPreviewResult(
    val bitmap: Bitmap,
    val message: String = ""
)
