/*
 * Stamps a text or PNG-logo watermark onto photos and re-encodes the result. applyToEncodedImage
 * decodes the bytes, turns the bitmap upright using its EXIF orientation, passes it to
 * applyToBitmap, and compresses the watermarked bitmap back to PNG or JPEG. applyToBitmap sizes
 * the overlay from the settings, asks placement for its top-left corner, and draws either the
 * decoded logo or centred white text with a shadow. Bitmaps are recycled as soon as they are
 * replaced, so a bitmap handed in must not be used again by the caller.
 */
package com.mimevex.android.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri

import androidx.exifinterface.media.ExifInterface

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.math.min

object WatermarkProcessor {
    /**
     * The width and height are those of the final upright, watermarked bitmap, and the MIME type
     * matches the format actually written.
     */
    data class EncodedImage(
        val bytes: ByteArray,
        val width: Int,
        val height: Int,
        val mimeType: String,
    )

    /**
     * Works in place on a mutable source. Any type other than "PNG" takes the text path, and only
     * type "Text" rejects blank text up front.
     */
    fun applyToBitmap(context: Context, source: Bitmap, settings: WatermarkSettings): Bitmap {
        val output = if (settings.type == "Text" && settings.text.isBlank()) {
            throw IllegalStateException("Teks watermark masih kosong.")
        } else if (!source.isMutable) {
            source.copy(Bitmap.Config.ARGB_8888, true)
                ?: throw IllegalStateException("Memori tidak cukup untuk menyiapkan watermark.")
        } else source
        /**
         * The caller's immutable original is freed once a mutable copy exists, so only the
         * returned bitmap remains valid.
         */
        if (output !== source) runCatching { source.recycle() }
        val canvas = Canvas(output)
        val width = output.width.toFloat()
        val height = output.height.toFloat()
        /**
         * Percent is mapped to a 0–255 alpha with integer division, for example 50% gives 12750 /
         * 100 = 127.
         */
        val opacity = (settings.opacityPercent.coerceIn(0, 100) * 255) / 100
        /**
         * The margin is a share of the shorter side, capped at 20%, so a 4000×3000 photo with
         * margin 2 gets 3000 × 2 / 100 = 60 px.
         */
        val edgeMargin = min(width, height) * settings.marginPercent.coerceIn(0f, 20f) / 100f
        /**
         * Overlay width is 3–60% of the image width, for example 20% of 4000 gives 800 px.
         */
        val targetWidth = (width * settings.sizePercent.coerceIn(3, 60) / 100f).coerceIn(1f, width)
        val maxTarget = targetWidth
        val logo = if (settings.type == "PNG") {
            decodeWatermarkPng(context, settings.pngUri, maxTarget.toInt().coerceAtLeast(1))
        } else null
        val overlayWidth: Float
        val overlayHeight: Float
        if (logo != null) {
            // Scales the logo to the target width, up or down, unless that would make it taller
            // than 75% of the image. A 500×250 logo on 4000×3000 with target 800 gets min(1.6, 9)
            // = 1.6, so 800×400.
            val ratio = min(maxTarget / logo.width, (height * 0.75f) / logo.height)
            overlayWidth = logo.width * ratio
            overlayHeight = logo.height * ratio
        } else {
            val measurePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
            }
            // Text size is estimated from the character count at about 0.62 em per glyph. "Hello"
            // with target 800 gives 800 / 3.1 ≈ 258, inside the bounds min 48 and max 560 for a
            // 4000-wide image.
            val maxTextSize = min(width * 0.14f, height * 0.48f).coerceAtLeast(1f)
            val minTextSize = min(width * 0.012f, maxTextSize)
            val rawLength = settings.text.trim().length
            val textSize = (targetWidth / maxOf(rawLength * 0.62f, 1f)).coerceIn(minTextSize, maxTextSize)
            measurePaint.textSize = textSize
            val measured = measurePaint.measureText(settings.text.trim())
            // The box adds 0.6 em of padding to the measured width but never exceeds the target
            // width. Its height is 1.55 em, capped at 75% of the image height.
            overlayWidth = minOf(targetWidth, measured + textSize * 0.6f)
            overlayHeight = minOf(textSize * 1.55f, height * 0.75f)
        }
        val (start, top) = placement(
            width = width,
            height = height,
            overlayWidth = overlayWidth,
            overlayHeight = overlayHeight,
            edgeMargin = edgeMargin,
            position = settings.position,
            xPercent = settings.xPercent,
            yPercent = settings.yPercent,
        )
        if (logo != null) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { alpha = opacity }
            canvas.drawBitmap(logo, null, RectF(start, top, start + overlayWidth, top + overlayHeight), paint)
            logo.recycle()
        } else {
            val label = settings.text.trim()
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                alpha = opacity
                textAlign = Paint.Align.CENTER
                // These lines repeat the sizing formula from the measuring step so that the drawn
                // text has the same size that the overlay box was computed for.
                val maxTextSize = min(width * 0.14f, height * 0.48f).coerceAtLeast(1f)
                val minTextSize = min(width * 0.012f, maxTextSize)
                textSize = (targetWidth / maxOf(label.length * 0.62f, 1f))
                    .coerceIn(minTextSize, maxTextSize)
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                setShadowLayer(textSize * 0.12f, 0f, textSize * 0.04f, Color.BLACK)
            }
            val x = start + overlayWidth / 2f
            // Ascent is negative, so subtracting the mean of descent and ascent moves the baseline
            // so that the glyphs sit vertically centred in the box.
            val y = top + overlayHeight / 2f - (paint.descent() + paint.ascent()) / 2f
            canvas.drawText(label, x, y, paint)
        }
        return output
    }

    fun applyToEncodedImage(
        context: Context,
        input: ByteArray,
        inputMimeType: String,
        settings: WatermarkSettings,
    ): EncodedImage {
        // A mutable ARGB_8888 decode lets applyToBitmap draw directly without making a copy.
        val decodeOptions = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inMutable = true
        }
        val rawBitmap = BitmapFactory.decodeByteArray(input, 0, input.size, decodeOptions)
            ?: throw IllegalStateException("Foto original Hi-Res tidak dapat dibuka untuk watermark.")
        val oriented = applyExifOrientation(input, rawBitmap)
        // On failure the oriented bitmap is released before the error is rethrown, so a bad
        // setting does not leak a full-resolution bitmap.
        val resultBitmap = try {
            applyToBitmap(context, oriented, settings)
        } catch (error: Throwable) {
            runCatching { oriented.recycle() }
            throw error
        }
        // Only PNG input stays PNG; every other MIME type is written as JPEG at quality 95.
        // Android ignores the quality value for PNG.
        val isPng = inputMimeType.equals("image/png", ignoreCase = true)
        val format = if (isPng) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        val output = ByteArrayOutputStream()
        val quality = if (isPng) 100 else 95
        val compressed = resultBitmap.compress(format, quality, output)
        // Dimensions are read before recycling, and the compress result is checked afterwards, so
        // the bitmap is freed on both the success and the failure path.
        val width = resultBitmap.width
        val height = resultBitmap.height
        resultBitmap.recycle()
        if (!compressed) throw IllegalStateException("Watermark Hi-Res gagal dikodekan.")
        return EncodedImage(output.toByteArray(), width, height, if (isPng) "image/png" else "image/jpeg")
    }

    private fun decodeWatermarkPng(context: Context, rawUri: String, targetWidth: Int): Bitmap {
        if (rawUri.isBlank()) throw IllegalStateException("Pilih file watermark PNG terlebih dahulu.")
        val uri = Uri.parse(rawUri)
        // The first pass only reads the image size. Zero or negative bounds mean the file is gone
        // or is not an image.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            decodeBitmapFrom(context, uri, rawUri, bounds)
        } catch (error: Exception) {
            throw IllegalStateException("File watermark PNG tidak dapat dibaca. Pilih ulang logo PNG dari perangkat.", error)
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IllegalStateException("File watermark PNG tidak valid atau sudah tidak tersedia. Pilih ulang logo PNG.")
        }
        // Largest power-of-two downsample that still keeps the logo at least targetWidth wide
        var sample = 1
        // Halves the decode until one more halving would drop below the target width. For a
        // 2000-px logo and target 400, sample goes 1, 2, 4 and stops because 2000 / 8 = 250 < 400,
        // so the logo decodes 500 px wide.
        while (bounds.outWidth / (sample * 2) >= targetWidth.coerceAtLeast(1) && sample < 1 shl 20) sample *= 2
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample.coerceAtLeast(1)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return try {
            decodeBitmapFrom(context, uri, rawUri, options)
                ?: throw IllegalStateException("Isi logo PNG tidak dapat didekode. Pilih ulang logo PNG dari perangkat.")
        } catch (error: Exception) {
            throw IllegalStateException("Logo PNG tidak dapat dibaca saat diterapkan. Pilih ulang file PNG.", error)
        }
    }

    private fun decodeBitmapFrom(
        context: Context,
        uri: Uri,
        rawUri: String,
        options: BitmapFactory.Options,
    ): Bitmap? {
        // A string with no scheme is treated as a plain file path, and "file" URIs use their path.
        // Every other scheme, such as content, is opened through the ContentResolver.
        return when (uri.scheme?.lowercase(Locale.ROOT)) {
            null, "" -> BitmapFactory.decodeFile(rawUri, options)
            "file" -> uri.path?.let { BitmapFactory.decodeFile(it, options) }
            else -> context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }
        }
    }

    /**
     * Returns the overlay's top-left corner. Any unrecognised position, including BOTTOM_RIGHT,
     * falls to the bottom-right corner inside the margin.
     */
    private fun placement(
        width: Float,
        height: Float,
        overlayWidth: Float,
        overlayHeight: Float,
        edgeMargin: Float,
        position: String,
        xPercent: Int,
        yPercent: Int,
    ): Pair<Float, Float> {
        var start = edgeMargin
        var top = edgeMargin
        var end = width - overlayWidth - edgeMargin
        var bottom = height - overlayHeight - edgeMargin
        var x = (width - overlayWidth) / 2f
        var y = (height - overlayHeight) / 2f
        when (position) {
            "TOP_LEFT" -> { x = start; y = top }
            "TOP_CENTER" -> { x = (width - overlayWidth) / 2f; y = top }
            "TOP_RIGHT" -> { x = end; y = top }
            "CENTER" -> { x = (width - overlayWidth) / 2f; y = (height - overlayHeight) / 2f }
            "BOTTOM_LEFT" -> { x = start; y = bottom }
            "BOTTOM_CENTER" -> { x = (width - overlayWidth) / 2f; y = bottom }
            "CUSTOM" -> {
                // The custom percentages mark the overlay's centre, not its corner.
                x = width * xPercent.coerceIn(0, 100) / 100f - overlayWidth / 2f
                y = height * yPercent.coerceIn(0, 100) / 100f - overlayHeight / 2f
            }
            else -> { x = end; y = bottom }
        }
        val maxX = (width - overlayWidth).coerceAtLeast(0f)
        val maxY = (height - overlayHeight).coerceAtLeast(0f)
        start = x
        top = y
        // Clamping keeps the overlay fully inside the image. For example, width 4000, overlay 800
        // and xPercent 100 give x = 3600, which is clamped to 3200, and an overlay wider than the
        // image is pinned to 0.
        return start.coerceIn(0f, maxX) to top.coerceIn(0f, maxY)
    }

    private fun applyExifOrientation(bytes: ByteArray, source: Bitmap): Bitmap {
        // Unreadable or missing EXIF data counts as normal orientation, so the bitmap is returned
        // unchanged.
        val rotation = runCatching {
            ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix()
        when (rotation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            // Transpose is a 90° rotation followed by a horizontal mirror. Transverse is the same
            // with −90°.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return source
        }
        // If building the rotated bitmap fails, for example from lack of memory, the unrotated
        // source is returned instead, and the source is recycled only when a distinct new bitmap
        // was made.
        return runCatching {
            Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true).also {
                if (it !== source) source.recycle()
            }
        }.getOrDefault(source)
    }
}
