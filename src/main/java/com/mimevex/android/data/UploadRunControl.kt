/*
 * Stores a per-owner paused flag in a private preference file and builds the worker's unique work
 * name. Both pass the owner through safeOwner, so one owner always maps to the same preference key
 * and work name.
 */
package com.mimevex.android.data

import android.content.Context

/**
 * Per-owner pause flag and unique work name for the upload queue worker.
 */
object UploadRunControl {
    private const val PREFS_NAME = "mimevex_upload_control"

    /**
     * Blank input becomes "default", and every disallowed character becomes an underscore, e.g. "
     * a@b " → "a_b".
     */
    private fun safeOwner(ownerKey: String): String =
        ownerKey.trim().ifBlank { "default" }.replace(Regex("[^A-Za-z0-9._-]"), "_")

    fun isPaused(context: Context, ownerKey: String): Boolean =
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean("paused_${safeOwner(ownerKey)}", false)

    fun setPaused(context: Context, ownerKey: String, paused: Boolean) {
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("paused_${safeOwner(ownerKey)}", paused)
            .apply()
    }

    fun uniqueWorkName(ownerKey: String): String =
        "mimevex-upload-queue-${safeOwner(ownerKey)}"
}
