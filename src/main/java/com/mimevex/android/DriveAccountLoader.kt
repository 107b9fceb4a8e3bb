/*
 * Loads a Drive account's email and its root-level folders with one token. A failed email lookup
 * yields an empty email, while a failed folder listing propagates to the caller.
 */
package com.mimevex.android

import com.mimevex.android.data.DriveFolder
import com.mimevex.android.data.GoogleDriveService

class DriveAccountLoader(
    private val token: String
) {
    /** Ambil email akun Drive & daftar folder di root. */
    suspend fun load(): Pair<String, List<DriveFolder>> {
        val email   = runCatching { GoogleDriveService.accountEmail(token) }.getOrDefault("")
        val folders = GoogleDriveService.listFolders(token, null)
        return Pair(email, folders)
    }
}
