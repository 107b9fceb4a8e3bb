/*
 * Runs the upload worker against a stub server started per test instance. setUp logs in with a raw
 * HTTP post, stores the token and a recent inactive licence check in preferences, and resets the
 * queue and history. Most tests call doWork directly through runWorker, and one goes through
 * WorkManager. Results are read from queue statuses, upload history and the trial quota. Further
 * tests cover EXIF rotation in prepareMedia and URI repair after a volume grant.
 */
package com.mimevex.android.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.DocumentsContract
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.mimevex.android.StubServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A new server per test instance. tearDown closes it, and the unreachable-server test closes
     * it early.
     */
    private val stub = StubServer("fotoyu")
    /**
     * A getter that opens QueueStore without an owner. The tests expect it to be the queue the
     * worker reads for owner key default.
     */
    private val queue get() = QueueStore(ctx)

    @Before
    fun setUp() {
        // The queue lives on in memory between tests; clearing it files the last test's items in history.
        queue.clear()
        // History is cleared after queue.clear() because clearing the queue adds its items to
        // history.
        ctx.getSharedPreferences("mimevex_upload_history", Context.MODE_PRIVATE).edit().clear().commit()
        ApiConfigStore(ctx).setBaseUrl(stub.baseUrl)
        // The token is taken from result.access_token in the reply and stored alone, with no
        // refresh token.
        val login = post("/oauth/v4/login", """{"identifier":"fotografer","password":"rahasia123"}""")
        val token = JSONObject(login).getJSONObject("result").getString("access_token")
        ctx.getSharedPreferences("mimevex_auth", Context.MODE_PRIVATE).edit().putString("access_token", token).commit()
        // The licence was checked a moment ago and is not active: no licence server is asked.
        ctx.getSharedPreferences("mimevex_license", Context.MODE_PRIVATE).edit()
            .putLong("cloud_checked_at", System.currentTimeMillis()).putBoolean("cloud_active", false).commit()
    }

    @After
    fun tearDown() = stub.close()

    @Test
    fun twoPhotosUploadEndToEndAndCountAgainstTheTrial() {
        // Only this test builds a WorkManager, with a synchronous executor, because it goes
        // through enqueueUploadWork.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        queue.addAll(listOf(item(photo(40, Color.RED)), item(photo(60, Color.BLUE))))
        enqueueUploadWork(ctx, "default")
        val work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(UploadRunControl.uniqueWorkName("default")).get().single()
        // The unique run starts only once its constraints are marked met.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(work.id)
        // Waits up to 30 seconds in 100 ms steps. Past the deadline, the assertions below report
        // whatever state was reached.
        val deadline = System.currentTimeMillis() + 30_000
        while (!WorkManager.getInstance(ctx).getWorkInfoById(work.id).get()!!.state.isFinished && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
        }
        assertEquals(listOf("Selesai", "Selesai"), queue.all().map { it.status })
        assertEquals(2, UploadHistoryStore(ctx).all().count { it.status == "Selesai" })
        // Each completed upload counts once against the trial: two photos use 2.
        assertEquals(2, TrialQuotaStore(ctx).used())
    }

    @Test
    fun theSamePhotoAgainIsADuplicateAndNotCounted() {
        // The same file is queued twice, and the second run must mark it Duplikat.
        val file = photo(50, Color.GREEN)
        queue.addAll(listOf(item(file)))
        runWorker()
        queue.addAll(listOf(item(file)))
        runWorker()
        assertEquals(listOf("Selesai", "Duplikat"), queue.all().map { it.status })
        // Only the first upload counts, so the quota used is 1, not 2.
        assertEquals(1, TrialQuotaStore(ctx).used())
    }

    @Test
    fun anUnreachableServerIsRetriedTwiceThenFails() {
        // With the stub closed first, every request to its port fails.
        stub.close()
        queue.addAll(listOf(item(photo(30, Color.BLACK))))
        runWorker()
        val failed = queue.all().single()
        assertEquals("Gagal", failed.status)
        // Two automatic retries are spent before the item is marked Gagal, and a failed upload
        // uses no quota.
        assertEquals(2, failed.retryCount)
        assertTrue(failed.error.contains("Percobaan otomatis sudah habis"))
        assertEquals(0, TrialQuotaStore(ctx).used())
    }

    @Test
    fun pausedWorkUploadsNothing() {
        // With the owner's run paused, the item stays Menunggu and nothing reaches history.
        UploadRunControl.setPaused(ctx, "default", true)
        queue.addAll(listOf(item(photo(30, Color.WHITE))))
        runWorker()
        assertEquals("Menunggu", queue.all().single().status)
        assertTrue(UploadHistoryStore(ctx).all().isEmpty())
    }

    @Test
    fun exifOrientationIsAppliedWhilePreparing() {
        val file = photo(80, Color.RED)
        // Marks the 80×60 JPEG as rotated by 90 degrees.
        ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        val prepared = FotoYuUploadService.prepareMedia(ctx.contentResolver, Uri.fromFile(file), 1440, 82, ctx)
        // Rotation swaps the sides: an 80 wide by 60 high image comes back 60 wide by 80 high.
        assertEquals(listOf(60, 80), listOf(prepared.width, prepared.height))
    }

    @Test
    fun grantingAVolumeRootRepairsQueuedCardPhotosRefusedBefore() {
        val authority = "com.android.externalstorage.documents"
        // A single-document URI on primary storage for an item that failed with a permission
        // denial.
        val document = DocumentsContract.buildDocumentUri(authority, "primary:DCIM/IMG_1.jpg").toString()
        queue.addAll(listOf(QueueStore.Item(
            uri = document, name = "IMG_1.jpg", treeId = "tree-1", tagId = "tree-1", treeName = "Lari Pagi",
            status = "Gagal", error = "Permission Denial: opening provider",
        )))
        // The tree URI for the whole primary volume.
        val root = DocumentsContract.buildTreeDocumentUri(authority, "primary:")
        // One queued item is reported as repaired.
        assertEquals(1, queue.repairUrisForTree(root.toString()))
        val repaired = queue.all().single()
        assertEquals("Menunggu", repaired.status)
        // The URI is rebuilt through the granted tree with the same document id, and the item goes
        // back to Menunggu.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(root, "primary:DCIM/IMG_1.jpg").toString(), repaired.uri)
    }

    private fun runWorker() = runBlocking {
        // Calls doWork directly with owner key default, so WorkManager scheduling and constraints
        // play no part.
        TestListenableWorkerBuilder<MimeVexUploadWorker>(ctx).setInputData(workDataOf("owner_key" to "default")).build().doWork()
    }

    private fun item(file: File) = QueueStore.Item(
        uri = Uri.fromFile(file).toString(), name = file.name, treeId = "tree-1", tagId = "tree-1",
        treeName = "Lari Pagi", currencyId = "IDR", price = 15000.0,
    )

    /**
     * The height is size*3/4 in integer division, so 50 gives 50×37. The file name depends only on
     * size, so a second call with the same size overwrites the file.
     */
    private fun photo(size: Int, color: Int): File {
        val bitmap = Bitmap.createBitmap(size, size * 3 / 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return File(ctx.cacheDir, "IMG_$size.jpg").apply {
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
    }

    /**
     * A bare POST with the JSON body and no content type header. Reading inputStream throws when
     * the reply has an error status.
     */
    private fun post(path: String, body: String): String {
        val connection = URL(stub.baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        return connection.inputStream.bufferedReader().use { it.readText() }
    }
}
