/*
 * Compose effect cleanup that unregisters the USB broadcast receiver and then disconnects the
 * camera.
 */
package com.mimevex.android

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.mimevex.android.data.UsbPtpCameraManager

class UsbCameraReceiverDisposable(
    private val scope: DisposableEffectScope,
    private val camera: UsbPtpCameraManager,
    private val context: Context,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching lets disconnect still run if unregisterReceiver throws, for example when the
        // receiver was never registered.
        runCatching { context.unregisterReceiver(receiver) }
        camera.disconnect()
    }
}
