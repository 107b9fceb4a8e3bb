/*
 * Holds a URI and a media kind so the worker's resolveOriginalAt can run later as one suspending
 * call.
 */
package com.mimevex.android.data

internal class OriginalAtResolver(
    private val worker: MimeVexUploadWorker,
    private val uriForTimestamp: String,
    private val kindForTimestamp: String,
) {
    suspend fun run(): String {
        return worker.resolveOriginalAt(worker.applicationContext, uriForTimestamp, kindForTimestamp)
    }
}
