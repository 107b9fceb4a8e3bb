/*
 * Decides whether the app may be used, and forwards online license activation, sync and
 * deactivation to CloudLicenseService with the application context. The stored key and expiry are
 * read directly from private preferences and default to an empty string and zero.
 */
package com.mimevex.android

import android.content.Context
import com.mimevex.android.data.CloudLicenseService
import com.mimevex.android.data.LicenseEntitlement
import com.mimevex.android.data.TrialQuotaStore

internal class LicenseStore(context: Context) {
    private val prefs = context.getSharedPreferences("mimevex_license", Context.MODE_PRIVATE)
    private val contextRef = context.applicationContext

    /**
     * Trial quota is checked only when no license is active, because || short-circuits.
     */
    fun hasAccess(): Boolean = isActive() || TrialQuotaStore(contextRef).remaining() > 0

    fun isActive(): Boolean = LicenseEntitlement.isActive(contextRef)

    fun activateOnline(key: String): CloudLicenseService.Result {
        return CloudLicenseService.activate(contextRef, key)
    }

    fun syncWithCloud(): CloudLicenseService.Result {
        return CloudLicenseService.sync(contextRef)
    }

    fun deactivateOnline(): CloudLicenseService.Result {
        return CloudLicenseService.deactivate(contextRef)
    }

    fun key(): String = prefs.getString("key", "").orEmpty()

    fun expiryAt(): Long = prefs.getLong("expiry_at", 0L)
}
