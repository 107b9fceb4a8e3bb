/*
 * Exercises the upload page: picking files through the system picker, choosing a tree and starting
 * the upload. Each test signs in against a fresh stub server, empties the fotografer queue and
 * opens the Upload tab. pickTwoPhotos answers the picker with two URIs. A test then either selects
 * a tree and expects two queued items plus one enqueued work run, or skips the tree and expects a
 * refusal with an empty queue.
 */
package com.mimevex.android

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FotoYuApi
import com.mimevex.android.data.QueueStore
import com.mimevex.android.data.UploadRunControl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class UploadPageTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val server = StubServer("fotoyu")
    /**
     * A getter, so each use builds a new QueueStore for owner fotografer rather than holding one
     * instance.
     */
    private val queue get() = QueueStore(ctx, "fotografer")

    @Before
    fun setUp() {
        // Must run before anything calls WorkManager.getInstance, so the app and the test share
        // the test WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        ApiConfigStore(ctx).setBaseUrl(server.baseUrl)
        // A real login request to the stub server. The !! below ends setup at once if no token
        // comes back.
        val login = FotoYuApi.login(server.baseUrl, "fotografer", "rahasia123", null)
        AuthStore(ctx).save(login.token!!, login.refreshToken, login.account)
        queue.clear()
        // Takes the first clickable node labelled Upload, since the word may appear on more than
        // one node.
        compose.onAllNodes(hasText("Upload") and hasClickAction()).onFirst().performClick()
    }

    @After
    fun tearDown() = server.close()

    /** Taps "Tambah Foto" and answers the document picker with two photos. */
    private fun pickTwoPhotos() {
        compose.onNodeWithText("Tambah Foto").performClick()
        val activity = compose.activity
        // Robolectric records the picker intent instead of showing it; this reads back that
        // pending request.
        val request = shadowOf(activity).nextStartedActivityForResult
        val data = Intent().apply {
            // Two content URIs in one ClipData, the form a multi-select picker result takes.
            clipData = ClipData.newRawUri("", Uri.parse("content://media/external/images/media/11")).apply {
                addItem(ClipData.Item(Uri.parse("content://media/external/images/media/12")))
            }
        }
        // Delivers RESULT_OK with both URIs to the activity as the picker's answer to the recorded
        // request.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        scrollTo("file dipilih")
        // Waits up to 5 seconds for the count of picked files to read 2.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("2 file dipilih", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Scrolls the first scrollable container until a node containing text is in view, so later
     * clicks and inputs reach a laid-out node.
     */
    private fun scrollTo(text: String) =
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text, substring = true))

    @Test
    fun startQueuesEveryPickedFileForTheChosenTree() {
        pickTwoPhotos()
        scrollTo("Cari FotoTree")
        compose.onNode(hasText("Cari FotoTree")).performTextInput("bandung")
        // Search results come from the stub server, so the test waits up to 10 seconds for the
        // tree to show.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Bandung Fun Run")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Bandung Fun Run").performClick()
        scrollTo("Mulai Upload")
        compose.onNodeWithText("Mulai Upload").performClick()
        compose.waitForIdle()

        val items = queue.all()
        assertEquals(2, items.size)
        // Both items carry the tag of the chosen tree and no other.
        assertEquals(setOf("tree-bdg-fun-run"), items.map { it.tagId }.toSet())
        val work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(UploadRunControl.uniqueWorkName("fotografer")).get()
        // Exactly one run exists under the owner's unique work name, and it is still enqueued
        // rather than finished.
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        compose.onNodeWithText("Filter Antrean").assertExists()
    }

    @Test
    fun startRefusesWithoutTree() {
        pickTwoPhotos()
        scrollTo("Mulai Upload")
        compose.onNodeWithText("Mulai Upload").performClick()
        compose.onNodeWithText("Pilih FotoTree/Event terlebih dahulu.").assertExists()
        // A refused start queues nothing.
        assertEquals(0, queue.all().size)
    }
}
