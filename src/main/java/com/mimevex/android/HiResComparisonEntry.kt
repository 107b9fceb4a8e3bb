/*
 * Immutable record whose last three string fields default to empty when omitted.
 */
package com.mimevex.android

internal data class HiResComparisonEntry(
    val owner: String,
    val contentId: String,
    val title: String,
    val requestThumb: String,
    val originalUri: String,
    val originalName: String,
    val status: String,
    val result: String,
    val time: Long,
    val eventName: String = "",
    val eventId: String = "",
    val requestSourceUrl: String = ""
) {
    /**
     * Computed getter outside the constructor, so equals and copy ignore it.
     */
    val id: String get() = contentId
}
