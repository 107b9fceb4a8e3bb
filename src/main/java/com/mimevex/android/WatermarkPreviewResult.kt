/*
 * Pairs a rendered watermark preview bitmap with an optional message that defaults to empty.
 */
package com.mimevex.android

import android.graphics.Bitmap

internal data class WatermarkPreviewResult(
    val bitmap: Bitmap,
    val message: String = ""
)
