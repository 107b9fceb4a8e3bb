/*
 * Runs CloudLicenseService.syncForUpload with the worker's application context and returns its
 * result.
 */
package com.mimevex.android.data

internal class CloudLicenseRefresh(
    private val worker: MimeVexUploadWorker,
) {
    suspend fun run(): CloudLicenseService.Result {
        return CloudLicenseService.syncForUpload(worker.applicationContext)
    }
}
