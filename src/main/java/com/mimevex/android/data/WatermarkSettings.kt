/*
 * Holds one watermark configuration as an immutable value; every default here equals the fallback
 * WatermarkSettingsStore.load uses when a preference is missing.
 */
package com.mimevex.android.data

data class WatermarkSettings(
    val applyDuringUpload: Boolean = false,
    val applyDuringHiRes: Boolean = false,
    val applyDuringDriveUpload: Boolean = false,
    val type: String = "Text",
    val text: String = "MIMEVEX",
    val pngUri: String = "",
    val sizePercent: Int = 15,
    val position: String = "BOTTOM_RIGHT",
    val xPercent: Int = 52,
    val yPercent: Int = 92,
    val opacityPercent: Int = 64,
    val marginPercent: Float = 2.6f
)
