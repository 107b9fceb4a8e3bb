/*
 * Robolectric tests of MainActivity at phone width: the bottom bar's tabs and the upload gate.
 * Tabs are found by text and the Tab role, taking the first match so the closed drawer's entries
 * are skipped.
 */
package com.mimevex.android

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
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

    // The bottom bar's entries come before the (closed) drawer's in the tree.
    private fun tab(name: String) =
        compose.onAllNodes(hasText(name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).onFirst()

    @Test
    fun bottomBarSwitchesPages() {
        // Every page has a tab in the bottom bar.
        listOf("Dashboard", "Upload", "Upload Google Drive", "Antrean", "Pengaturan").forEach {
            tab(it).assertIsDisplayed()
        }
        tab("Antrean").performClick()
        tab("Antrean").assertIsSelected()
    }

    @Test
    fun gateRefusesUploadWhenTrialIsUsedUp() {
        // Records 1000 successful uploads, which uses up the trial before Upload is tapped.
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("mimevex_trial_quota", Context.MODE_PRIVATE)
            .edit().putInt("successful_uploads", 1000).commit()
        tab("Upload").performClick()
        compose.onNodeWithText("Lisensi diperlukan").assertIsDisplayed()
        // Only the gate dialog's button matches, not a navigation entry with the same text.
        compose.onNode(hasText("Berlangganan") and hasAnyAncestor(isDialog())).performClick()
        // Choosing to subscribe closes the gate dialog.
        compose.onNodeWithText("Lisensi diperlukan").assertDoesNotExist()
    }
}
