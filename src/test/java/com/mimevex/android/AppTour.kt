/*
 * Drives the whole app through a scripted walk. Two StubServer instances serve the FotoYu and
 * licence endpoints, and their base URLs are written into the app's stored settings. The login
 * page is then filled and submitted, and each entry of shellPages is opened by clicking its first
 * clickable label. After every stop, show prints the semantics text and writes a numbered PNG, so
 * the screenshot files sort in visit order. Both servers are closed by use when the tour ends,
 * even if a step throws.
 */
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
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextInput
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
            StubServer("licence").use { licence ->
                val context = ApplicationProvider.getApplicationContext<Context>()
                // Both URLs must be stored before the login submit below, because that submit is
                // the first step that reaches the servers.
                ApiConfigStore(context).setBaseUrl(fotoyu.baseUrl)
                // The licence URL goes straight into the "mimevex_license_api" preferences under
                // "base_url". commit writes it synchronously, so it is on disk before the next
                // step.
                context.getSharedPreferences("mimevex_license_api", Context.MODE_PRIVATE).edit()
                    .putString("base_url", licence.baseUrl).commit()
                show("Login")
                // Sign in with the stand-in's seed account through the login page.
                compose.onNodeWithText("Email, username, atau WhatsApp").performTextInput("fotografer")
                compose.onNodeWithText("Password").performTextInput("rahasia123")
                compose.onNode(hasText("Login") and hasClickAction()).performClick()
                // "Mulai Upload" appearing within 15 s is taken as the sign that login succeeded
                // and the shell is showing.
                compose.waitUntil(15_000) { compose.onAllNodesWithText("Mulai Upload").fetchSemanticsNodes().isNotEmpty() }
                shellPages.forEach { page ->
                    compose.onAllNodes(hasText(page) and hasClickAction()).onFirst().performClick()
                    // Gives each page a fixed 1.5 s for asynchronous loading before its text and
                    // screenshot are captured.
                    Thread.sleep(1500)
                    show(page)
                }
            }
        }
    }

    /**
     * Pre-incremented in show, so the first file is "01-Login.png".
     */
    private var shown = 0

    private fun show(page: String) {
        compose.waitForIdle()
        println("== $page ==")
        println(texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString(" | "))
        // Every run of non-letters becomes one "_". For example, "Cari Foto • BIB & Wajah" as the
        // second stop gives "02-Cari_Foto_BIB_Wajah.png".
        val file = File(File("target/screens").apply { mkdirs() }, "%02d-%s.png".format(++shown, page.replace(Regex("[^A-Za-z]+"), "_")))
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The decor view is drawn on the UI thread into a bitmap of its own size, then saved as
        // lossless PNG.
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.path}")
    }

    /**
     * Depth-first, with a parent's texts before its children's. The unmerged tree keeps each
     * child's text as its own entry.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
