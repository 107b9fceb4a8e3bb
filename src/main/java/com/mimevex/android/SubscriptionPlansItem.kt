/*
 * Renders each entry of subscriptionPlans as a PlanCard inside one lazy list item, while the
 * caller owns both MutableState holders. A card click writes that plan into selected and sets
 * showQr to true, so the caller's recomposition both re-highlights the cards and reacts to the
 * flag.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Plan cards side by side on tablets, stacked otherwise; picking a plan shows its QR code.
@Composable
internal fun LazyItemScope.SubscriptionPlansItem(
    tablet: Boolean,
    selected: MutableState<SubscriptionPlan>,
    showQr: MutableState<Boolean>
) {
    if (tablet) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            for (plan in subscriptionPlans) {
                // A card counts as selected when its id matches the stored plan's id, not its
                // object identity; if no id matches, no card is highlighted.
                val isSelected = selected.value.id == plan.id
                // weight(1f) splits the row equally, so three plans each get a third of the width
                // left after two 12dp gaps.
                PlanCard(
                    plan = plan,
                    selected = isSelected,
                    onClick = {
                        selected.value = plan
                        showQr.value = true
                    },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    } else {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            for (plan in subscriptionPlans) {
                val isSelected = selected.value.id == plan.id
                // Stacked cards take the full available width, with 10dp between them.
                PlanCard(
                    plan = plan,
                    selected = isSelected,
                    onClick = {
                        selected.value = plan
                        showQr.value = true
                    },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
