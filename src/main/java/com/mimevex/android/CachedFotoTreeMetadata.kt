/*
 * Immutable record of string fields plus an updatedAt Long, whose data-class equality compares
 * every field.
 */
package com.mimevex.android

internal data class CachedFotoTreeMetadata(
    val owner: String,
    val id: String,
    val name: String,
    val alias: String,
    val profilePhotoUrl: String,
    val coverUrl: String,
    val eventStartDate: String,
    val updatedAt: Long
)
