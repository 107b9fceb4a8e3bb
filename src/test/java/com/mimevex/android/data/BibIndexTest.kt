/*
 * Checks the BIB index worker. A finished upload from Google Drive is read for its printed number
 * and stored for search, while photos from other providers are skipped. Text recognition and
 * MediaStore bitmap loading run through shadows, and WorkManager uses a synchronous executor, so
 * enqueueing starts the work while the test polls for its end.
 */
package com.mimevex.android.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.mimevex.android.stubs.ShadowMediaStoreBitmap
import com.mimevex.android.stubs.ShadowTextRecognition
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowTextRecognition::class, ShadowMediaStoreBitmap::class], instrumentedPackages = ["com.google.mlkit.vision.text"])
class BibIndexTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    private fun uploadedPhoto(text: String): QueueStore.Item {
        // A 900×400 white image with the number drawn in black, bold, 200-pixel type on a baseline
        // at y 270.
        val bitmap = Bitmap.createBitmap(900, 400, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawText(text, 150f, 270f, Paint().apply { color = Color.BLACK; textSize = 200f; typeface = Typeface.DEFAULT_BOLD })
        }
        val file = File(context.cacheDir, "finish-$text.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // Status Selesai marks the item as already uploaded. Its id is prefixed gdrive: and it has
        // no tree ids.
        return QueueStore.Item(
            id = "gdrive:$text", ownerKey = "fotografer", uri = Uri.fromFile(file).toString(), name = file.name,
            treeId = "", tagId = "", treeName = "Jakarta Run", status = "Selesai"
        )
    }

    /**
     * Polls up to 600 times with 100 ms sleeps, about 60 seconds. Each round idles the main looper
     * so posted callbacks run. It returns once every work tagged for the index has finished.
     */
    private fun awaitIndexWork(): List<WorkInfo> {
        repeat(600) {
            shadowOf(context.mainLooper).idle()
            val infos = WorkManager.getInstance(context).getWorkInfosByTag("mimevex-bib-index").get()
            // all is also true for an empty list, so this returns at once when nothing was
            // enqueued.
            if (infos.all { it.state.isFinished }) return infos
            Thread.sleep(100)
        }
        error("BIB index work did not finish")
    }

    @Test
    fun drivePhotoIsIndexedWithItsPrintedBibAndFoundBySearch() {
        BibIndexWorker.enqueue(
            context, uploadedPhoto("4721"), provider = "google_drive", providerFileId = "1AbCdEf",
            remotePreviewUrl = "https://drive.google.com/thumbnail?id=1AbCdEf",
            remoteOriginalUrl = "https://drive.google.com/uc?export=download&id=1AbCdEf"
        )
        // Exactly one index run exists, and it succeeded.
        assertEquals(WorkInfo.State.SUCCEEDED, awaitIndexWork().single().state)
        // A search for the drawn number finds exactly one record.
        val record = BibIndexStore(context, "fotografer").search("4721").single()
        assertEquals("4721", record.candidates.first().bibNumber)
        assertEquals("BIB yakin", record.status)
        // No runner event is chosen yet, so the Drive photo waits for one.
        assertEquals("Pilih Event", record.runnerSyncStatus)
    }

    @Test
    fun photosNotFromDriveAreNotIndexed() {
        BibIndexWorker.enqueue(context, uploadedPhoto("880"), provider = "fotoyu")
        assertTrue(WorkManager.getInstance(context).getWorkInfosByTag("mimevex-bib-index").get().isEmpty())
        // For this provider neither a work request nor an index record is created.
        assertTrue(BibIndexStore(context, "fotografer").all().isEmpty())
    }
}
