/*
 * Stores WatermarkSettings in a private SharedPreferences file and reads them back, normalising
 * values both ways. Load and save clamp the same numeric fields to the same ranges and reduce type
 * to "PNG" or "Text", so both methods must keep the same keys.
 */
package com.mimevex.android.data

import android.content.Context

object WatermarkSettingsStore {
    /**
     * Every key that load and save use lives in this one file, so renaming it leaves earlier saved
     * values unread.
     */
    private const val PREFS = "mimevex_watermark_settings_v1"

    fun load(context: Context): WatermarkSettings {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored "png" loads as "Text", since only the exact "PNG" survives. A sizePercent of 80
        // loads as 60. A blank text or position falls back to its default, but a blank pngUri
        // stays empty.
        return WatermarkSettings(
            applyDuringUpload = prefs.getBoolean("apply_upload", false),
            applyDuringHiRes = prefs.getBoolean("apply_hires", false),
            applyDuringDriveUpload = prefs.getBoolean("apply_drive_upload", false),
            type = prefs.getString("type", "Text")?.takeIf { it == "PNG" } ?: "Text",
            text = prefs.getString("text", "MIMEVEX")?.ifBlank { "MIMEVEX" } ?: "MIMEVEX",
            pngUri = prefs.getString("png_uri", "").orEmpty(),
            sizePercent = prefs.getInt("size_percent", 15).coerceIn(3, 60),
            position = prefs.getString("position", "BOTTOM_RIGHT")?.ifBlank { "BOTTOM_RIGHT" } ?: "BOTTOM_RIGHT",
            xPercent = prefs.getInt("x_percent", 52).coerceIn(0, 100),
            yPercent = prefs.getInt("y_percent", 92).coerceIn(0, 100),
            opacityPercent = prefs.getInt("opacity_percent", 64).coerceIn(0, 100),
            marginPercent = prefs.getFloat("margin_percent", 2.6f).coerceIn(0f, 20f)
        )
    }

    fun save(context: Context, settings: WatermarkSettings) {
        // Text longer than 200 characters is cut to 200, while position and pngUri are written
        // unchecked. apply() updates memory at once and writes to disk later.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("apply_upload", settings.applyDuringUpload)
            .putBoolean("apply_hires", settings.applyDuringHiRes)
            .putBoolean("apply_drive_upload", settings.applyDuringDriveUpload)
            .putString("type", settings.type.takeIf { it == "PNG" } ?: "Text")
            .putString("text", settings.text.take(200))
            .putString("png_uri", settings.pngUri)
            .putInt("size_percent", settings.sizePercent.coerceIn(3, 60))
            .putString("position", settings.position)
            .putInt("x_percent", settings.xPercent.coerceIn(0, 100))
            .putInt("y_percent", settings.yPercent.coerceIn(0, 100))
            .putInt("opacity_percent", settings.opacityPercent.coerceIn(0, 100))
            .putFloat("margin_percent", settings.marginPercent.coerceIn(0f, 20f))
            .apply()
    }
}
