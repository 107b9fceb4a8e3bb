/*
 * Streams a prepared media payload into the OkHttp request sink in 256 KiB chunks and reports
 * progress with a throughput estimate. It fails the write if the streamed byte count differs from
 * the declared content length.
 */
package com.mimevex.android.data

import java.io.IOException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class PayloadRequestBody(
    private val mediaType: String?,
    private val payloadSize: Long,
    private val prepared: FotoYuUploadService.PreparedMedia,
    private val progress: (transferred: Long, total: Long, bytesPerSecond: Double) -> Unit
) : RequestBody() {
    override fun contentType(): MediaType? = mediaType?.toMediaType()

    override fun contentLength(): Long = payloadSize

    override fun writeTo(sink: BufferedSink) {
        prepared.openPayloadStream().use { input ->
            val buffer = ByteArray(256 * 1024)
            var sent = 0L
            var reportedSent = 0L
            var lastReportAt = System.nanoTime()
            // The total is at least 1 so progress listeners never receive a zero total.
            val total = payloadSize.coerceAtLeast(1L)

            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read == 0) continue

                sink.write(buffer, 0, read)
                sent += read

                // Report progress at most every 250 ms, and always once the payload is complete.
                val now = System.nanoTime()
                val elapsedNanos = now - lastReportAt
                // The completion check forces a final report. An empty payload produces no reads
                // and therefore no report.
                if (elapsedNanos >= 250_000_000L || sent >= payloadSize) {
                    // The rate covers only bytes since the last report, for example 512 KiB over
                    // 0.25 s gives 2 MiB/s.
                    val seconds = elapsedNanos.coerceAtLeast(1L) / 1_000_000_000.0
                    val delta = sent - reportedSent
                    progress(sent.coerceAtMost(total), total, delta.toDouble() / seconds)
                    reportedSent = sent
                    lastReportAt = now
                }
            }

            // The Content-Length header already promised payloadSize bytes, so a stream that grew
            // or shrank aborts the upload.
            if (sent != payloadSize) {
                throw IOException("Ukuran payload berubah saat upload: $sent/$payloadSize bytes")
            }
        }
    }
}
