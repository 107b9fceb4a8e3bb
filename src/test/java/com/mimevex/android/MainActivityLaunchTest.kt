package com.mimevex.android

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityLaunchTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun bottomBarSwitchesPages() {
        listOf("Dashboard", "Upload", "Upload Google Drive", "Antrean", "Pengaturan").forEach {
            compose.onNodeWithContentDescription(it).assertIsDisplayed()
        }
        compose.onNodeWithContentDescription("Antrean").performClick()
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("Antrean").fetchSemanticsNodes().size >= 2)
    }

    @Test
    fun gateRefusesUploadWhenTrialIsUsedUp() {
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("mimevex_trial_quota", Context.MODE_PRIVATE)
            .edit().putInt("successful_uploads", 1000).commit()
        compose.onNodeWithContentDescription("Upload").performClick()
        compose.onNodeWithText("Lisensi diperlukan").assertIsDisplayed()
        compose.onNodeWithText("Berlangganan").performClick()
        compose.onNodeWithText("Lisensi diperlukan").assertDoesNotExist()
    }
}
