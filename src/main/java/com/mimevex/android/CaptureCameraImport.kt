package com.mimevex.android

import com.mimevex.android.data.UsbPtpCameraManager
import kotlinx.coroutines.CancellationException

/**
 * Failures never throw here, cancellation aside; they become an empty result carrying the error
 * message.
 */
internal suspend fun captureCameraImport(
    camera: UsbPtpCameraManager,
): UsbPtpCameraManager.ImportResult {
    return runCatching { camera.captureAndImport() }
        .getOrElse { error ->
            if (error is CancellationException) throw error
            UsbPtpCameraManager.ImportResult(
                uris = emptyList(),
                message = "Pengambilan foto gagal: ${error.message ?: "error USB"}",
            )
        }
}
