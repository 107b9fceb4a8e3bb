package com.mimevex.android

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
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
    private val auth = AuthStore(ctx)
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer("fotoyu")
        ApiConfigStore(ctx).setBaseUrl(server.baseUrl)
    }

    @After
    fun tearDown() = server.close()

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(10_000, check)

    private fun typeLogin(identifier: String, password: String) {
        field("Email, username, atau WhatsApp").performTextClearance()
        field("Email, username, atau WhatsApp").performTextInput(identifier)
        field("Password").performTextClearance()
        field("Password").performTextInput(password)
        compose.onNodeWithText("Login").performClick()
    }

    @Test
    fun wrongThenRightPasswordThenLogoutAndReactivate() {
        typeLogin("fotografer", "salah")
        waitFor("HTTP 401")
        assertNull(auth.token())

        typeLogin("fotografer", "rahasia123")
        waitUntil { auth.token() != null }
        waitFor("Fotografer Contoh")
        assertEquals("IDR", auth.account()?.currencyID)

        compose.onNodeWithText("Logout").performClick()
        waitFor("Aktifkan lagi")
        assertNull(auth.token())

        compose.onNodeWithText("Aktifkan lagi").performClick()
        waitFor("Fotografer Contoh")
        assertEquals("fotografer", auth.account()?.username)
        assertTrue(auth.token()!!.isNotBlank())
    }

    @Test
    fun authenticatorCodeStepAndSavedAccountReauthentication() {
        typeLogin("duafaktor", "rahasia456")
        waitFor("Kode Authenticator")
        assertNull(auth.token())
        field("Kode 6 digit").performTextInput("246810")
        inDialog("Verifikasi").performClick()
        waitUntil { auth.token() != null }
        assertTrue(auth.savedAccounts().first().requiresAuthenticator)

        compose.onNodeWithText("Logout").performClick()
        waitFor("Aktifkan lagi")
        compose.onNodeWithText("Aktifkan lagi").performClick()
        compose.onNode(hasSetTextAction() and hasText("Password") and hasAnyAncestor(isDialog())).performTextInput("rahasia456")
        inDialog("Login").performClick()
        waitFor("Masukkan 6 digit")
        field("Kode 6 digit").performTextInput("111111")
        inDialog("Verifikasi").performClick()
        waitFor("Kode tidak diterima")
        assertNull(auth.token())
        field("Kode 6 digit").performTextInput("246810")
        inDialog("Verifikasi").performClick()
        waitUntil { auth.token() != null }
        assertEquals("duafaktor", auth.account()?.username)
    }
}
