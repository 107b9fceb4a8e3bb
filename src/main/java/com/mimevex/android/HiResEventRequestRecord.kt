/*
 * Immutable record of a contentId, an event name, a counted flag and a lastSeenAt Long.
 */
package com.mimevex.android

internal data class HiResEventRequestRecord(
    val contentId: String,
    val eventName: String,
    val countedBeyondBaseline: Boolean,
    val lastSeenAt: Long
)
