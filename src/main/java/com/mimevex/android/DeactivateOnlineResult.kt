package com.mimevex.android

import com.mimevex.android.data.CloudLicenseService
import kotlinx.coroutines.CoroutineScope

/**
 * The receiver scope is unused. Returns licenseStore's deactivation result unchanged.
 */
internal suspend fun CoroutineScope.deactivateOnlineResult(
    licenseStore: LicenseStore
): CloudLicenseService.Result {
    return licenseStore.deactivateOnline()
}
