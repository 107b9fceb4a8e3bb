/*
 * Tests Drive helpers below the UI. Before each test, preferences point at a fresh StubServer and
 * sign-in is completed by passing the authorization redirect to completeAuthorization. A Drive
 * session is then started; after each test it is cleared and the server closed. The MutableState
 * fields play the part of page state and are read back for status text, remaining files and
 * permissions. The tests cover folder creation, uploads with duplicate skipping and a missing
 * file, a share refused for a bad token, and link-wide access.
 */
package com.mimevex.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.mimevex.android.data.DriveFolder
import com.mimevex.android.data.DrivePermission
import com.mimevex.android.data.GoogleDriveOAuthBroker
import com.mimevex.android.data.GoogleDriveService
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleDriveTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Assigned in signIn, so every test gets its own server.
     */
    private lateinit var stub: StubServer
    /**
     * Filled by signIn; the helpers read it through .value at call time.
     */
    private val accessToken = mutableStateOf("")
    private val preparing = mutableStateOf(false)
    private val status = mutableStateOf("")
    private val permissions = mutableStateOf(emptyList<DrivePermission>())

    @Before
    fun signIn() {
        stub = StubServer("drive")
        context.getSharedPreferences(GoogleDriveService.PREFS, Context.MODE_PRIVATE).edit()
            .putString(GoogleDriveService.KEY_API_BASE_URL, stub.baseUrl)
            .putString(GoogleDriveOAuthBroker.KEY_AUTHORIZE_URL, "${stub.baseUrl}/o/oauth2/v2/auth")
            .commit()
        // The browser's part of the sign-in: the authorization page redirects to the app.
        val redirect = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(GoogleDriveOAuthBroker.authorizationUrl(context)).build())
            .execute().use { it.header("Location")!! }
        // !! fails setup if the redirect does not yield a token.
        accessToken.value = GoogleDriveOAuthBroker.completeAuthorization(context, Uri.parse(redirect))!!
        // Started only after the token exists, and undone by clearSession in stop.
        GoogleDriveService.startSession(context)
    }

    @After
    fun stop() {
        GoogleDriveService.clearSession()
        stub.close()
    }

    private fun folder(name: String) = GoogleDriveService.createFolder(accessToken.value, name, null)

    /**
     * Blocks until the upload run finishes, so status and files can be asserted right after it.
     */
    private fun upload(files: MutableState<List<Uri>>, target: DriveFolder, uploading: MutableState<Boolean> = mutableStateOf(true)) =
        runBlocking {
            runGoogleDriveUpload(
                context, files, status, target.id, accessToken, mutableStateOf(target),
                mutableStateOf("Drive Saya"), mutableStateOf(""), uploading,
            )
        }

    @Test
    fun createFolderSelectsItAndListsIt() {
        val currentFolderId = mutableStateOf<String?>(null)
        val newFolderName = mutableStateOf("Event Lari")
        val selected = mutableStateOf<DriveFolder?>(null)
        val folders = mutableStateOf(emptyList<DriveFolder>())
        // runBlocking also waits for the folder list refresh the flow starts.
        runBlocking {
            // The flow object is built, then invoked by the trailing (). Its scope is the
            // runBlocking one, so the block also waits for the follow-up refresh.
            CreateFolderFlow(this, accessToken, preparing, status, currentFolderId, newFolderName, selected, folders, "Event Lari")()
        }
        assertEquals("Folder 'Event Lari' berhasil dibuat dan dipilih.", status.value)
        assertEquals("", newFolderName.value)
        // The refreshed list holds exactly the new folder, and that folder is the selected one.
        assertEquals(listOf(selected.value), folders.value)
        assertEquals("Event Lari", selected.value!!.name)
    }

    @Test
    fun uploadTwoPhotosThenSkipsThemAsDuplicates() {
        // Uploads enqueue BIB index work, so WorkManager needs its test setup first.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val target = folder("Foto")
        val dir = File(context.cacheDir, "drive-test").apply { mkdirs() }
        // a.jpg and c.jpg share the content "foto satu", while b.jpg differs.
        val photos = listOf("a.jpg" to "foto satu", "b.jpg" to "foto dua", "c.jpg" to "foto satu")
            .map { (name, text) -> Uri.fromFile(File(dir, name).apply { writeText(text) }) }
        val files = mutableStateOf(photos)
        val uploading = mutableStateOf(true)
        upload(files, target, uploading)
        // c.jpg holds the same bytes as a.jpg, so it is not sent again.
        assertEquals("Selesai: 2 file baru diupload, 1 duplikat dilewati.", status.value)
        // Every handled file, duplicates included, leaves the queue, and uploading is reset to
        // false.
        assertTrue(files.value.isEmpty())
        assertFalse(uploading.value)
        // Each uploaded photo is handed to the BIB index.
        assertEquals(2, WorkManager.getInstance(context).getWorkInfosByTag("mimevex-bib-index").get().size)
        files.value = photos
        upload(files, target, uploading)
        // On the second run all three files match what is already in the folder, so nothing is
        // sent.
        assertEquals("Selesai: 0 file baru diupload, 3 duplikat dilewati.", status.value)
        // Two files on Drive, each known by its SHA-256 and its md5Checksum.
        assertEquals(4, GoogleDriveService.loadDuplicateInventory(accessToken.value, target.id).size)
    }

    @Test
    fun aDeletedQueuedFileStaysQueuedWhileTheOthersUpload() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val target = folder("Sebagian")
        val dir = File(context.cacheDir, "drive-missing").apply { mkdirs() }
        val present = Uri.fromFile(File(dir, "ada.jpg").apply { writeText("foto ada") })
        // Never written, so the file does not exist when its checksum is read.
        val deleted = Uri.fromFile(File(dir, "hilang.jpg"))
        val files = mutableStateOf(listOf(present, deleted))
        upload(files, target)
        assertTrue(status.value, status.value.startsWith("Selesai: 1 berhasil, 0 duplikat dilewati, 1 gagal."))
        assertTrue(status.value, status.value.contains("hilang.jpg: pemeriksaan checksum gagal — "))
        // The failed file stays queued and the uploaded one is removed.
        assertEquals(listOf(deleted), files.value)
    }

    @Test
    fun refusedShareKeepsEmailAndExplainsError() = runBlocking {
        val email = mutableStateOf("klien@example.com")
        // The token "salah" gets HTTP 401. ShareAccessTask is built and invoked at once, and on
        // failure it must keep the email and reset preparing.
        ShareAccessTask(mutableStateOf("salah"), preparing, status, folder("Klien").id, email, mutableStateOf("reader"), permissions)()
        assertTrue(status.value, status.value.startsWith("Gagal menambahkan akses: Google Drive HTTP 401"))
        assertEquals("klien@example.com", email.value)
        assertFalse(preparing.value)
    }

    @Test
    fun anyoneWithLinkOnAndOff() = runBlocking {
        val target = folder("Publik")
        val role = mutableStateOf("reader")
        // The first call creates the link-wide permission as reader, and the second changes it to
        // commenter.
        updateAnyoneLinkAccess(preparing, target.id, accessToken, role, permissions, status, ::explainDriveApiError)
        // single fails on zero or on several "anyone" entries, so the update must replace the
        // entry rather than add one.
        assertEquals("reader", permissions.value.single { it.type == "anyone" }.role)
        role.value = "commenter"
        updateAnyoneLinkAccess(preparing, target.id, accessToken, role, permissions, status, ::explainDriveApiError)
        assertEquals("Hak akses link diperbarui menjadi Commenter.", status.value)
        assertEquals("commenter", permissions.value.single { it.type == "anyone" }.role)
        // Removal must leave no "anyone" permission and end with preparing false.
        removeAnyoneLinkAccess(preparing, target.id, accessToken, role, permissions, status)
        assertFalse(permissions.value.any { it.type == "anyone" })
        assertFalse(preparing.value)
    }
}
