/*
 * Draws a request's status text exactly as stored, as a small bold label whose colour is passed in
 * by the caller rather than derived here.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private class StatusLabel(
    private val comparison: HiResComparisonEntry,
    private val statusFg: Color,
) {
    @Composable
    operator fun invoke() {
        Text(
            comparison.status,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = statusFg,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
