/*
 * Wraps the dashboard recap in a full-width white card with rounded corners and a thin light
 * border, and passes every constructor value unchanged to DashboardRecapContent, which draws the
 * card's body.
 */
package com.mimevex.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * recapPeriod is passed as the caller's MutableState, not its current value, so the content shares
 * that state with whoever created this card.
 */
internal class DashboardRecapCard(
    private val wide: Boolean,
    private val totalDuration: Long,
    private val uploadSessions: List<UploadSessionSummary>,
    private val onPage: (String) -> Unit,
    private val recapPeriod: MutableState<String>,
    private val completedCount: Int,
    private val avgUpload: Long
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, Color(0xFFE5EAF1))) {
            // A new DashboardRecapContent is built whenever this lambda runs. With "with", that
            // object becomes the receiver, so Content() is called on it.
            with(DashboardRecapContent(wide, totalDuration, uploadSessions, onPage, recapPeriod, completedCount, avgUpload)) { Content() }
        }
    }
}
