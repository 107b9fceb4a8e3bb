/*
 * Renders the heading row for the list of Hi-Res requests: a bold title with a grey subtitle on
 * the left and a request count on the right. The count is read from the shared comparisons state
 * while composing, so any change to that list recomposes the header with the new size. It is
 * invoked with the item scope of a lazy list entry.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class HiResPageHeader(
    private val comparisons: MutableState<List<HiResComparisonEntry>>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        with(item) {
            // Bottom alignment puts the count level with the bottom of the subtitle, not with the
            // title.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom,
            ) {
                // The weight lets the text column take all width the count leaves, so a long
                // subtitle wraps instead of pushing the count out.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        "Permintaan Hi-Res",
                        color = Color(0xFF20252C),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        "Semua permintaan ditampilkan dan tetap dipertahankan sampai selesai dikirim.",
                        color = Color(0xFF7A8088),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The count is just the list size: three entries show "3 permintaan", and an empty
                // list shows "0 permintaan".
                Text(
                    "${comparisons.value.size} permintaan",
                    color = Color(0xFF7A8088),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
