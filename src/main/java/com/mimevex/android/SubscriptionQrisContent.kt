/*
 * Shows a fixed QRIS image inside the caller's Column, fitted to the full width within a height
 * band that is taller on tablets.
 */
package com.mimevex.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * The tablet flag changes only the image's maximum height: 360 dp when true and 290 dp otherwise.
 */
internal class SubscriptionQrisContent(private val tablet: Boolean) {
    @Composable
    fun ColumnScope.Content() {
            // The 8 dp padding comes after heightIn, so it takes space inside the height bounds.
            // ContentScale.Fit keeps the whole image visible.
            Image(
            painter = painterResource(R.drawable.mimevex_qris),
            contentDescription = "QRIS MimeVex",
            modifier = Modifier.fillMaxWidth().heightIn(min = 210.dp, max = if (tablet) 360.dp else 290.dp).padding(8.dp),
            contentScale = ContentScale.Fit,
        )
    
    }
}
