/*
 * Wraps the license details in a full-width rounded card. The card uses one fill and border colour
 * pair while the license is active and another otherwise. The body content is built by
 * LicenseCardBody from the same arguments.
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

@Composable
internal fun LazyItemScope.LicenseCard(
    expiryLabel: String,
    daysRemaining: Long,
    trialRemaining: Int,
    active: MutableState<Boolean>
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = if (active.value) Color(0xFFEAF8EF) else Color(0xFFF7F8FA)),
        border = BorderStroke(1.dp, if (active.value) Color(0xFFB9E5C8) else Color(0xFFE5E7EB))
    ) {
        // The value from LicenseCardBody is invoked inside run with the Card's content scope as
        // receiver, so the body lays out within the card.
        LicenseCardBody(expiryLabel, daysRemaining, trialRemaining, active).run { this@Card.invoke() }
    }
}
