package com.mimevex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class UploadButtonContent(
    private val uploading: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        // ── Isi Tombol Upload ────────────────────────────────────────────
        if (uploading.value) {
            CircularProgressIndicator(
                modifier    = Modifier.size(18.dp),
                color       = Blue,
                strokeWidth = 2.dp
            )
        } else {
            Icon(Icons.Default.CloudUpload, contentDescription = null)
        }
        Spacer(Modifier.width(8.dp))
        Text(if (uploading.value) "Sedang Upload…" else "Mulai Upload")
    }
}
