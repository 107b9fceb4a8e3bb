/*
 * Immutable value holding one generated license's owner, device, day count, timestamps and code.
 */
package com.mimevex.android

data class GeneratedLicenseRecord(val owner: String, val deviceId: String, val days: Int, val createdAt: Long, val expiryAt: Long, val code: String)
