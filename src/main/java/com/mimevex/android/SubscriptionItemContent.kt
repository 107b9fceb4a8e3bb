/*
 * Adds one lazy-list item that shows the subscription card, passing its three arguments through
 * unchanged.
 */
package com.mimevex.android

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal fun LazyListScope.subscriptionCardItem(deviceId: String, context: Context, selected: MutableState<SubscriptionPlan>) {
        item {
            SubscriptionCard(deviceId, context, selected)
        }
    }
