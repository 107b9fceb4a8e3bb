/*
 * Renders one upload-queue entry as a row. It shows the name, the media kind and tree, the error
 * or status message, a progress bar, status with percent, a duration label, and a retry button.
 * All display values are read from the given QueueStore.Item. The only write is the retry button,
 * which calls queueStore.retry and then replaces itemsState with queueStore.items() so the
 * caller's list recomposes.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mimevex.android.data.QueueStore

@Composable
internal fun ColumnScope.QueueItemContent(
    item: QueueStore.Item,
    itemsState: MutableState<List<QueueStore.Item>>,
    queueStore: QueueStore,
    compact: Boolean
) {
    // In compact mode the row gets 12 dp of padding instead of 16 dp.
    Row(
        modifier = Modifier.padding(if (compact) 12.dp else 16.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text("•", modifier = Modifier.width(28.dp), fontWeight = FontWeight.Bold)
        Column(modifier = Modifier.weight(1f)) {
            Text(item.name, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(
                "${item.mediaKind.uppercase()} • ${item.treeName}",
                color = Color.Gray,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1
            )
            // A non-blank error takes precedence over statusText. The error color is used only
            // when status is exactly "Gagal".
            Text(
                text = item.error.ifBlank { item.statusText },
                color = if (item.status == "Gagal") MaterialTheme.colorScheme.error else Color.Gray,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 2
            )
            // The bar takes a 0–1 fraction, so progress is treated as a percent; for example, 45
            // becomes 0.45.
            LinearProgressIndicator(
                progress = item.progress / 100f,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 3.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "${item.status} • ${item.progress}%",
                    style = MaterialTheme.typography.labelSmall
                )
                // Finished uploads show their recorded duration; active ones show elapsed time since start.
                val liveDurationMs = when {
                    item.uploadDuration > 0L -> item.uploadDuration
                    // Any other status with no recorded duration falls through to 0.
                    item.startedAt > 0L && (item.status == "Menyiapkan" || item.status == "Uploading") -> {
                        // This is read from the clock only during composition, so the label
                        // advances only when the row recomposes. For example, startedAt 8,000 ms
                        // ago gives 8000.
                        System.currentTimeMillis() - item.startedAt
                    }
                    else -> 0L
                }
                Text(
                    text = formatDuration(liveDurationMs),
                    color = Blue,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Text(
                text = "Durasi upload",
                color = Color.Gray,
                style = MaterialTheme.typography.labelSmall
            )
        }
        IconButton(
            onClick = remember(queueStore, item) {
                {
                    queueStore.retry(item)
                    // The list is reassigned after retry so that the list held in itemsState is
                    // refreshed from queueStore.
                    itemsState.value = queueStore.items()
                }
            },
            enabled = item.status != "Uploading" && item.status != "Menyiapkan"
        ) {
            // The icon has a null content description.
            Icon(Icons.Default.Refresh, null, modifier = Modifier.size(22.dp))
        }
    }
}
