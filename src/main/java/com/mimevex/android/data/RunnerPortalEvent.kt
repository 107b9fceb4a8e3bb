/*
 * Holds one runner portal event: slug, name, date, photo price and face-search flag.
 */
package com.mimevex.android.data

/**
 * Only slug and name are required; the date defaults to empty, price and face search to null.
 */
data class RunnerPortalEvent(
    val slug: String,
    val name: String,
    val eventDate: String = "",
    val pricePerPhoto: Int? = null,
    val faceSearchEnabled: Boolean? = null
)
