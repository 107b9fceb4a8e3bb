package com.mimevex.android.data

/**
 * Every set defaults to empty, so Context() holds no titles, ids or trees.
 */
private data class Context(
    val titles: Set<String> = emptySet(),
    val ids: Set<String> = emptySet(),
    val trees: Set<String> = emptySet()
)
