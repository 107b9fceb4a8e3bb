/*
 * Signs in through a StubServer without ever supplying a licence, then checks two entry points for
 * folder watching. The first is the switch on the Upload page after a FotoTree is chosen; the
 * second is MainActivity creation with the enabled flag already stored. The evidence in both is
 * that FolderAutoDetectStore stays as it was and Robolectric records no started service.
 */
package com.mimevex.android

import android.app.Application
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FolderAutoDetectStore
import com.mimevex.android.data.FotoYuApi
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Folder watching is licence-only: with no active licence it must not start, from the switch or at start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FolderAutoDetectTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val server = StubServer("fotoyu")

    @After
    fun tearDown() = server.close()

    @Test
    fun switchRefusesWithoutLicence() {
        ApiConfigStore(ctx).setBaseUrl(server.baseUrl)
        val login = FotoYuApi.login(server.baseUrl, "fotografer", "rahasia123", null)
        AuthStore(ctx).save(login.token!!, login.refreshToken, login.account)
        // A folder is saved first, so the missing licence is the only thing left unset.
        FolderAutoDetectStore.saveFolder(ctx, Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM"), "primary/DCIM")
        compose.onAllNodes(hasText("Upload") and hasClickAction()).onFirst().performClick()
        // The first scrollable node is the page list, and it is reused for both scrolls.
        val list = compose.onAllNodes(hasScrollAction()).onFirst()
        list.performScrollToNode(hasText("Cari FotoTree"))
        compose.onNode(hasText("Cari FotoTree")).performTextInput("bali")
        // The FotoTree search result comes from the server asynchronously, so the test waits up to
        // 10 s for "Bali Triathlon".
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Bali Triathlon")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Bali Triathlon").performClick()
        list.performScrollToNode(hasText("Auto Detect Folder"))

        compose.onNodeWithText("Lisensi aktif diperlukan").assertExists()
        // The folder switch is taken as the first toggleable node and must be disabled.
        compose.onAllNodes(isToggleable()).onFirst().assertIsNotEnabled()
        assertFalse(FolderAutoDetectStore.config(ctx).enabled)
        // A null nextStartedService means nothing has started a service in this test.
        assertNull(shadowOf(ctx).nextStartedService)
    }

    @Test
    fun appStartDoesNotResumeWatchingWithoutLicence() {
        // The flag is set directly in the store, as if left on by an earlier run.
        FolderAutoDetectStore.setEnabled(ctx, true)
        // Drops any service recorded while the rule launched its activity, so only the creation
        // below is judged.
        shadowOf(ctx).clearStartedServices()
        // A second MainActivity is built, and only its create step is run.
        Robolectric.buildActivity(MainActivity::class.java).create()
        assertNull(shadowOf(ctx).nextStartedService)
    }
}
