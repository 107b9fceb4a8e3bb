// Stand-in for ML Kit text recognition under Robolectric (not ML Kit): hands images to tesseract.
package com.mimevex.android.stubs

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import android.media.Image
import android.net.Uri
import android.provider.MediaStore
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.interfaces.Detector
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import java.io.File
import java.nio.ByteBuffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for ML Kit's text recogniser (not ML Kit): its native library cannot load on the JVM, so
 * under Robolectric TextRecognition.getClient is shadowed to return [TesseractTextRecognizer].
 * Tests enable it with @Config(shadows = [ShadowTextRecognition::class, ShadowMediaStoreBitmap::class],
 * instrumentedPackages = ["com.google.mlkit.vision.text"]).
 */
@Implements(TextRecognition::class)
class ShadowTextRecognition {
    companion object {
        @JvmStatic
        @Implementation
        fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer {
            // ML Kit's init provider comes from its library manifest, which this build does not merge;
            // InputImage's telemetry needs the context it would have set up at start.
            MlKitContext.initializeIfNeeded(
                RuntimeEnvironment.getApplication(), listOf(CommonComponentRegistrar(), VisionCommonRegistrar())
            )
            return TesseractTextRecognizer()
        }
    }
}

/**
 * Robolectric's own MediaStore shadow returns a blank 100x100 bitmap; InputImage.fromFilePath loads
 * the photo through it, so this restores what Android's getBitmap does: decode the uri's stream.
 */
@Implements(MediaStore.Images.Media::class)
class ShadowMediaStoreBitmap {
    companion object {
        @JvmStatic
        @Implementation
        fun getBitmap(resolver: ContentResolver, uri: Uri): Bitmap? =
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }
}

/**
 * Reads the image's pixels with Debian's tesseract (package tesseract-ocr): the bitmap is written to
 * a PNG, tesseract's TSV words are grouped into ML Kit blocks, lines and elements, and each word's
 * confidence (0..100) becomes the element confidence (0..1).
 */
class TesseractTextRecognizer : TextRecognizer {
    override fun process(image: InputImage): Task<Text> =
        process(image.bitmapInternal ?: error("only bitmap images are read"), image.rotationDegrees)

    override fun process(bitmap: Bitmap, rotationDegrees: Int): Task<Text> =
        runCatching { read(bitmap) }.fold({ Tasks.forResult(it) }, { Tasks.forException(it as Exception) })

    override fun process(image: MlImage): Task<Text> = unsupported()
    override fun process(image: Image, rotationDegrees: Int): Task<Text> = unsupported()
    override fun process(image: Image, rotationDegrees: Int, matrix: android.graphics.Matrix): Task<Text> = unsupported()
    override fun process(buffer: ByteBuffer, width: Int, height: Int, rotationDegrees: Int, format: Int): Task<Text> = unsupported()
    override fun getDetectorType(): Int = Detector.TYPE_TEXT_RECOGNITION
    override fun getOptionalFeatures(): Array<Feature> = emptyArray()
    override fun close() = Unit

    private fun unsupported(): Task<Text> = Tasks.forException(UnsupportedOperationException("only bitmaps are read"))

    private fun union(boxes: List<Rect>) = Rect(boxes.first()).apply { boxes.forEach { union(it) } }

    private fun read(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "stdout", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val tsv = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "tesseract failed" }
            // Columns: level page block par line word left top width height conf text; level 5 = word.
            val words = tsv.lines().drop(1).map { it.split('\t') }
                .filter { it.size == 12 && it[0] == "5" && it[11].isNotBlank() }
            val blocks = words.groupBy { it[2] }.values.map { blockWords ->
                val lines = blockWords.groupBy { it[3] to it[4] }.values.map { lineWords ->
                    val elements = lineWords.map { w ->
                        val box = Rect(w[6].toInt(), w[7].toInt(), w[6].toInt() + w[8].toInt(), w[7].toInt() + w[9].toInt())
                        Text.Element(w[11], box, emptyList<Point>(), "und", null, w[10].toFloat() / 100f, 0f, emptyList<Text.Symbol>())
                    }
                    Text.Line(
                        elements.joinToString(" ") { it.text }, union(elements.map { it.boundingBox!! }), emptyList<Point>(), "und", null, elements,
                        elements.map { it.confidence }.average().toFloat(), 0f
                    )
                }
                Text.TextBlock(lines.joinToString("\n") { it.text }, union(lines.map { it.boundingBox!! }), emptyList<Point>(), "und", null, lines)
            }
            return Text(blocks.joinToString("\n") { it.text }, blocks)
        } finally {
            png.delete()
        }
    }
}
