/*
 * Runs the whole app in one activity and one Compose shell that switches between named pages held
 * in a single saved string state. The activity sets up notifications, starts storage cleanup and,
 * when allowed, folder watching. It then reports presence on each start and stop and bumps a
 * counter that makes the shell re-read the licence state. MimeVexShell creates every shared state
 * once and wraps them in a MimeVexShellState for the pages. It lays out a fixed sidebar on wide
 * screens, or a drawer with top and bottom bars on narrow ones. Upload pages first pass a licence
 * check that can raise a dialog pointing to the subscription page.
 */
package com.mimevex.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.mimevex.android.data.AppStorageCleanup
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FotoYuApi
import com.mimevex.android.data.FolderAutoDetectService
import com.mimevex.android.data.FolderAutoDetectStore
import com.mimevex.android.data.MimeVexNotificationHelper
import androidx.compose.runtime.LaunchedEffect
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds the licence counter that MimeVexShell keys its re-read on; the shell reaches it by casting
 * its LocalContext to this class.
 */
class MainActivity : ComponentActivity() {
    /**
     * Kept on the activity so it lasts across every onStart; the same holder object is handed to
     * appOpenPresence each time.
     */
    private val lastLicenseSyncAt = Ref.LongRef()
    /** Counts finished licence presence calls; the shell re-reads licenseActive on each. */
    internal val licenseChecks = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs first in onCreate, before the cleanup job is launched and before the folder service
        // may start.
        MimeVexNotificationHelper.initialize(this)
        // Launched and not awaited, so the UI is set up while the cleanup runs on the IO pool.
        lifecycleScope.launch(Dispatchers.IO) { AppStorageCleanup.onAppStart(applicationContext) }
        // Folder watching is licence-only: it resumes at start only while the licence is active.
        if (FolderAutoDetectStore.config(this).enabled && LicenseStore(this).isActive()) FolderAutoDetectService.start(this)
        setContent {
            // Only the primary colour is overridden; every other colour comes from the stock light
            // scheme.
            MaterialTheme(colorScheme = lightColorScheme(primary = Blue)) {
                Surface(Modifier.fillMaxSize()) { MimeVexShell() }
            }
        }
    }

    /** The Google sign-in redirect (GoogleDriveOAuthBroker.REDIRECT_URI) comes back here. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents without a data URI are ignored; any URI is forwarded as is, and whoever listens
        // on the bus decides whether it is a sign-in reply.
        intent.data?.let { GoogleOAuthCallbackBus.publish(it) }
    }

    override fun onStart() {
        super.onStart()
        // The counter is bumped only after appOpenPresence returns, so the shell re-reads
        // licenseActive once presence is done, not before.
        lifecycleScope.launch(Dispatchers.IO) { appOpenPresence(lastLicenseSyncAt, applicationContext); licenseChecks.intValue++ }
    }

    override fun onStop() {
        super.onStop()
        // Same ordering on stop. lifecycleScope is cancelled only when the activity is destroyed,
        // so the stop itself does not cut this job short.
        lifecycleScope.launch(Dispatchers.IO) { appClosePresence(applicationContext); licenseChecks.intValue++ }
    }
}

/** Every page of the app, in sidebar order; the bottom bar shows five of them. */
internal val shellPages = listOf(
    "Dashboard",
    "Upload",
    "Upload Google Drive",
    "Antrean",
    "Permintaan Hi-Res",
    "Cari Foto • BIB & Wajah",
    "Ranking Fotografer",
    "Lisensi MimeVex",
    "Berlangganan",
    "Pengaturan",
)

/** Pages that upload photos: open while a licence is active or trial uploads remain. */
private val accessPages = setOf("Upload", "Upload Google Drive")

/** What the shell hands to every page. */
internal class MimeVexShellState(
    val context: Context,
    val scope: CoroutineScope,
    val licenseStore: LicenseStore,
    val page: MutableState<String>,
    val tablet: Boolean,
    val licenseActive: MutableState<Boolean>,
    val blockedMenuName: MutableState<String>,
    val showLicenseRequiredDialog: MutableState<Boolean>,
    val sidebarHiResCount: MutableState<Int>,
    val usb: UsbCameraState = UsbCameraState(context),
    val auth: AuthStore = AuthStore(context),
    val account: MutableState<FotoYuApi.Account?> = mutableStateOf(auth.account()),
    val logged: MutableState<Boolean> = mutableStateOf(!auth.token().isNullOrBlank()),
    val savedLogin: SavedLoginState = SavedLoginState(mutableStateOf("")),
) {
    // A new lambda per shell instance. The shell object is rebuilt on each pass through
    // MimeVexShell's box, so this lambda changes too, while the page state it writes stays the
    // same remembered one.
    val onPage: (String) -> Unit = { page.value = it }
}

/**
 * Gates only the pages in accessPages. For example, "Upload" with hasAccess false records "Upload"
 * as the blocked name and raises the dialog without changing page, while "Antrean" always opens.
 */
internal fun requestPage(
    licenseStore: LicenseStore,
    onPage: (String) -> Unit,
    blockedMenuName: MutableState<String>,
    showLicenseRequiredDialog: MutableState<Boolean>,
    item: String,
) {
    if (item in accessPages && !licenseStore.hasAccess()) {
        blockedMenuName.value = item
        showLicenseRequiredDialog.value = true
    } else {
        onPage(item)
    }
}

/**
 * An active licence skips even the hasAccess check; without one, the request falls back to
 * requestPage.
 */
internal fun requestWebShellPage(
    licenseActive: Boolean,
    licenseStore: LicenseStore,
    onPage: (String) -> Unit,
    blockedMenuName: MutableState<String>,
    showLicenseRequiredDialog: MutableState<Boolean>,
    item: String,
) {
    if (licenseActive) onPage(item) else requestPage(licenseStore, onPage, blockedMenuName, showLicenseRequiredDialog, item)
}

/**
 * Unlike requestPage, this leaves blockedMenuName as it was, so the dialog names the last blocked
 * page, or "Upload" when none was recorded.
 */
internal fun openUpload(licenseStore: LicenseStore, onPage: (String) -> Unit, showLicenseDialog: MutableState<Boolean>) {
    if (licenseStore.hasAccess()) onPage("Upload") else showLicenseDialog.value = true
}

internal fun readSidebarHiResCount(sidebarHiResCount: MutableState<Int>): Int = sidebarHiResCount.value

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MimeVexShell() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val licenseStore = remember { LicenseStore(context) }
    // rememberSaveable keeps the open page across configuration changes; the other states below
    // use plain remember and start again from their initial values.
    val page = rememberSaveable { mutableStateOf("Dashboard") }
    // Seeded once from the store; later changes arrive only through the effect keyed on
    // licenseChecks.
    val licenseActive = remember { mutableStateOf(licenseStore.isActive()) }
    // Null when the context is not a MainActivity; the effect below then runs once on entry and
    // never again.
    val licenseChecks = (context as? MainActivity)?.licenseChecks?.intValue
    LaunchedEffect(licenseChecks) { licenseActive.value = licenseStore.isActive() }
    val blockedMenuName = remember { mutableStateOf("") }
    val showLicenseRequiredDialog = remember { mutableStateOf(false) }
    val sidebarHiResCount = remember { mutableIntStateOf(0) }
    // Hi-Res requests still open (written by each check), re-read on every page change.
    LaunchedEffect(page.value) { sidebarHiResCount.intValue = hiResPendingCount(context) }
    val auth = remember { AuthStore(context) }
    val account = remember { mutableStateOf(auth.account()) }
    val logged = remember { mutableStateOf(!auth.token().isNullOrBlank()) }
    val savedLogin = remember { SavedLoginState(mutableStateOf("")) }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val usb = remember { UsbCameraState(context) }
    // Sits above the layout switch, so it runs in both layouts and on every page.
    UsbCameraEffects(context, usb)

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // A width of at least 840 dp selects the permanent sidebar; anything narrower gets the
        // drawer and the bars.
        val tablet = maxWidth >= 840.dp
        // Built fresh on each pass through this block, but every state in it is a remembered one
        // from above, so pages that write through it change the shell's own state.
        val shell = MimeVexShellState(
            context, scope, licenseStore, page, tablet, licenseActive,
            blockedMenuName, showLicenseRequiredDialog, sidebarHiResCount, usb, auth, account, logged, savedLogin,
        )
        if (tablet) {
            Row(Modifier.fillMaxSize()) {
                // The sidebar always takes 280 dp; the page gets the remaining width through
                // weight.
                Surface(Modifier.width(280.dp).fillMaxHeight(), tonalElevation = 1.dp) {
                    // drawerState is passed here too, but nothing on this branch opens it.
                    ShellSidebar(shell, drawerState)
                }
                Box(Modifier.weight(1f).fillMaxHeight()) { ShellPage(shell) }
            }
        } else {
            ModalNavigationDrawer(
                drawerState = drawerState,
                drawerContent = { ModalDrawerSheet { ShellSidebar(shell, drawerState) } },
            ) {
                // The top bar title is the raw page name, the same string used for routing.
                Scaffold(
                    topBar = {
                        CenterAlignedTopAppBar(
                            title = { Text(page.value) },
                            navigationIcon = {
                                IconButton(onClick = { scope.launch { drawerState.open() } }) {
                                    Icon(Icons.Rounded.Menu, contentDescription = "Menu")
                                }
                            },
                        )
                    },
                    bottomBar = {
                        NavigationBar {
                            // licenseActive is passed as a plain value, so the bar items are
                            // called again whenever that state changes.
                            WebShellNavigationItems(
                                page.value, licenseActive.value, blockedMenuName,
                                showLicenseRequiredDialog, licenseStore, shell.onPage,
                            )
                        }
                    },
                ) { padding ->
                    Box(Modifier.padding(padding).fillMaxSize()) { ShellPage(shell) }
                }
            }
        }
        // Placed after both layouts, so one dialog serves the tablet and the phone layout.
        if (showLicenseRequiredDialog.value) LicenseRequiredDialog(shell)
    }
}

@Composable
private fun ShellSidebar(shell: MimeVexShellState, drawerState: DrawerState) {
    LazyColumn(Modifier.fillMaxHeight()) {
        // The header is always the first row, ahead of the page entries.
        item { with(SidebarHeaderItem(shell.tablet)) { invoke() } }
        // One drawer item per shellPages entry, in list order; selection compares the page name
        // strings.
        shellPages.forEach { item ->
            item {
                val selected = shell.page.value == item
                // Only the Hi-Res entry can get a badge, and only while its count is above zero;
                // every other item passes null.
                NavigationDrawerItem(
                    label = { Text(item) },
                    selected = selected,
                    onClick = SidebarItemClick(
                        item, shell.tablet, shell.scope, shell.licenseStore, shell.onPage,
                        shell.blockedMenuName, shell.showLicenseRequiredDialog, drawerState,
                    ),
                    badge = if (item == "Permintaan Hi-Res" && shell.sidebarHiResCount.value > 0) {
                        { SidebarHiResBadge(selected, shell.sidebarHiResCount)() }
                    } else null,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
                )
            }
        }
        // The account footer and its logout action appear only while an account is loaded.
        shell.account.value?.let { account -> item { with(SidebarAccountItem(account) { logoutShell(shell) }) { invoke() } } }
    }
}

@Composable
private fun ShellPage(shell: MimeVexShellState) {
    val current = shell.page.value
    // The login page shows only when the logged flag is false and no token is stored, so a stored
    // token keeps pages open even while logged is false.
    if (!shell.logged.value && shell.auth.token().isNullOrBlank()) return LoginPage(shell)
    // Names must match shellPages exactly; any other name, "Dashboard" included, falls through to
    // DashboardPage.
    when (current) {
        "Upload" -> UploadPage(shell)
        "Upload Google Drive" -> GoogleDrivePage(shell)
        "Antrean" -> QueuePage(shell)
        "Permintaan Hi-Res" -> HiResPage(shell)
        "Cari Foto • BIB & Wajah" -> BibSearchPage(shell)
        "Ranking Fotografer" -> RankingPage(shell)
        "Lisensi MimeVex" -> LicensePage(shell)
        "Berlangganan" -> SubscriptionPage(shell)
        "Pengaturan" -> SettingsPage(shell)
        else -> DashboardPage(shell)
    }
}

@Composable
private fun LicenseRequiredDialog(shell: MimeVexShellState) {
    // Closing only clears the flag; the blocked name stays until the next blocked request
    // overwrites it.
    val close = { shell.showLicenseRequiredDialog.value = false }
    val menu = shell.blockedMenuName.value.ifBlank { "Upload" }
    // Confirm closes the dialog first and then opens "Berlangganan" directly through onPage, a
    // page that is not in accessPages.
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Lisensi diperlukan") },
        text = { Text("Menu $menu membutuhkan lisensi aktif. Kuota trial sudah habis.") },
        confirmButton = {
            TextButton(onClick = { close(); shell.onPage("Berlangganan") }) { Text("Berlangganan") }
        },
        dismissButton = { TextButton(onClick = close) { Text("Tutup") } },
    )
}
