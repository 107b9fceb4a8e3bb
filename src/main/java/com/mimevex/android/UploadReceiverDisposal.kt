/*
 * Cleanup returned from a DisposableEffect. On dispose it unregisters the receiver, swallowing any
 * exception such as for an unregistered receiver. It then disconnects the USB camera, which
 * happens even if unregistering failed.
 */
package com.mimevex.android

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.mimevex.android.data.UsbPtpCameraManager

internal class UploadReceiverDisposal(
    private val scope: DisposableEffectScope,
    private val usbCamera: UsbPtpCameraManager,
    private val context: Context,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { context.unregisterReceiver(receiver) }
        usbCamera.disconnect()
    }
}
