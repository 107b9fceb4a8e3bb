/*
 * Tests the watermark settings section and the preview renderer. showSection swaps the activity's
 * content for WatermarkSection alone inside a newly built MimeVexShellState, so its switches and
 * buttons can be clicked and their effect read back from WatermarkSettingsStore. The rendering
 * tests write solid-colour photos, run renderWatermarkPreview and count pixels that differ from
 * the base colour in chosen regions. Native graphics mode makes bitmaps hold real pixels.
 */
package com.mimevex.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.ViewGroup
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.mimevex.android.data.WatermarkSettings
import com.mimevex.android.data.WatermarkSettingsStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WatermarkTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Saved as PNG so the base colour survives exactly. A lossy format would shift pixel values
     * and break the equality checks.
     */
    private fun photo(name: String, color: Int, w: Int = 400, h: Int = 300): Uri {
        val file = File(ctx.cacheDir, name)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /**
     * Counts the pixels in the xs × ys rectangle whose colour differs from base. For example, 0
     * until 200 by 0 until 150 covers the 200×150 top-left quarter of a 400×300 photo.
     */
    private fun changed(bmp: Bitmap, xs: IntRange, ys: IntRange, base: Int) =
        xs.sumOf { x -> ys.count { y -> bmp.getPixel(x, y) != base } }

    private fun showSection(tablet: Boolean) {
        // The activity already hosts a ComposeView as the first child of the content frame, and
        // its content is replaced below.
        val view = compose.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView
        // setContent has to run on the UI thread.
        compose.runOnUiThread { view.setContent {
            val scope = rememberCoroutineScope()
            // The page state starts at Pengaturan, and the tablet flag comes from the caller. The
            // wide-layout test pairs it with a w1280dp qualifier.
            val shell = MimeVexShellState(
                ctx, scope, LicenseStore(ctx), mutableStateOf("Pengaturan"), tablet, mutableStateOf(false),
                mutableStateOf(""), mutableStateOf(false), mutableIntStateOf(0),
            )
            WatermarkSection(shell)
        } }
    }

    @Test
    fun switchOnSettingsPageIsSavedAndReadBack() {
        showSection(tablet = false)
        // Second switch: "Aktifkan saat kirim Hi-Res".
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.waitForIdle()
        val loaded = WatermarkSettingsStore.load(ctx)
        assertTrue(loaded.applyDuringHiRes)
        // The other two targets stay off, so the click sets one flag only.
        assertTrue(!loaded.applyDuringUpload && !loaded.applyDuringDriveUpload)
    }

    @Test
    @Config(qualifiers = "w1280dp-h1200dp")
    fun clearingThePngInTheWideLayoutTurnsOffEveryTarget() {
        // Starts with all three flags on and a PNG watermark, so that clearing the PNG has
        // something to turn off.
        WatermarkSettingsStore.save(ctx, WatermarkSettings(true, true, true, type = "PNG", pngUri = "file:///logo.png"))
        showSection(tablet = true)
        compose.onNodeWithText("Hapus PNG").performClick()
        compose.waitForIdle()
        val loaded = WatermarkSettingsStore.load(ctx)
        assertEquals("", loaded.pngUri)
        // With the PNG gone, every target is switched off as well.
        assertFalse(loaded.applyDuringUpload || loaded.applyDuringHiRes || loaded.applyDuringDriveUpload)
    }

    @Test
    fun textWatermarkChangesOnlyTheChosenCorner() {
        val base = Color.rgb(40, 60, 90)
        // TOP_LEFT at 40% size and full opacity. The text must touch more than 100 pixels of the
        // top-left quarter and none anywhere else.
        val settings = WatermarkSettings(position = "TOP_LEFT", sizePercent = 40, opacityPercent = 100)
        val out = renderWatermarkPreview(ctx, photo("text.png", base), settings).bitmap
        assertTrue(changed(out, 0 until 200, 0 until 150, base) > 100)
        // The right half: columns 200 to 399 over every row.
        assertEquals(0, changed(out, 200 until 400, 0 until 300, base))
        // The bottom-left quarter: columns 0 to 199, rows 150 to 299.
        assertEquals(0, changed(out, 0 until 200, 150 until 300, base))
    }

    @Test
    fun importedPngIsCopiedAndDrawn() = runBlocking {
        val logo = photo("logo.png", Color.RED, 50, 50)
        val state = mutableStateOf(WatermarkSettings(opacityPercent = 100))
        val message = mutableStateOf("")
        // Copies the picked PNG into app storage and saves it in the settings; message receives
        // the status text.
        pickWatermarkPng(ctx, logo, state, message)
        assertEquals("PNG berhasil disimpan dan siap digunakan.", message.value)
        // The source file is deleted before rendering, so the preview can only draw from the saved
        // copy.
        File(logo.path!!).delete()
        val saved = WatermarkSettingsStore.load(ctx)
        assertEquals("PNG", saved.type)
        assertTrue(saved.pngUri.contains("/watermarks/"))
        val base = Color.rgb(40, 60, 90)
        val out = renderWatermarkPreview(ctx, photo("base.png", base), saved).bitmap
        // (370, 270) lies 30 pixels in from the right and bottom edges of the 400×300 photo, where
        // the 50×50 red logo is expected. (20, 20) in the opposite corner keeps the base colour.
        assertEquals(Color.RED, out.getPixel(370, 270))
        assertEquals(base, out.getPixel(20, 20))
    }
}
