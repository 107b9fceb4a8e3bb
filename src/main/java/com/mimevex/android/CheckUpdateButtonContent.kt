/*
 * Fills the row of the check-update button with a leading indicator, an 8dp gap and a label. An
 * 18dp spinner tinted onPrimary replaces the download icon while either a check or a download is
 * running. Both flags are read during composition, so the button updates as they change.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class CheckUpdateButtonContent(
    private val isDownloadingUpdate: Boolean,
    private val checkingUpdate: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        if (checkingUpdate.value || isDownloadingUpdate) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            // No content description, since the text label next to the icon already names the
            // action.
            Icon(Icons.Default.Download, contentDescription = null)
        }
        Spacer(Modifier.width(8.dp))
        // Downloading is tested before checking. If both flags are true, the label shows the
        // updating text, while the spinner appears either way.
        Text(
            when {
                isDownloadingUpdate -> "Memperbarui…"
                checkingUpdate.value -> "Memeriksa…"
                else -> "Cek Pembaruan"
            },
        )
    }
}
