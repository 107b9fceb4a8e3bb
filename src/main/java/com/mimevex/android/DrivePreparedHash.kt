package com.mimevex.android

import android.net.Uri

/**
 * md5 and error may be null; sizeBytes falls back to 0 when omitted.
 */
internal data class DrivePreparedHash(
    val uri: Uri,
    val fileName: String,
    val mime: String,
    val md5: String?,
    val sizeBytes: Long = 0L,
    val error: String? = null
)
