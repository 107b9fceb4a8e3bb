/*
 * Robolectric Compose tests for MainActivity's licence and subscription pages at a wide window. A
 * rule chain saves an API address and a signed-in account before the activity starts. Each test
 * then starts a "licence" StubServer and points the licence prefs at it. Tests drive the UI by
 * visible text and wait for server replies. They check the result in LicenseStore, in the
 * trial-quota prefs, or in the intent the page starts.
 */
package com.mimevex.android

import android.content.Context
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FotoYuApi
import com.mimevex.android.data.CloudLicenseService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1000dp")
class LicenseTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Not a rule by itself: it runs only through the chain below, so the seeding ExternalResource
     * always runs before the activity launches.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    /** Signed in before the activity starts, so the shell shows its pages, not the login page. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // Sends any account API call made during startup to this loopback address instead of a
            // saved host.
            ApiConfigStore(ctx).setBaseUrl("http://127.0.0.1:9")
            AuthStore(ctx).save("token", null, FotoYuApi.Account(username = "fotografer"))
        }
    }).around(compose)
    /**
     * Set in pointAtStub and closed in stop for every test.
     */
    private lateinit var server: StubServer

    @Before
    fun pointAtStub() {
        // Blocks until the server process prints its port, so baseUrl is ready before the prefs
        // are written.
        server = StubServer("licence")
        // Rules wrap @Before, so this runs after the activity has started; only licence requests
        // made later use the stub. commit writes synchronously, so the value is stored before the
        // first click.
        ctx.getSharedPreferences("mimevex_license_api", Context.MODE_PRIVATE).edit()
            .putString("base_url", server.baseUrl).commit()
    }

    /**
     * Destroys the server process and waits for it to exit, so no process outlives its test.
     */
    @After
    fun stop() = server.close()


    private fun open(page: String) {
        // The label can appear more than once (navigation entry and page title), so the first node
        // in tree order is clicked.
        compose.onAllNodesWithText(page)[0].performClick()
        compose.waitForIdle()
    }

    /**
     * The reply arrives asynchronously; this polls for up to 10 s for any node containing the text
     * and fails the test on timeout.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun activationIsRefusedByTheServerAndStaysInactive() {
        open("Lisensi MimeVex")
        compose.onNodeWithText("Kode Lisensi").performScrollTo().performTextInput("ABCD-1234-EFGH")
        compose.onNodeWithText("Aktifkan Lisensi").performScrollTo().performClick()
        // The refusal message is matched as a substring because the page wraps it in longer text.
        waitForText("ditolak oleh server lisensi")
        compose.onNodeWithText("Lisensi Belum Aktif").assertExists()
        assertFalse(LicenseStore(ctx).isActive())
    }

    @Test
    fun statusCardShowsTrialPhotosLeft() {
        // The expected label implies a 1000-photo trial: 1000 − 250 = 750, the same limit
        // MainActivityLaunchTest uses up with 1000.
        ctx.getSharedPreferences("mimevex_trial_quota", Context.MODE_PRIVATE).edit()
            .putInt("successful_uploads", 250).commit()
        open("Lisensi MimeVex")
        compose.onNodeWithText("Kuota uji coba tersedia: 750 foto").assertExists()
    }

    @Test
    fun whatsAppMessageCarriesPlanAmountAndDeviceId() {
        open("Berlangganan")
        compose.onNodeWithText("1 Tahun").performScrollTo().performClick()
        // Choosing a plan opens a dialog that must be closed before the WhatsApp button can be
        // reached.
        compose.onNodeWithText("Tutup").performClick()
        compose.onNodeWithText("Kirim Bukti Pembayaran via WhatsApp").performScrollTo().performClick()
        // Robolectric records started activities instead of launching them; this takes the intent
        // the button fired.
        val intent = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        val text = intent.data!!.getQueryParameter("text")!!
        // Passing the text as the message prints the whole WhatsApp text if any of plan name,
        // formatted price or device id is missing.
        assertTrue(text, "1 Tahun" in text && "Rp 1.200.000" in text && CloudLicenseService.androidDeviceId(ctx) in text)
    }

    /** The delete button shows only while the card is told a licence is active; the store never is. */
    @Test
    fun removingAsksForConfirmationThenDeactivates() {
        val shown = mutableStateOf(true)
        // Replaces the activity's content with LicensePage alone, so the test controls the flag
        // the card reads.
        compose.runOnUiThread { compose.activity.setContent {
            val shell = MimeVexShellState(
                ctx, rememberCoroutineScope(), LicenseStore(ctx), mutableStateOf("Lisensi MimeVex"), false,
                shown, mutableStateOf(""), mutableStateOf(false), mutableIntStateOf(0),
            )
            LicensePage(shell)
        } }
        compose.onNodeWithText("Hapus Lisensi").performScrollTo().performClick()
        compose.onNodeWithText("Hapus lisensi?").assertExists()
        // Exact matching picks the dialog's "Hapus" and not the "Hapus Lisensi" button still
        // behind it.
        compose.onNodeWithText("Hapus").performClick()
        // Deactivation finishes asynchronously and ends by setting the flag to false.
        compose.waitUntil(10_000) { !shown.value }
        compose.onNodeWithText("Lisensi berhasil dinonaktifkan di Cloudflare.").performScrollTo().assertExists()
        assertFalse(LicenseStore(ctx).isActive())
    }
}
