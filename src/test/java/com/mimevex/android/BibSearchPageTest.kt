/*
 * Checks the BIB search page against a locally filled index. A saved session for "fotografer" and
 * two completed BibIndexStore entries take the place of OCR results. The search field is expected
 * to filter by number, and the correction field is tried with a rejected entry and then an
 * accepted one. The test WorkManager is initialized before each test.
 */
package com.mimevex.android

import com.mimevex.android.data.FotoYuApi
import com.mimevex.android.data.AuthStore
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.mimevex.android.data.BibCandidate
import com.mimevex.android.data.BibIndexStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h3000dp")
class BibSearchPageTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() = WorkManagerTestInitHelper.initializeTestWorkManager(context)

    @Test
    fun searchFindsTheBibAndAManualCorrectionIsKept() {
        // BibIndexStore is opened for "fotografer", so the saved account uses the same username
        // for the page to read that store.
        AuthStore(context).save("token", null, FotoYuApi.Account(username = "fotografer"))
        val store = BibIndexStore(context, "fotografer")
        // r0 is finish-1.jpg with 4721 and r1 is finish-2.jpg with 880. Each entry is queued as
        // pending, then completed with a single candidate.
        listOf("finish-1.jpg" to "4721", "finish-2.jpg" to "880").forEachIndexed { i, (name, bib) ->
            store.upsertPending("r$i", "file:///$name", name, "Jakarta Run", System.currentTimeMillis(), sourceProvider = "google_drive")
            store.complete("r$i", listOf(BibCandidate(bib, bib, 0.95f, 1)))
        }
        compose.onNodeWithText("Cari Foto • BIB & Wajah").performClick()
        compose.onNodeWithText("Cari nomor BIB").performTextInput("4721")
        compose.onNodeWithText("finish-1.jpg").assertExists()
        // Searching 4721 must hide the entry whose only BIB is 880.
        compose.onNodeWithText("finish-2.jpg").assertDoesNotExist()

        // A rejected entry is not saved and stays in the field; a valid one replaces the OCR result.
        compose.onNodeWithText("Koreksi BIB").performTextInput("?")
        compose.onNodeWithText("Simpan").performClick()
        // After "?" is refused, r0 still holds its OCR number.
        assertEquals("4721", store.get("r0")!!.candidates.single().bibNumber)
        compose.onNodeWithText("?").assertExists()
        compose.onNodeWithText("?").performTextReplacement("A-512")
        compose.onNodeWithText("Simpan").performClick()
        // "A-512" is stored as "A512", labelled "Koreksi manual" with confidence 1f. The hyphen is
        // dropped and the OCR candidate is replaced, not kept beside it.
        assertEquals(BibCandidate("A512", "Koreksi manual", 1f, 1), store.get("r0")!!.candidates.single())
        compose.onNodeWithText("Koreksi BIB berhasil", substring = true).assertExists()
    }
}
