package com.mimevex.android

/**
 * Offline check of a stored licence key, used before the first cloud check. The key format and
 * its signing secret are not part of this source tree, so this build accepts no key: a licence
 * becomes active only through the licence server's answer.
 */
object UniversalLicenseValidator {
    data class Validation(val valid: Boolean, val reason: String)

    @Suppress("UNUSED_PARAMETER")
    fun validate(enteredKey: String, localDeviceId: String, todayEpochDays: Long): Validation =
        Validation(valid = false, reason = "Kunci lisensi tidak dapat diperiksa di perangkat ini")
}
