/*
 * Immutable plan value with price and duration label; popular defaults to false when omitted.
 */
package com.mimevex.android

data class SubscriptionPlan(val id: String, val title: String, val price: Long, val durationLabel: String, val popular: Boolean = false)
