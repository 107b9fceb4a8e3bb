/*
 * Robolectric tests of the sign-in flow against a "fotoyu" StubServer, at a wide window and at
 * phone width. setUp starts the server and points ApiConfigStore at it. Helpers find fields by
 * their label and a set-text action, separate dialog nodes from nodes behind them, and click
 * buttons only once they are enabled. Tests type credentials, then wait up to 20 s for error or
 * success text. They check AuthStore's token, account and saved accounts, and the avatar file.
 */
package com.mimevex.android

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.mimevex.android.data.AccountAvatarStore
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1200dp")
class LoginTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Reads the same stored session the app writes, so assertions see what sign-in saved.
     */
    private val auth = AuthStore(ctx)
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer("fotoyu")
        ApiConfigStore(ctx).setBaseUrl(server.baseUrl)
    }

    @After
    fun tearDown() = server.close()

    /**
     * hasSetTextAction excludes plain text with the same words, leaving only the input field
     * labelled with them.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * Keeps a dialog's button apart from a node with the same text on the page behind it.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(20_000, check)

    // Sign-in replies may resume off the main thread in tests, so wait until the button is free.
    private fun clickWhenEnabled(matcher: SemanticsMatcher) {
        // Waits for an enabled match, then clicks the same node, matched without the enabled
        // check.
        waitUntil { compose.onAllNodes(matcher and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(matcher).performClick()
    }
    private fun dialogCode(code: String) {
        val codeField = hasSetTextAction() and hasAnyAncestor(isDialog())
        val empty = SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString(""))
        // Waiting for an empty field makes sure the dialog is new or a rejected code has been
        // cleared; otherwise the new digits would be added to the old ones.
        waitUntil { compose.onAllNodes(codeField and empty).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(codeField).performTextInput(code)
        clickWhenEnabled(hasText("Verifikasi") and hasAnyAncestor(isDialog()))
    }

    private fun typeLogin(identifier: String, password: String) {
        // Each field is cleared before typing because the test signs in twice and the fields keep
        // the previous input.
        field("Email, username, atau WhatsApp").performTextClearance()
        field("Email, username, atau WhatsApp").performTextInput(identifier)
        field("Password").performTextClearance()
        field("Password").performTextInput(password)
        // Excludes the dialog's own "Login" button, which the reauthentication step clicks through
        // inDialog.
        clickWhenEnabled(hasText("Login") and hasAnyAncestor(isDialog()).not())
    }

    @Test
    fun wrongThenRightPasswordThenLogoutAndReactivate() {
        typeLogin("fotografer", "salah")
        // The stub rejects the wrong password with 401; the page shows that status and no token is
        // saved.
        waitFor("HTTP 401")
        assertNull(auth.token())

        typeLogin("fotografer", "rahasia123")
        // The token is saved asynchronously after the reply, so the test polls instead of
        // asserting at once.
        waitUntil { auth.token() != null }
        waitFor("Fotografer Contoh")
        assertEquals("IDR", auth.account()?.currencyID)
        // The sidebar's avatar is downloaded from the account's photo and kept as a snapshot.
        waitUntil { AccountAvatarStore.fileFor(ctx, auth.account())?.isFile == true }

        // Logout clears the token but keeps the account, so the page offers "Aktifkan lagi".
        compose.onNodeWithText("Logout").performClick()
        waitFor("Aktifkan lagi")
        assertNull(auth.token())

        // Reactivating a saved account without an authenticator needs no password and restores
        // token and username.
        compose.onNodeWithText("Aktifkan lagi").performClick()
        waitFor("Fotografer Contoh")
        assertEquals("fotografer", auth.account()?.username)
        assertTrue(auth.token()!!.isNotBlank())
    }

    // At phone width the shell is the drawer and bottom bar; the code dialogs must settle there too.
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun authenticatorCodeStepAndSavedAccountReauthentication() {
        // This account needs an authenticator code, so the password alone saves no token.
        typeLogin("duafaktor", "rahasia456")
        waitFor("Kode Authenticator")
        assertNull(auth.token())
        // A wrong code is refused with an error in the dialog and still leaves the token unset.
        dialogCode("111111")
        waitFor("Kode authenticator salah")
        assertNull(auth.token())
        dialogCode("246810")
        waitFor("Mulai Upload")
        // The drawer's account card is the last thing a sign-in sets.
        waitFor("Akun Dua Faktor")
        assertTrue(auth.savedAccounts().first().requiresAuthenticator)

        // At phone width Logout sits in the drawer, which must be opened through the "Menu" button
        // first.
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Logout").performClick()
        waitFor("Aktifkan lagi")
        // A tap on the strip beside the open drawer closes it.
        compose.onNodeWithContentDescription("Close navigation menu").performTouchInput { click(centerRight - Offset(10f, 0f)) }
        // A saved account with an authenticator asks for its password in a dialog and then a code
        // again.
        compose.onNodeWithText("Aktifkan lagi").performClick()
        compose.onNode(hasSetTextAction() and hasText("Password") and hasAnyAncestor(isDialog())).performTextInput("rahasia456")
        inDialog("Login").performClick()
        waitFor("Masukkan 6 digit")
        dialogCode("246810")
        waitUntil { auth.token() != null }
        assertEquals("duafaktor", auth.account()?.username)
    }
}
