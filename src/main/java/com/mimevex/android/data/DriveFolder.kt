/*
 * Holds a Drive folder's id and name, typed as a Drive folder by default.
 */
package com.mimevex.android.data

data class DriveFolder(
    val id: String,
    val name: String,
    val mimeType: String = "application/vnd.google-apps.folder"
)
