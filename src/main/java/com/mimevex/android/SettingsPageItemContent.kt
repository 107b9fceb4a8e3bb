/*
 * Draws a settings-page list header as one full-width row: a rounded, light-blue tile holding a
 * settings icon, then a title and a gray one-line description stacked in a column. A single
 * constructor flag, tablet, picks the larger of each size pair at every use, so one instance
 * always renders in one size class. Callers invoke the instance directly as a composable function
 * from inside a lazy list item.
 */
package com.mimevex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The tablet flag is fixed for the life of the instance, so switching layouts needs a new instance
 * rather than a recomposition with different input.
 */
internal class SettingsPageItemContent(private val tablet: Boolean) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The gap between the tile and the text column is 14 dp on tablets and 10 dp otherwise.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (tablet) 14.dp else 10.dp)
        ) {
            // The tile is square, 72 dp or 56 dp, and is clipped before its background is drawn so
            // that the fill follows the rounded corners.
            Box(
                modifier = Modifier
                    .size(if (tablet) 72.dp else 56.dp)
                    .clip(RoundedCornerShape(if (tablet) 20.dp else 16.dp))
                    .background(Color(0xFFE8F2FF)),
                contentAlignment = Alignment.Center
            ) {
                // A null content description marks the icon as decorative, leaving the title text
                // to be read by accessibility services; the icon takes about half the tile, 38 of
                // 72 dp or 30 of 56 dp.
                Icon(
                    Icons.Default.Settings,
                    null,
                    modifier = Modifier.size(if (tablet) 38.dp else 30.dp),
                    tint = Blue
                )
            }
            // Weight 1 gives the column whatever width the tile and gap leave, so long text wraps
            // inside it instead of pushing the tile aside.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The tablet flag raises the title from headlineSmall to headlineMedium, while
                // extra-bold weight applies in both cases.
                Text(
                    "Pengaturan",
                    fontWeight = FontWeight.ExtraBold,
                    style = if (tablet) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.headlineSmall
                )
                Text(
                    "Kelola koneksi FotoYu dan preferensi aplikasi MimeVex.",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
