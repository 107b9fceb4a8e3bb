package com.mimevex.android

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun CopyDeviceIdButton(context: Context, deviceId: String) {
    // Copies deviceId unchanged on every tap, with "Device ID" as the accompanying label.
    IconButton(onClick = { copyToClipboard(context, "Device ID", deviceId) }) {
        Icon(Icons.Default.ContentCopy, contentDescription = "Copy Device ID")
    }
}
