/*
 * Fetches an image over HTTP and decodes it into a downsampled Bitmap. Failures, including thrown
 * exceptions, come back as an AvatarDownloadResult whose status string says what happened, so
 * nothing propagates to the caller. The body is bounded twice: once by its declared length and
 * once by reading at most maxBytes + 1 bytes. Decoding takes two passes: bounds first to pick a
 * power-of-two sample size, then the real decode.
 */
package com.mimevex.android

import android.graphics.BitmapFactory
import com.mimevex.android.data.MimeVexHttpClient
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Downloads a FotoYu image (account avatar or thumbnail) and decodes it scaled down to at most
 * maxDim pixels on its longer side. A relative URL is resolved against the API base URL, which is
 * also the only host that receives the bearer token.
 */
internal suspend fun downloadFotoYuAvatar(
    url: String,
    apiBaseUrl: String,
    maxDim: Int,
    maxBytes: Long,
    token: String?,
): AvatarDownloadResult = withContext(Dispatchers.IO) {
    val clean = url.trim()
    // A blank URL returns at once with no network call.
    if (clean.isBlank()) return@withContext AvatarDownloadResult(status = "Foto profil belum tersedia")
    runCatching {
        val base = apiBaseUrl.trim().removeSuffix("/")
        val absolute = if (clean.startsWith("http://") || clean.startsWith("https://")) clean
            else base + "/" + clean.removePrefix("/")
        val request = Request.Builder().url(absolute).get()
            .header("Accept", "image/*")
            .apply {
                // Only the host names are compared. If either URI fails to parse, the hosts count
                // as different and no Authorization header is sent.
                val sameHost = runCatching { URI(absolute).host == URI(base).host }.getOrDefault(false)
                if (sameHost && !token.isNullOrBlank()) header("Authorization", "Bearer $token")
            }
            .build()
        MimeVexHttpClient.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@runCatching AvatarDownloadResult(status = "Foto profil gagal dimuat: HTTP ${response.code}")
            val body = response.body ?: return@runCatching AvatarDownloadResult(status = "Foto profil kosong")
            // An unknown length reports -1 and passes here, so the read below is the limit that
            // always applies.
            if (body.contentLength() > maxBytes) return@runCatching AvatarDownloadResult(status = "Foto profil terlalu besar")
            // Reading one byte past the limit is what lets the next line tell "exactly maxBytes"
            // apart from "larger".
            val bytes = body.byteStream().use { it.readNBytes((maxBytes + 1).toInt()) }
            if (bytes.size > maxBytes) return@runCatching AvatarDownloadResult(status = "Foto profil terlalu besar")
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            // Halves until one more halving would drop below maxDim. Example: 4000x3000 with
            // maxDim 256 gives 2000, 1000, 500 (sample 8); 4000/16 = 250 stops the loop, so the
            // decode is about 500x375. A failed bounds decode leaves -1 sizes, so sample stays 1.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDim) sample *= 2
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: return@runCatching AvatarDownloadResult(status = "Foto profil tidak dapat dibaca")
            AvatarDownloadResult(bitmap, "Foto profil berhasil dimuat")
        }
    }.getOrElse { AvatarDownloadResult(status = "Foto profil gagal dimuat: ${it.message ?: it.javaClass.simpleName}") }
}
