/*
 * Captures and imports camera photos on the IO dispatcher, then merges the new URIs into the queue
 * and updates both status texts.
 */
package com.mimevex.android

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.mimevex.android.data.UsbPtpCameraManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importCameraPhotos(
    camera: UsbPtpCameraManager,
    files: MutableState<List<Uri>>,
    cameraStatus: MutableState<String>,
    status: MutableState<String>,
) {
    val importResult = withContext(Dispatchers.IO) {
        captureCameraImport(camera)
    }
    // Removes duplicates by string form and keeps the first occurrence, so [a] + [a, b] gives [a,
    // b].
    files.value = (files.value + importResult.uris)
        .distinctBy { it.toString() }
    cameraStatus.value = importResult.message
    status.value = "${importResult.uris.size} foto kamera ditambahkan ke antrean Google Drive."
}
