/*
 * Streams a photo from a content Uri into an OkHttp request body without loading it whole. OkHttp
 * reads contentType and contentLength for headers, then calls writeTo, which opens the Uri through
 * the ContentResolver and copies it to the sink in 128 KiB chunks.
 */
package com.mimevex.android.data

import android.content.ContentResolver
import android.net.Uri
import java.io.BufferedInputStream
import java.io.IOException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink

class UriRequestBody(
    private val mime: String,
    private val declaredSize: Long?,
    private val resolver: ContentResolver,
    private val uri: Uri
) : RequestBody() {
    override fun contentType(): MediaType? = mime.toMediaTypeOrNull()
    /**
     * A null or non-positive size reports -1, which OkHttp treats as an unknown length.
     */
    override fun contentLength(): Long = declaredSize?.takeIf { it > 0L } ?: -1L

    // Streams the photo into the request, rejecting anything above 20 MiB.
    override fun writeTo(sink: BufferedSink) {
        resolver.openInputStream(uri)?.use { input ->
            BufferedInputStream(input).use { stream ->
                val buffer = ByteArray(128 * 1024)
                var total = 0L
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    total += read
                    // The limit is checked before writing, so the chunk that crosses it is never
                    // sent.
                    if (total > 20L * 1024 * 1024) {
                        throw IOException("Foto melewati batas pemrosesan cloud 20 MiB")
                    }
                    sink.write(buffer, 0, read)
                }
            }
        } ?: throw IOException("Tidak dapat membuka foto sumber")
    }
}
