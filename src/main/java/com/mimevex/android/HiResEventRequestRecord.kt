package com.mimevex.android

/**
 * Every field is required, including countedBeyondBaseline and lastSeenAt.
 */
private data class HiResEventRequestRecord(
    val contentId: String,
    val eventName: String,
    val countedBeyondBaseline: Boolean,
    val lastSeenAt: Long
)
