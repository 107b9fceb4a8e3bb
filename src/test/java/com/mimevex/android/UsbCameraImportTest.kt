/*
 * Checks auto-import from a USB camera over PTP. ShadowPtpCameraConnection replaces the device
 * link, and PtpCameraStandIn holds the camera's objects. The test signs in, attaches the camera,
 * broadcasts the attach intent and captures what the app writes to MediaStore. It then connects
 * from the Upload page, adds a new shot and turns on auto upload. Finally it compares the written
 * bytes and the inserted file name.
 */
package com.mimevex.android

import com.mimevex.android.data.FotoYuApi
import com.mimevex.android.data.AuthStore
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.mimevex.android.stubs.PtpCameraStandIn
import com.mimevex.android.stubs.ShadowPtpCameraConnection
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowPtpCameraConnection::class])
class UsbCameraImportTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun autoImportBringsNewShotsIntoMediaStoreAndTheFileList() {
        AuthStore(ctx).save("token", null, FotoYuApi.Account(username = "fotografer"))
        PtpCameraStandIn.attach(ctx)
        ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        val written = ByteArrayOutputStream()
        // The first image insert is expected at id 1. Robolectric hands the app this stream for
        // that URI, so the JPEG bytes written there can be compared afterwards.
        shadowOf(ctx.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), written)

        compose.onAllNodes(hasText("Upload") and hasClickAction()).onFirst().performClick()
        compose.onNodeWithText("USB kamera").performClick()
        compose.onNodeWithText("Hubungkan").performClick()
        // The shot already on the card when the session opened stays there; a new one is imported.
        PtpCameraStandIn.objects[2] = PtpCameraStandIn.jpeg()
        // The switch is found as the toggleable node beside the Auto Upload Kamera label.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Auto Upload Kamera"))).performClick()
        // The camera line's "1 foto dari kamera USB masuk ke MimeVex" lasts only until the next
        // 3-second poll, so the test waits for what stays: the photo in the file list.
        val page = compose.onAllNodes(hasScrollAction()).onFirst()
        // performScrollToNode throws until the text exists, so runCatching turns each attempt into
        // a poll lasting up to 10 seconds.
        compose.waitUntil(10_000) { runCatching { page.performScrollToNode(hasText("1 file dipilih", substring = true)) }.isSuccess }
        page.performScrollToNode(hasText("1 foto kamera ditambahkan ke daftar.", substring = true))

        assertArrayEquals(PtpCameraStandIn.jpeg(), written.toByteArray())
        // single() also proves only one image was inserted, so the shot present at connect time
        // was not imported.
        val name = shadowOf(ctx.contentResolver).insertStatements.single().contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME)
        // The name is expected to carry the fixed prefix and end with _2.jpg, matching the key the
        // new shot was stored under.
        assertTrue(name, name.startsWith("MimeVex_USB_") && name.endsWith("_2.jpg"))
    }
}
