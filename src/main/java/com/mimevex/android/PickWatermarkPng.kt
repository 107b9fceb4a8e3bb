/*
 * Copies a picked PNG through importWatermarkPng on the IO dispatcher, then switches watermark
 * settings to PNG using the returned URI and posts a success message. Any failure other than
 * cancellation becomes a message in pngImportMessageState instead of propagating.
 */
package com.mimevex.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.mimevex.android.data.WatermarkSettings
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickWatermarkPng(
    context: Context,
    uri: Uri,
    settingsState: MutableState<WatermarkSettings>,
    pngImportMessageState: MutableState<String>
) {
    try {
        val stableUri = withContext(Dispatchers.IO) {
            importWatermarkPng(context, uri)
        }
        // This runs only after the import returns, so a failed import leaves the settings
        // untouched. The stored URI is the import result, not the picked one.
        updateWatermarkSettings(context, settingsState) { it.copy(type = "PNG", pngUri = stableUri.toString()) }
        pngImportMessageState.value = "PNG berhasil disimpan dan siap digunakan."
    } catch (e: CancellationException) {
        // Cancellation must reach the coroutine instead of becoming an import message
        throw e
    } catch (e: Exception) {
        // SecurityException and FileNotFoundException get fixed hints. Other errors show their
        // localized message, or a generic hint when it is null or blank.
        val message = when (e) {
            is SecurityException -> "Akses file ditolak Android. Simpan/unduh PNG ke perangkat, lalu pilih ulang."
            is FileNotFoundException -> "File PNG tidak tersedia atau masih di cloud. Unduh file ke perangkat, lalu pilih ulang."
            else -> e.localizedMessage?.takeIf { it.isNotBlank() }
                ?: "PNG tidak dapat dibaca. Pilih file PNG lain yang tersimpan di perangkat."
        }
        pngImportMessageState.value = message
    }
}
