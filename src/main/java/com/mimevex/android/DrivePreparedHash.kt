package com.mimevex.android

import android.net.Uri

/**
 * contentHash and error may be null; sizeBytes falls back to 0 when omitted.
 */
internal data class DrivePreparedHash(
    val uri: Uri,
    val fileName: String,
    val mime: String,
    val contentHash: String?,
    val sizeBytes: Long = 0L,
    val error: String? = null
)
