/*
 * Draws one dashboard entry as a rounded white card with a thin grey border, whose body comes from
 * DashboardCardContent built from a wide flag and seven counts. DashboardCardItem holds those
 * values plus a page-opening callback, and its composable invoke builds the card and hands them
 * on; the values are read-only, so new counts need a new instance.
 */
package com.mimevex.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class DashboardCardItem(
    private val onPage: (String) -> Unit,
    private val wide: Boolean,
    private val waiting: Int,
    private val preparing: Int,
    private val uploading: Int,
    private val photoDone: Int,
    private val videoDone: Int,
    private val failed: Int,
    private val duplicate: Int,
) {
    /**
     * Must run during composition, and makes a fresh DashboardCardContent every time it runs.
     */
    @Composable
    fun invoke(
        lazyItemScope: LazyItemScope,
    ) {
        // A tap anywhere on the full-width card opens the "Antrean" page. The wide flag and the
        // seven counts go to DashboardCardContent unchanged and in the constructor's order.
        Card(
                    modifier = Modifier.fillMaxWidth().clickable { onPage("Antrean") },
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    border = BorderStroke(1.dp, Color(0xFFE5EAF1)),
                ) { with(DashboardCardContent(wide, waiting, preparing, uploading, photoDone, videoDone, failed, duplicate)) { invoke() } }
    }
}
