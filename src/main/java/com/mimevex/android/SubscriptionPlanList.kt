/*
 * Lays out one card for each entry in subscriptionPlans inside a lazy list item: side by side on
 * tablets, stacked otherwise. Tapping a card writes that plan into the caller-owned selected state
 * and sets showQr to true. Recomposition then marks the card whose id matches the selection.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun LazyItemScope.SubscriptionPlanList(tablet: Boolean, selected: MutableState<SubscriptionPlan>, showQr: MutableState<Boolean>) {
    if (tablet) {
        // Each card gets weight 1f, so the cards share the row equally. For example, three plans
        // each take a third of the width left after the two 12dp gaps.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            subscriptionPlans.forEach { plan ->
                val onClick = remember(plan) { { selected.value = plan; showQr.value = true } }
                // A plan counts as selected when its id matches the selected plan's id.
                PlanCard(
                    plan = plan,
                    selected = selected.value.id == plan.id,
                    onClick = onClick,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    } else {
        // On non-tablets each card fills the width, and the cards stack start-aligned with 10dp
        // gaps.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            subscriptionPlans.forEach { plan ->
                val onClick = remember(plan) { { selected.value = plan; showQr.value = true } }
                PlanCard(
                    plan = plan,
                    selected = selected.value.id == plan.id,
                    onClick = onClick,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
