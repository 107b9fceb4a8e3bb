/*
 * Shows an icon button that, when tapped, copies the given device ID to the clipboard under the
 * label "Device ID".
 */
package com.mimevex.android

import android.content.Context
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun DeviceIdCopyButton(context: Context, deviceId: String) {
    // Keyed on context and deviceId, so the click lambda is reused across recompositions until
    // either changes.
    val onClick = remember(context, deviceId) { { copyToClipboard(context, "Device ID", deviceId) } }
    IconButton(
        onClick,
        content = ComposableSingletonsMainActivityKt.`lambda$1386959211`,
    )
}
