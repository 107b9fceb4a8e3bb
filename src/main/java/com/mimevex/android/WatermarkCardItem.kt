package com.mimevex.android

import android.content.Context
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
import com.mimevex.android.data.WatermarkSettings

/**
 * Receiver ties this card to a lazy list item, so it can only be called from inside a LazyColumn
 * or LazyRow item block. All settings and context go straight through to WatermarkCardContent.
 */
@Composable
private fun LazyItemScope.WatermarkCard(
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
        WatermarkCardContent(compact, context, settingsState)
    }
}
