/*
 * Groups the portal endpoint, target event identity and publish token.
 */
package com.mimevex.android.data

data class RunnerPortalConfig(
    val endpoint: String,
    val eventSlug: String,
    val eventName: String,
    val publishToken: String
)
