package com.mimevex.android

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FotoYuApi
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1200dp")
class HiResPageTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun pageShowsCardsAndKeepsCheckBehindLicence() {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        AuthStore(ctx).save("token", null, FotoYuApi.Account(username = "fotografer"))
        compose.onAllNodesWithText("Permintaan Hi-Res")[0].performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Hi-Res Otomatis").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Folder Original Hi-Res").assertExists()
        compose.onNodeWithText("Cek").assertIsNotEnabled()
        compose.onNodeWithText("Riwayat Hi-Res").assertExists()
    }
}
