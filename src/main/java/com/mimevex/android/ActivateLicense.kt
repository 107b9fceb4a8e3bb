/*
 * Runs an online license activation for a Compose screen. It marks the UI busy, calls the store
 * off the main thread, then copies the store's active flag, key and expiry back into the shared
 * states and shows the result message.
 */
package com.mimevex.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun activateLicense(store: LicenseStore, onLicenseStateChange: (Boolean) -> Unit, busy: MutableState<Boolean>, message: MutableState<String>, messageSuccess: MutableState<Boolean>, licenseKey: MutableState<String>, active: MutableState<Boolean>, expiryAt: MutableLongState) {
        busy.value = true
        message.value = "Memverifikasi lisensi ke Cloudflare…"
        messageSuccess.value = false
        // Online activation runs off the main thread
        val result = withContext(Dispatchers.IO) {
            store.activateOnline(licenseKey.value)
        }
        // These values are read back from the store rather than from the result, so the UI shows
        // what the store holds after the call.
        active.value = store.isActive()
        onLicenseStateChange(active.value)
        licenseKey.value = store.key()
        expiryAt.longValue = store.expiryAt()
        message.value = result.message
        // This is shown as success only when the call succeeded and the license is active, so a
        // successful call that leaves the license inactive is not shown as success.
        messageSuccess.value = result.success && result.active
        busy.value = false
    }
