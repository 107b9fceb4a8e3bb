/*
 * Renders the cache-cleanup section inside a column: an estimated reclaimable size, a note on what
 * is kept, a full-width button and an optional result message. The button does not clear anything
 * itself; it only sets showClearCacheConfirm to true, and whoever observes that state handles
 * confirmation and clearing. clearingCache is shared with ClearCacheButtonContent, so the enabled
 * state, the spinner and the label all follow one flag. All four states are owned by the caller.
 */
package com.mimevex.android

import android.content.Context
import android.text.format.Formatter

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

class CacheSettingsContent(
    private val context: Context,
    private val estimatedSafeCacheBytes: MutableState<Long>,
    private val showClearCacheConfirm: MutableState<Boolean>,
    private val clearingCache: MutableState<Boolean>,
    private val cacheCleanupMessage: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The size is formatted through the context so it follows the device locale. It is re-read
        // from estimatedSafeCacheBytes on each recomposition, so an updated estimate shows without
        // further work.
        Text(
            "Perkiraan cache dan file sementara yang aman dibersihkan: ${Formatter.formatShortFileSize(context, estimatedSafeCacheBytes.value)}.",
            color = Color(0xFF4A5563),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "Antrean upload, semua file video sementara upload, foto asli, logo PNG Watermark, pengaturan, rekap Hi-Res, dan riwayat Hi-Res tetap dipertahankan.",
            color = Color.Gray,
            style = MaterialTheme.typography.bodySmall,
        )
        // Disabled while clearingCache is true, so the user cannot open another confirmation while
        // a clean-up is in progress.
        Button(
            onClick = { showClearCacheConfirm.value = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !clearingCache.value,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB42318)),
        ) {
            // Render the button label within the button's row scope
            ClearCacheButtonContent(clearingCache).run { this@Button.invoke() }
        }
        // isNotBlank hides the line when the message is empty or only whitespace, so resetting it
        // to "" removes the line entirely.
        if (cacheCleanupMessage.value.isNotBlank()) {
            Text(
                cacheCleanupMessage.value,
                color = Color(0xFF267344),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
