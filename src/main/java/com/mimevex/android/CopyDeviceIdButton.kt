/*
 * Shows an icon button that copies the given device ID to the clipboard under the label "Device
 * ID".
 */
package com.mimevex.android

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun CopyDeviceIdButton(context: Context, deviceId: String) {
    // The lambda is rebuilt when either key changes, so a click copies the current ID instead of
    // one captured earlier.
    val onCopy = remember(context, deviceId) {
        // deviceId is part of key
        { copyToClipboard(context, "Device ID", deviceId) }
    }
    IconButton(onClick = onCopy) {
        Icon(Icons.Default.ContentCopy, contentDescription = "Copy")
    }
}
