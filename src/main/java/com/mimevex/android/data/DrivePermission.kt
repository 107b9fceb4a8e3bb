/*
 * Describes one Drive sharing permission; email, display name and deleted flag are optional.
 */
package com.mimevex.android.data

data class DrivePermission(
    val id: String,
    val type: String,
    val role: String,
    val emailAddress: String = "",
    val displayName: String = "",
    val deleted: Boolean = false
)
