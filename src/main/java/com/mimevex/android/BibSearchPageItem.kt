/*
 * Shows four photo-indexing counts as metric cards inside a lazy list item, choosing between one
 * row and a two-by-two grid based on the width passed in. The caller supplies all values at
 * construction, and the item is drawn by invoking the instance from within a `LazyItemScope`.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Each count is passed straight to a card unchanged, while `width` is used only to pick the
 * layout.
 */
class BibSearchPageItem(
    private val width: Int,
    private val indexedCount: Int,
    private val certainCount: Int,
    private val reviewCount: Int,
    private val pendingCount: Int
) {
    /**
     * As an operator extension on `LazyItemScope`, an instance can be called like a function
     * inside a lazy list item's content lambda.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
                // The boundary counts as wide: a width of 680 gives one row, while 679 gives two
                // rows.
                if (width >= 680) {
                    // Each card has `weight(1f)`, so the four cards split the row equally after
                    // its three 8 dp gaps.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        BibMetricCard("Foto Terindeks", indexedCount, Icons.Default.Image, Blue, Modifier.weight(1f))
                        BibMetricCard("BIB Yakin", certainCount, Icons.Default.CheckCircle, Color(0xFF19A857), Modifier.weight(1f))
                        BibMetricCard("Perlu Dicek", reviewCount, Icons.Default.Help, Color(0xFFF18B22), Modifier.weight(1f))
                        BibMetricCard("Menunggu", pendingCount, Icons.Default.Schedule, Color.Gray, Modifier.weight(1f))
                    }
                } else {
                    // Narrow layout: two rows of two cards each
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                        // With only two weighted cards per row, each card takes half the row after
                        // one 8 dp gap. Order, labels and colours match the wide layout, so each
                        // count reads in the same sequence.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            BibMetricCard("Foto Terindeks", indexedCount, Icons.Default.Image, Blue, Modifier.weight(1f))
                            BibMetricCard("BIB Yakin", certainCount, Icons.Default.CheckCircle, Color(0xFF19A857), Modifier.weight(1f))
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            BibMetricCard("Perlu Dicek", reviewCount, Icons.Default.Help, Color(0xFFF18B22), Modifier.weight(1f))
                            BibMetricCard("Menunggu", pendingCount, Icons.Default.Schedule, Color.Gray, Modifier.weight(1f))
                        }
                    }
                }

    }
}
