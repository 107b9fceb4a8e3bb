/*
 * Checks that the ranking page lists a tree's photographers in order of downloads. The test signs
 * in against a stub server, seeds the queue so the tree is offered without a search, and composes
 * RankingPage on its own. It then opens the tree and compares the vertical positions of three
 * names.
 */
package com.mimevex.android

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.mimevex.android.data.QueueStore
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class RankingTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Started when the test instance is created, before the rule launches MainActivity; stop
     * closes it after each test.
     */
    private val stub = StubServer("fotoyu")

    @After
    fun stop() = stub.close()

    @Test
    fun treeRankingOrdersPhotographersByDownloads() {
        signInToFotoYuStub(ctx, stub)
        // A queued upload to the tree makes it one of the trees offered without a search.
        QueueStore(ctx, "fotografer").addAll(listOf(QueueStore.Item(
            ownerKey = "fotografer", uri = "content://x/1", name = "1.jpg",
            treeId = "tree-jkt-marathon-2026", tagId = "tree-jkt-marathon-2026", treeName = "Jakarta Marathon 2026",
        )))
        composePageForTest(compose) { RankingPage(it) }
        compose.onNodeWithText("Jakarta Marathon 2026").performClick()
        // Waits up to 20 seconds, since the ranking only appears once the server's answer has
        // arrived.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Rina Lensa")).fetchSemanticsNodes().isNotEmpty() }
        // Photos of the tree (the video is left out): Rina 9+6, Bima 2+7, Fotografer Contoh 4+1.
        val tops = listOf("Rina Lensa", "Bima Shutter", "Fotografer Contoh").map {
            compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top
        }
        // A smaller top is higher on screen, so strictly rising tops put Rina (9+6=15) above Bima
        // (2+7=9) above Fotografer Contoh (4+1=5).
        assertTrue(tops.toString(), tops[0] < tops[1] && tops[1] < tops[2])
        compose.onNodeWithText("15").assertExists()
        // 29 is the sum over all three photographers: 15 + 9 + 5.
        compose.onNodeWithText("29 download").assertExists()
    }
}
