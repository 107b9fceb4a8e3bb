/*
 * Runs the Drive page end to end against a StubServer named "drive". Preferences point the Drive
 * API and the OAuth authorize URL at that server. The authorization URL is then fetched without
 * following redirects, and its Location header is published to the page as the OAuth callback. The
 * test then creates a folder, shares it, changes the role and removes access, waiting for each
 * status text. After each test the Drive session is cleared and the server closed.
 */
package com.mimevex.android

import com.mimevex.android.data.FotoYuApi
import com.mimevex.android.data.AuthStore
import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.mimevex.android.data.GoogleDriveOAuthBroker
import com.mimevex.android.data.GoogleDriveService
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GoogleDrivePageTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val stub = StubServer("drive")

    @After
    fun stop() {
        // The Drive session is held outside the activity, so clearing it keeps one test's sign-in
        // out of the next.
        GoogleDriveService.clearSession()
        stub.close()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun SemanticsNodeInteraction.scrollClick() = performScrollTo().performClick()

    @Test
    fun signInCreateFolderShareChangeRoleAndDelete() {
        // commit writes both URLs synchronously, before the page reads them.
        context.getSharedPreferences(GoogleDriveService.PREFS, Context.MODE_PRIVATE).edit()
            .putString(GoogleDriveService.KEY_API_BASE_URL, stub.baseUrl)
            .putString(GoogleDriveOAuthBroker.KEY_AUTHORIZE_URL, "${stub.baseUrl}/o/oauth2/v2/auth")
            .commit()
        AuthStore(context).save("token", null, FotoYuApi.Account(username = "fotografer"))
        compose.onNodeWithContentDescription("Upload Google Drive", useUnmergedTree = true).performClick()
        // The browser's part of the sign-in; its redirect reaches the page through the callback bus.
        val redirect = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(GoogleDriveOAuthBroker.authorizationUrl(context)).build())
            .execute().use { it.header("Location")!! }
        GoogleOAuthCallbackBus.publish(Uri.parse(redirect))
        // The account email appearing shows that the callback completed sign-in.
        waitForText("fotografer.drive@example.com")

        compose.onNodeWithText("Nama folder baru").performTextInput("Klien")
        compose.onNodeWithText("Buat Folder").scrollClick()
        waitForText("Folder 'Klien' berhasil dibuat dan dipilih.")
        waitForText("Folder terpilih: Klien")

        compose.onNodeWithText("Email Google").performScrollTo().performTextInput("tamu@example.com")
        compose.onNodeWithText("Bagikan").scrollClick()
        // A share made without picking a role is expected to grant Viewer.
        waitForText("Akses diberikan kepada tamu@example.com sebagai Viewer.")
        waitForText("tamu@example.com • Viewer")

        compose.onNodeWithText("Ubah").scrollClick()
        // "Editor" can match more than one node, so the last match is clicked.
        compose.onAllNodesWithText("Editor").onLast().performClick()
        waitForText("tamu@example.com • Editor")

        compose.onNodeWithText("Ubah").scrollClick()
        compose.onNodeWithText("Hapus akses").performClick()
        waitForText("Akses berhasil dihapus.")
        // After removal the share line must be gone, not just relabelled.
        compose.onNodeWithText("tamu@example.com • Editor").assertDoesNotExist()
    }
}
