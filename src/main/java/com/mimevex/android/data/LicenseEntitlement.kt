/*
 * Decides whether the app's license is active. It prefers a stored cloud result and otherwise
 * checks the saved key locally against a device id and today's date. The device id is created once
 * and cached in its own preferences file, so later checks reuse the same value.
 */
package com.mimevex.android.data

import android.content.Context
import android.provider.Settings
import com.mimevex.android.UniversalLicenseValidator
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

object LicenseEntitlement {
    fun isActive(context: Context): Boolean {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences("mimevex_license", Context.MODE_PRIVATE)
        // A timestamp of 0, the default, means no cloud check has happened, and in that case
        // cloud_active is ignored.
        val cloudChecked = prefs.getLong("cloud_checked_at", 0L)
        val hasCloudState = cloudChecked > 0L
        // A completed cloud check takes precedence over validating the stored key locally
        if (hasCloudState) return prefs.getBoolean("cloud_active", false)

        val code = prefs.getString("key", "").orEmpty().trim()
        // With no saved key there is nothing to check, so access is denied without calling the
        // validator.
        if (code.isBlank()) return false
        return UniversalLicenseValidator.validate(
            enteredKey = code,
            localDeviceId = appContext.androidDeviceId(),
            todayEpochDays = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis())
        ).valid
    }

    private fun Context.androidDeviceId(): String {
        val prefs = getSharedPreferences("mimevex_device", Context.MODE_PRIVATE)
        // A cached non-blank id is returned first, so the id stays fixed even if ANDROID_ID later
        // changes.
        prefs.getString("device_id", null)?.takeIf { it.isNotBlank() }?.let { return it }

        val rawId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        // Only the last 16 characters are kept. If ANDROID_ID is empty, a random UUID with its
        // dashes removed supplies them instead.
        val cleanId = rawId.uppercase(Locale.US).takeLast(16).ifBlank {
            UUID.randomUUID().toString().replace("-", "").uppercase(Locale.US).takeLast(16)
        }
        return "FF-ANDROID-$cleanId".also {
            prefs.edit().putString("device_id", it).apply()
        }
    }
}
