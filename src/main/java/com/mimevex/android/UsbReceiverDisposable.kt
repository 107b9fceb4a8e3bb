/*
 * Compose DisposableEffect cleanup that unregisters the USB broadcast receiver, then disconnects
 * the camera.
 */
package com.mimevex.android

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.mimevex.android.data.UsbPtpCameraManager

class UsbReceiverDisposable(
    private val context: Context,
    private val receiver: BroadcastReceiver,
    private val usbCamera: UsbPtpCameraManager,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching absorbs the error if the receiver was not registered, so disconnect still
        // runs.
        runCatching { context.unregisterReceiver(receiver) }
        usbCamera.disconnect()
    }
}
