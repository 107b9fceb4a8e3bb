/*
 * Publish result: success, whether a retry is worthwhile, and message.
 */
package com.mimevex.android.data

data class RunnerSyncOutcome(
    val success: Boolean,
    val retryable: Boolean,
    val message: String
)
