package com.mimevex.android.data

/**
 * Candidate data; preview and original may be null.
 */
private data class Candidate(
    val score: Int,
    val identity: String,
    val stableRef: String,
    val preview: String?,
    val original: String?
)
