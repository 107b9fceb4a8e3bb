/*
 * Drives the settings page of the running activity, covering update checks against a stub manifest
 * server and the safe cache clear. A rule chain stores a base URL and a signed-in account first.
 * Each update test then points the saved manifest URL at a fresh stub server, clicks the check
 * button and waits for the resulting message. The cache test plants files of set ages and checks
 * which ones survive the clear.
 */
package com.mimevex.android

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FotoYuApi
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2000dp")
class SettingsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    val compose = createAndroidComposeRule<MainActivity>()

    /** Signed in before the activity starts, so the shell shows its pages, not the login page. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            ApiConfigStore(ctx).setBaseUrl("http://127.0.0.1:9")
            AuthStore(ctx).save("token", null, FotoYuApi.Account(username = "fotografer"))
        }
    }).around(compose)


    /**
     * Matches on a substring and polls for up to 10 seconds, since each message appears only after
     * background work finishes.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Opens Pengaturan with the manifest setting pointing at [path] of an update stand-in, then checks. */
    private fun checkUpdate(path: String, vararg stubArgs: String) = StubServer("update", *stubArgs).also { server ->
        ctx.getSharedPreferences("mimevex_update", Context.MODE_PRIVATE).edit()
            .putString("manifest_url", server.baseUrl + path).commit()
        // The pair of preference writes above uses commit(), so the URL is stored before the page
        // opens. The first match is used because more than one node may show this label, and a
        // single-node lookup would then fail.
        compose.onAllNodesWithText("Pengaturan")[0].performClick()
        // The server is returned without waiting, and callers wrap it in use so it is closed even
        // when a wait times out.
        compose.onNodeWithText("Cek Pembaruan").performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun newerManifestOpensTheUpdateDialog() {
        checkUpdate("/manifest.json").use {
            waitForText("Update MimeVex Android V2.9.121 tersedia")
            compose.onNodeWithText("Unduh & Pasang").assertExists()
        }
    }

    @Test
    fun equalManifestSaysUpToDate() {
        // The served manifest's latest_version equals this build's VERSION_NAME and is passed to
        // the stub through --data. The app must therefore treat an equal version as current.
        val data = File.createTempFile("manifest", ".json").apply {
            writeText("""{"manifest": {"latest_version": "${BuildConfig.VERSION_NAME}"}}""")
            deleteOnExit()
        }
        checkUpdate("/manifest.json", "--data", data.path).use {
            waitForText("MimeVex sudah menggunakan versi terbaru (${BuildConfig.VERSION_NAME}).")
            compose.onNodeWithText("Unduh & Pasang").assertDoesNotExist()
        }
    }

    @Test
    fun unreadableManifestFallsBackToTheBuiltInOne() {
        checkUpdate("/missing.json").use {
            // The built-in manifest (2.9.10) is older than this app, so no update is offered.
            waitForText("Belum dapat memastikan versi terbaru karena manifest online gagal dibaca. Server manifest sementara tidak tersedia (HTTP 404).")
            compose.onNodeWithText("Unduh & Pasang").assertDoesNotExist()
        }
    }

    @Test
    fun clearingTheCacheRemovesOnlyTheSafeFiles() {
        // One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
        val hour = 60L * 60 * 1000
        // Creates the parent directories, writes 100 bytes, then sets the modification time age
        // milliseconds into the past.
        fun file(dir: File, name: String, age: Long = 0L) = File(dir, name).apply {
            parentFile!!.mkdirs(); writeText("x".repeat(100)); setLastModified(System.currentTimeMillis() - age)
        }
        val thumbnail = file(File(ctx.cacheDir, "watermark-preview-thumbnails"), "thumb.bin")
        val staleImport = file(File(ctx.filesDir, "watermarks"), "import.tmp", 2 * hour)
        val kept = listOf(
            file(File(ctx.filesDir, "watermarks"), "fresh.tmp"),
            file(File(ctx.filesDir, "watermarks"), "logo.png", 2 * hour),
            // Fresh: the start-up sweep of upload temp files older than an hour runs in the
            // background and may come after this line.
            file(File(ctx.cacheDir, "mimevex-upload-temp"), "video-1.mp4"),
        )
        compose.onAllNodesWithText("Pengaturan")[0].performClick()
        // A semantics click: the account card above may change height while its avatar loads.
        compose.onNodeWithText("Hapus Cache Aman").performSemanticsAction(SemanticsActions.OnClick)
        waitForText("Hapus cache aman?")
        compose.onNodeWithText("Hapus").performClick()
        waitForText("Cache dibersihkan")
        // The order follows the list. The thumbnail and the two-hour-old import.tmp are removed,
        // while fresh.tmp, the old but non-.tmp logo.png and the upload temp video stay.
        assertEquals(listOf(false, false, true, true, true), (listOf(thumbnail, staleImport) + kept).map { it.exists() })
        // After the clear, the page reports a size of 0 B for what is safe to clean.
        compose.onNodeWithText("aman dibersihkan: 0 B.", substring = true).assertExists()
    }
}
