/*
 * Fills the row of the clear-cache button from the single clearingCache flag. While it is true,
 * the row shows an 18dp onPrimary spinner and the busy label; otherwise it shows the delete icon
 * and the normal label. The value is read during composition, so flipping the state recomposes the
 * button.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ClearCacheButtonContent(
    private val clearingCache: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        if (clearingCache.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Icon(Icons.Default.DeleteOutline, contentDescription = null)
        }
        // The spacer is outside the branch, so both states keep the same 8dp gap before the label.
        Spacer(Modifier.width(8.dp))
        Text(if (clearingCache.value) "Membersihkan cache…" else "Hapus Cache Aman")
    }
}
