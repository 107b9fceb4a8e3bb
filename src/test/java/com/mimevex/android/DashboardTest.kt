/*
 * Provides two helpers shared by page tests and uses them to test the dashboard.
 * composePageForTest swaps the activity's compose content for a single page with a fresh
 * MimeVexShellState. signInToFotoYuStub logs in through FotoYuApi and stores the result in
 * AuthStore. The tests cover today's photo count read from the server, the message for a rejected
 * token, and recap totals filtered by period from local upload history. Each test's StubServer is
 * closed afterwards.
 */
package com.mimevex.android

import android.content.Context
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FotoYuApi
import com.mimevex.android.data.QueueStore
import com.mimevex.android.data.UploadHistoryStore
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Shows [page] in place of the shell, with a shell state of its own. */
internal fun composePageForTest(rule: androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, MainActivity>, page: @Composable (MimeVexShellState) -> Unit) {
    // Expects the first child of the activity's content root to be a ComposeView; anything else
    // fails the cast.
    val view = rule.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView
    rule.runOnUiThread {
        // setContent replaces what MainActivity composed, so the page runs without the shell's
        // navigation around it.
        view.setContent {
            val ctx = view.context
            // Every state argument starts empty, false or 0, so no earlier shell state leaks into
            // the page.
            page(MimeVexShellState(
                ctx, rememberCoroutineScope(), LicenseStore(ctx), mutableStateOf(""), false,
                mutableStateOf(false), mutableStateOf(""), mutableStateOf(false), mutableIntStateOf(0),
            ))
        }
    }
}

/** Signs in to the FotoYu stand-in as "fotografer" and points the app at it. */
internal fun signInToFotoYuStub(ctx: Context, stub: StubServer) {
    ApiConfigStore(ctx).setBaseUrl(stub.baseUrl)
    val login = FotoYuApi.login(stub.baseUrl, "fotografer", "rahasia123", null)
    // token!! makes a login reply without a token fail the test here rather than later.
    AuthStore(ctx).save(login.token!!, login.refreshToken, login.account)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class DashboardTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Each test instance starts its own server; stop closes it after the test.
     */
    private val stub = StubServer("fotoyu")

    @After
    fun stop() = stub.close()

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun analyticsCountsTodaysPhotosOnTheServer() {
        signInToFotoYuStub(ctx, stub)
        composePageForTest(compose) { DashboardPage(it) }
        // Seed: today 3 photos (2 with 5-minute accuracy, 1 without, 1 confirmed) and a video.
        waitForText("Total foto hari ini: 3")
        compose.onNodeWithText("Foto hari ini • 3 foto", substring = true).assertExists()
    }

    @Test
    fun expiredSessionShowsItsMessage() {
        ApiConfigStore(ctx).setBaseUrl(stub.baseUrl)
        // The token is saved with no refresh token, so the dashboard must show the ended-session
        // message instead of refreshing.
        AuthStore(ctx).save("expired-token", null)
        composePageForTest(compose) { DashboardPage(it) }
        waitForText("Session FotoYu sudah berakhir")
    }

    @Test
    fun recapTotalsFollowThePeriod() {
        // One day in milliseconds, 86,400,000.
        val day = 24L * 60 * 60 * 1000
        val now = System.currentTimeMillis()
        // Builds a finished queue item whose upload session id groups it with other items into one
        // session.
        fun done(id: String, session: String, at: Long, ms: Long, status: String = "Selesai") = QueueStore.Item(
            id = id, uri = "content://x/$id", name = "$id.jpg", treeId = "t", tagId = "t", treeName = "Jakarta Marathon 2026",
            status = status, completedAt = at, updatedAt = at, uploadDuration = ms, uploadSessionId = session, uploadSessionStartedAt = at,
        )
        // Session A is today, with 4 s and 6 s done and 1 s failed. Session B is 3 days back at 5
        // s, and session C is 20 days back at 9 s. The initial view counts all three sessions.
        UploadHistoryStore(ctx, "default").recordAll(listOf(
            done("a1", "A", now - 1000, 4_000), done("a2", "A", now - 500, 6_000), done("a3", "A", now, 1_000, "Gagal"),
            done("b1", "B", now - 3 * day, 5_000), done("c1", "C", now - 20 * day, 9_000),
        ))
        composePageForTest(compose) { DashboardPage(it) }
        waitForText("Rincian sesi upload • 3 sesi")
        compose.onNodeWithText("7 Hari").performScrollTo().performClick()
        // With "7 Hari", C drops out. The expected 15,000 ms equals 4,000 + 6,000 + 5,000, so the
        // failed 1,000 ms item is not added.
        waitForText("Rincian sesi upload • 2 sesi")
        compose.onNodeWithText(formatDuration(15_000)).assertExists()
        compose.onNodeWithText("Hari Ini").performClick()
        // With "Hari Ini", only A remains. 10,000 ms is its two finished items, and a 5,000 ms
        // value must also be on screen.
        waitForText("Rincian sesi upload • 1 sesi")
        compose.onNodeWithText(formatDuration(10_000)).assertExists()
        compose.onNodeWithText(formatDuration(5_000)).assertExists()
    }
}
