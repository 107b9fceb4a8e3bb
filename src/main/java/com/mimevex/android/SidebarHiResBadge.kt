/*
 * Shows the high-resolution count as a small bold badge label, taking the number through
 * readSidebarHiResCount on the shared mutable state.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SidebarHiResBadge(
    private val selected: Boolean,
    private val sidebarHiResCount: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        // Text colour follows the selection flag: red when the entry is selected, white otherwise.
        Text(
            readSidebarHiResCount(sidebarHiResCount).toString(),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = if (selected) Color(0xFFD32F2F) else Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
