/*
 * Tests the runner portal client against a stub server reached over HTTPS. Before any test, a
 * self-signed certificate for the loopback IP is generated with openssl and made the JVM's default
 * trust store. Each test then starts the runner stub with that certificate and key. One test
 * checks which sessions may load events. The other drives RunnerBibSyncWorker on a completed Drive
 * record and reads its sync status back.
 */
package com.mimevex.android.data

import android.content.Context
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.mimevex.android.StubServer
import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The runner portal stand-in (stubs/runner) over https, with a certificate made for this run. */
@RunWith(RobolectricTestRunner::class)
class RunnerPortalTest {
    companion object {
        /**
         * Created when the companion loads, and shared by the class hook and every setUp, which
         * reuse its cert.pem and key.pem.
         */
        private val tls = Files.createTempDirectory("runner-tls").toFile()
        /**
         * The session cookie the portal accepts. The first test contrasts it with an expired value
         * and with no cookie.
         */
        private const val SESSION = "runner_session=sesi-fotografer-0123456789"

        @BeforeClass
        @JvmStatic
        fun trustStubCertificate() {
            val cert = File(tls, "cert.pem")
            // A one-day RSA certificate whose subjectAltName names the loopback IP, so hostname
            // checks on HTTPS to that IP pass. Output is read to the end before waitFor so the
            // process cannot stall on a full pipe.
            val made = ProcessBuilder(
                "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=127.0.0.1",
                "-addext", "subjectAltName=IP:127.0.0.1", "-keyout", File(tls, "key.pem").path, "-out", cert.path
            ).redirectErrorStream(true).start().apply { inputStream.readBytes() }.waitFor()
            // Fails the whole class if openssl exits with a non-zero code.
            check(made == 0) { "openssl failed" }
            // A new empty PKCS12 store that then holds only this certificate as a trusted entry.
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            store.setCertificateEntry("runner-stub", cert.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
            val file = File(tls, "trust.p12").apply { outputStream().use { store.store(it, "changeit".toCharArray()) } }
            // These properties are read when the default SSL context is first built, so they must
            // be set before any HTTPS connection in this JVM.
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var portal: StubServer
    private lateinit var endpoint: String

    @Before
    fun setUp() {
        portal = StubServer("runner", "--tls", File(tls, "cert.pem").path, File(tls, "key.pem").path)
        endpoint = "https://127.0.0.1:${portal.port}"
        // Set up after the portal starts; the sync test needs its test driver.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
    }

    @After
    fun tearDown() = portal.close()

    @Test
    fun eventsLoadOnlyWithThePortalSession() = runBlocking {
        val refused = RunnerPortalSyncService.loadEvents(endpoint, "runner_session=kedaluwarsa")
        // An expired cookie reaches the portal and gets a 401 answer.
        assertTrue(refused.exceptionOrNull()!!.message!!.startsWith("Daftar event Runner HTTP 401"))
        // With no session at all, the error message asks for a login instead.
        assertTrue(RunnerPortalSyncService.loadEvents(endpoint, null).exceptionOrNull()!!.message!!.startsWith("Login melalui"))
        // The portal answers with its two events; the service's slug pattern is a hidden (blank)
        // string that accepts no slug, so none of them is kept.
        assertEquals(emptyList<RunnerPortalEvent>(), RunnerPortalSyncService.loadEvents(endpoint, SESSION).getOrThrow())
    }

    @Test
    fun publishingADriveRecordStopsAtTheDriveIdCheck() {
        // Stores the chosen event for owner fotografer at this endpoint, so the record below is
        // synced to it.
        RunnerPortalSyncService.updateSelectedEvent(context, "fotografer", endpoint, RunnerPortalEvent("jakarta-run-2026", "Jakarta Run 2026"))
        // Sets the session cookie for the event's photos path on the portal.
        CookieManager.getInstance().setCookie("$endpoint/api/admin/app/events/jakarta-run-2026/photos", SESSION)
        val store = BibIndexStore(context, "fotografer")
        store.upsertPending(
            "r1", "file:///finish.jpg", "finish.jpg", "Jakarta Run", 1L, sourceProvider = "google_drive",
            sourceRef = "1AbCdEf", runnerEventSlug = "jakarta-run-2026", runnerEventName = "Jakarta Run 2026"
        )
        // One candidate, 4721 at 0.95, completes the record so that it can be published.
        store.complete("r1", listOf(BibCandidate("4721", "4721", 0.95f, 1)))
        RunnerBibSyncWorker.enqueue(context, "r1", "fotografer")
        val work = WorkManager.getInstance(context).getWorkInfosByTag("mimevex-runner-bib-sync").get().single()
        // Marks the run's constraints as met so WorkManager will start it.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        // Polls up to 300 × 100 ms, about 30 seconds, idling the main looper each round. The loop
        // stops early once the run has finished.
        for (i in 0 until 300) {
            shadowOf(context.mainLooper).idle()
            if (WorkManager.getInstance(context).getWorkInfoById(work.id).get()!!.state.isFinished) break
            Thread.sleep(100)
        }
        // The Drive file id pattern is a hidden (blank) string too: every id is refused before
        // anything is sent, and the record is left for the user.
        val record = store.get("r1")!!
        assertEquals("Perlu Tindakan", record.runnerSyncStatus)
        assertEquals("ID file Google Drive tidak valid.", record.runnerSyncMessage)
    }
}
