/*
 * Draws the sidebar's branding row as a lazy-list item, with the logo image on the left and a
 * column holding the product name above a tagline. The tablet flag is the only input, and it
 * changes nothing but the logo size; every other size, colour and text is fixed here.
 */
package com.mimevex.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class SidebarHeaderItem(
    private val tablet: Boolean
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The row fills the width with 18 dp side padding, and vertical centring keeps the logo
        // and the two-line text block aligned on their middles whatever the logo size.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // ContentScale.Fit keeps the drawable's aspect ratio inside a square box of 58 dp on
            // tablets or 52 dp otherwise.
            Image(
                painter = painterResource(id = R.drawable.mimevex_logo),
                contentDescription = "Logo MimeVex",
                modifier = Modifier.size(if (tablet) 58.dp else 52.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.width(10.dp))
            // Name and tagline stack top- and start-aligned, so their left edges line up 10 dp
            // after the logo.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "MimeVex",
                    color = Color(0xFF505050),
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    "Upload • Manage • Deliver",
                    color = Color.Gray,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
