package com.mimevex.android

import com.mimevex.android.data.UsbPtpCameraManager

/**
 * Failures never throw here; they become an empty result carrying the error message.
 */
internal suspend fun captureCameraImport(
    camera: UsbPtpCameraManager,
): UsbPtpCameraManager.ImportResult {
    return runCatching { camera.captureAndImport() }
        .getOrElse { error ->
            UsbPtpCameraManager.ImportResult(
                uris = emptyList(),
                message = "Pengambilan foto gagal: ${error.message ?: "error USB"}",
            )
        }
}
