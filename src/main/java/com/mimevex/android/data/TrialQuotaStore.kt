/*
 * Counts successful trial uploads against a 1000 limit in private preferences. Reads clamp to zero
 * and remaining never goes negative. Increments stop at the limit under a lock shared by all
 * instances, and canUpload rejects negative counts.
 */
package com.mimevex.android.data

import android.content.Context

class TrialQuotaStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("mimevex_trial_quota", Context.MODE_PRIVATE)

    fun used(): Int = prefs.getInt(KEY_USED, 0).coerceAtLeast(0)
    fun remaining(): Int = (LIMIT - used()).coerceAtLeast(0)

    fun recordSuccessfulUpload() {
        synchronized(LOCK) {
            prefs.edit().putInt(KEY_USED, (used() + 1).coerceAtMost(LIMIT)).apply()
        }
    }

    fun canUpload(count: Int = 1): Boolean = count >= 0 && remaining() >= count

    companion object {
        const val LIMIT = 1000
        private const val KEY_USED = "successful_uploads"
        private val LOCK = Any()
    }
}
