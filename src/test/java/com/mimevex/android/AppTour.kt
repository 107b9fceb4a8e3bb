package com.mimevex.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.mimevex.android.data.ApiConfigStore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): opens MainActivity under Robolectric, pointed at the stand-in
 * servers in stubs/, visits every page, prints its text and saves a screenshot of it under
 * target/screens/. Not part of the test suite (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp")
class AppTour {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun tour() {
        StubServer("fotoyu").use { fotoyu ->
            val context = ApplicationProvider.getApplicationContext<Context>()
            ApiConfigStore(context).setBaseUrl(fotoyu.baseUrl)
            val out = File("target/screens").apply { mkdirs() }
            shellPages.forEachIndexed { index, page ->
                compose.onNode(hasText(page) and hasClickAction()).performClick()
                compose.waitForIdle()
                println("== $page ==")
                println(texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString(" | "))
                val file = File(out, "%02d-%s.png".format(index + 1, page.replace(Regex("[^A-Za-z]+"), "_")))
                val view = compose.activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                compose.runOnUiThread { view.draw(Canvas(bitmap)) }
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${file.path}")
            }
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
