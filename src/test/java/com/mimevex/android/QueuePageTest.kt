/*
 * Robolectric tests of the queue page's "Gagal" filter and its retry action at phone width. setUp
 * saves a signed-in account and fills that user's QueueStore with one failed, one finished and one
 * waiting item. It then opens Antrean and selects the filter. Tests check which rows show and what
 * retry writes back to the store.
 */
package com.mimevex.android

import com.mimevex.android.data.FotoYuApi
import com.mimevex.android.data.AuthStore
import android.content.Context
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.mimevex.android.data.QueueStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class QueuePageTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Uses the same username as the account saved in setUp.
     */
    private val queue = QueueStore(context, "fotografer")

    private fun item(name: String, status: String) =
        QueueStore.Item(uri = "content://media/external/images/media/$name", name = name, treeId = "t", tagId = "t", treeName = "Event", status = status)

    @Before
    fun setUp() {
        AuthStore(context).save("token", null, FotoYuApi.Account(username = "fotografer"))
        // Removes rows left by earlier tests so only the three seeded items exist.
        queue.clear()
        queue.addAll(listOf(item("gagal.jpg", "Gagal"), item("selesai.jpg", "Selesai"), item("menunggu.jpg", "Menunggu")))
        compose.onAllNodes(hasText("Antrean") and hasClickAction()).onFirst().performClick()
        compose.onNodeWithText("Gagal").performClick()
    }

    @Test
    fun gagalFilterShowsOnlyFailedRows() {
        compose.onNodeWithText("gagal.jpg").assertExists()
        compose.onNodeWithText("selesai.jpg").assertDoesNotExist()
        compose.onNodeWithText("menunggu.jpg").assertDoesNotExist()
    }

    @Test
    fun retryPutsFailedRowBackToWaiting() {
        // The parent must contain "gagal.jpg" but not be the scrollable list, so the match is the
        // row's own button and not another row or the list itself.
        compose.onNode(hasClickAction() and hasParent(hasAnyDescendant(hasText("gagal.jpg")) and !hasScrollAction()))
            .performClick()
        // single also fails the test if the store holds no "gagal.jpg" row, or more than one.
        assertEquals("Menunggu", queue.all().single { it.name == "gagal.jpg" }.status)
        // Once back to "Menunggu", the row no longer passes the "Gagal" filter.
        compose.onNodeWithText("gagal.jpg").assertDoesNotExist()
    }
}
