/*
 * Runs the online licence removal off the main thread and mirrors its outcome into Compose states.
 * deactivateLicense raises the busy flag and shows a progress message, then runs
 * deactivateOnlineResult on Dispatchers.IO. Afterwards it reloads the active flag and key from the
 * LicenseStore and shows the result's message and success flag.
 */
package com.mimevex.android

import androidx.compose.runtime.MutableState
import com.mimevex.android.data.CloudLicenseService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Declared as a CoroutineScope extension so it can be called bare inside the withContext block,
 * whose lambda receiver is a CoroutineScope.
 */
internal suspend fun CoroutineScope.deactivateOnlineResult(
    licenseStore: LicenseStore
): CloudLicenseService.Result {
    return licenseStore.deactivateOnline()
}

/** Removes the licence of this device on the server; the states then follow what the store holds. */
internal suspend fun deactivateLicense(
    licenseStore: LicenseStore,
    licenseBusy: MutableState<Boolean>,
    licenseMessage: MutableState<String>,
    licenseMessageSuccess: MutableState<Boolean>,
    active: MutableState<Boolean>,
    licenseKey: MutableState<String>
) {
    licenseBusy.value = true
    licenseMessage.value = "Menghapus lisensi di Cloudflare…"
    licenseMessageSuccess.value = false
    val result = withContext(Dispatchers.IO) { deactivateOnlineResult(licenseStore) }
    // The active flag and key come from the store after the call, not from the result, so the
    // screen reflects what was actually saved.
    active.value = licenseStore.isActive()
    licenseKey.value = licenseStore.key()
    licenseMessage.value = result.message
    licenseMessageSuccess.value = result.success
    licenseBusy.value = false
}
