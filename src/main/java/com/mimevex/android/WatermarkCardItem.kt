/*
 * Draws a full-width white card with rounded corners, 1dp elevation and no border. Its body comes
 * from WatermarkCardContent, which gets the same compact flag, context and settings state.
 */
package com.mimevex.android

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.mimevex.android.data.WatermarkSettings

/**
 * All settings and context go straight through to WatermarkCardContent.
 */
@Composable
internal fun WatermarkCard(
    compact: Boolean,
    context: Context,
    settingsState: MutableState<WatermarkSettings>
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        border = null
    ) {
        // A new WatermarkCardContent is built on each recomposition of this card. Calling invoke
        // inside with() renders it in the card's content slot, so the card adds only framing.
        with(WatermarkCardContent(compact, context, settingsState)) { invoke() }
    }
}
