/*
 * Handles a newly picked Hi-Res original folder as a suspend block run in a coroutine. It prepares
 * the folder from the URI on the IO dispatcher, and on failure only reports the error in
 * folderStatus. On success it first writes the hold list and hold flag, then stores the folder in
 * preferences and drops per-photo URI overrides. It then updates the page state and finally calls
 * runCheck with forceScan set. The holds are written before the folder keys and before runCheck.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat

internal class HiResFolderPickHandler(
    private val prefs: SharedPreferences,
    private val context: Context,
    private val uri: Uri,
    private val auth: AuthStore,
    private val apiStore: ApiConfigStore,
    private val owner: String,
    private val comparisons: MutableState<List<HiResComparisonEntry>>,
    private val selectedFolder: MutableState<String>,
    private val selectedFolderPath: MutableState<String>,
    private val selectedPhoto: MutableState<String>,
    private val folderStatus: MutableState<String>,
    private val licenseStore: LicenseStore,
    private val account: FotoYuApi.Account?,
    private val timeFormat: SimpleDateFormat,
    private val enabled: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val discovered: MutableIntState,
    private val photoCount: MutableIntState,
    private val videoCount: MutableIntState,
    private val localHiResEventLookup: MutableState<Map<String, String>>,
    private val hiResFotoTreeMetadata: MutableState<List<CachedFotoTreeMetadata>>,
    private val eventHiResCounts: MutableState<Map<String, Int>>,
    private val history: MutableState<List<HiResHistoryEntry>>,
    private val processed: MutableIntState,
    private val pendingCount: MutableIntState,
    private val lastCheck: MutableState<String>,
    ) : suspend (CoroutineScope) -> Unit {
override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The result is a Result holding the persisted flag, the detected path and the tree URI
        // string.
        val setup = withContext(Dispatchers.IO) { setupHiResFolder(context, uri) }
        if (setup.isFailure) {
            // Falls back to a generic word when the exception carries no message.
            folderStatus.value = "Tidak dapat memilih folder Hi-Res: ${setup.exceptionOrNull()?.message ?: "kesalahan"}"
            return
        }
        // getOrThrow cannot throw here because the failure case already returned above.
        val (persisted, detectedPath, treeUriValue) = setup.getOrThrow()

        // Tahan pengiriman otomatis: catat request Hi-Res yang sudah ada di server dan
        // perbandingan lokal yang belum terkirim sebelum folder baru dipakai.
        // Jika daftar server gagal diambil, semua yang sudah ada ditahan sekali.
        var discoveryFailed = false
        // Any Exception from discoverItems yields an empty list and sets discoveryFailed instead
        // of aborting the folder change.
        val existingServerRequests = try {
            discoverItems(auth, apiStore, owner)
        } catch (e: Exception) {
            discoveryFailed = true
            emptyList()
        }
        // Example: the server holds A and B, and unsent local comparisons are B and C, so the hold
        // set is {A, B, C}.
        val holdIds = (existingServerRequests.map { it.contentId } +
            comparisons.value.filter { it.status != "Terkirim" }.map { it.contentId }).toSet()
        writeHiResManualHoldIds(prefs, holdIds)
        // Written on every pick, so a successful discovery resets a true flag left by an earlier
        // failed one.
        prefs.edit()
            .putBoolean("hold_all_existing_once", discoveryFailed)
            .apply()

        val editor = prefs.edit()
            .putString("original_folder_uri", treeUriValue)
            .putString("original_folder_path", detectedPath)
            .remove("original_photo_uri")
        // Keys are read from prefs.all before this editor is applied, and all removals land in the
        // same apply as the new folder keys.
        prefs.all.keys.filter { it.startsWith("manual_original_uri_") }.forEach { key ->
            editor.remove(key)
        }
        editor.apply()

        selectedFolder.value = treeUriValue
        selectedFolderPath.value = detectedPath
        selectedPhoto.value = ""
        // The status text depends on whether setupHiResFolder reported a persisted permission.
        folderStatus.value =
            if (persisted) "Folder Original Hi-Res dipilih. Permintaan lama akan ditampilkan sebagai Cocok; tekan Kirim All untuk mengirim."
            else "Folder dipilih, tetapi izin permanen tidak tersedia. Jika akses terputus, pilih folder kembali."
        // forceScan = true is passed on every folder change, whatever scans ran before.
        runCheck(
            licenseStore,
            account,
            auth,
            prefs,
            context,
            timeFormat,
            owner,
            enabled,
            busy,
            folderStatus,
            apiStore,
            discovered,
            photoCount,
            videoCount,
            localHiResEventLookup,
            hiResFotoTreeMetadata,
            eventHiResCounts,
            comparisons,
            history,
            processed,
            pendingCount,
            lastCheck,
            forceScan = true
        )
    }
}
