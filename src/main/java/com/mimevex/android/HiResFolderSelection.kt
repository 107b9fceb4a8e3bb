/*
 * Handles a newly chosen Hi-Res original folder. It first takes persistable tree permission and
 * reads the folder path on the IO dispatcher. It then gets items from discoverItems to build the
 * set of held content IDs and rewrites the folder preferences. Next it updates the Compose state
 * holders and a status message. Finally it calls runCheck with its last flag set to true.
 */
package com.mimevex.android

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FotoYuApi
import com.mimevex.android.data.HiResManager
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun hiResFolderSelection(
    prefs: SharedPreferences,
    context: Context,
    uri: Uri,
    auth: AuthStore,
    apiStore: ApiConfigStore,
    owner: String,
    comparisons: MutableState<List<HiResComparisonEntry>>,
    selectedFolder: MutableState<String>,
    selectedFolderPath: MutableState<String>,
    selectedPhoto: MutableState<String>,
    folderStatus: MutableState<String>,
    licenseStore: LicenseStore,
    account: FotoYuApi.Account?,
    timeFormat: SimpleDateFormat,
    enabled: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    discovered: MutableIntState,
    photoCount: MutableIntState,
    videoCount: MutableIntState,
    history: MutableState<List<HiResHistoryEntry>>,
    processed: MutableIntState,
    pendingCount: MutableIntState,
    lastCheck: MutableState<String>,
) {
    // Izin permanen dan jalur folder dibaca di thread IO.
    val choice = withContext(Dispatchers.IO) {
        // All three values are computed inside one runCatching. A failure in either the permission
        // call or the path lookup shows the error in folderStatus and returns before any
        // preference or state is touched.
        runCatching {
            Triple(takePersistableTreePermission(context, uri), folderHierarchy(context, uri), uri.toString())
        }
    }.getOrElse { e ->
        folderStatus.value = "Tidak dapat memilih folder Hi-Res: ${e.message ?: "kesalahan"}"
        return
    }
    val (persisted, path, uriString) = choice
    // Jika daftar server gagal diambil, semua item lama ditahan sekali.
    var holdAllExisting = false
    // If discovery throws, the list is empty and hold_all_existing_once is saved as true. The held
    // IDs then come only from unsent comparisons.
    val discoveredItems: List<HiResManager.Item> = try {
        discoverItems(auth, apiStore, owner)
    } catch (e: Exception) {
        holdAllExisting = true
        emptyList()
    }
    // For example, discovered A and B plus comparisons B pending and C "Terkirim" gives holds {A,
    // B}. The set drops the duplicate B.
    val holdIds = (
        discoveredItems.map { it.contentId } +
            comparisons.value.filter { it.status != "Terkirim" }.map { it.contentId }
        ).toSet()
    writeHiResManualHoldIds(prefs, holdIds)
    prefs.edit().putBoolean("hold_all_existing_once", holdAllExisting).apply()
    // The new folder values and the removal of the old photo URI and every manual_original_uri_
    // key share one editor, so they are applied together.
    val primaryEdit = prefs.edit()
        .putString("original_folder_uri", uriString)
        .putString("original_folder_path", path)
        .remove("original_photo_uri")
    // Pilihan original manual lama dihapus saat folder baru dipilih.
    prefs.all.keys.filter { it.startsWith("manual_original_uri_") }
        .forEach(primaryEdit::remove)
    primaryEdit.apply()
    selectedFolder.value = uriString
    selectedFolderPath.value = path
    selectedPhoto.value = ""
    folderStatus.value = if (persisted) "Folder Original Hi-Res dipilih. Permintaan lama akan ditampilkan sebagai Cocok; tekan Kirim All untuk mengirim." else "Folder dipilih, tetapi izin permanen tidak tersedia. Jika akses terputus, pilih folder kembali."
    // Runs only after the preferences are applied and the UI state is updated.
    runCheck(licenseStore, account, auth, prefs, context, timeFormat, owner, enabled, busy, folderStatus, apiStore, discovered, photoCount, videoCount, comparisons, history, processed, pendingCount, lastCheck, true)
}
