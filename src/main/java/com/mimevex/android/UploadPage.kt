/*
 * Builds the Upload page and turns what the user entered into queued uploads. UploadForm holds
 * every input as Compose state and is remembered once per page. The document pickers fill its file
 * list, a debounced effect fills its tree search results, and the panels edit the other fields. On
 * "Mulai Upload", startUpload checks licence access, then queueUploads makes one QueueStore.Item
 * per distinct URI from the form's values. It adds the items to the owner's queue, resumes and
 * schedules the upload work, and the page switches to Antrean. UsbAutoImport receives the same
 * form object.
 */
package com.mimevex.android

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.documentfile.provider.DocumentFile
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FolderAutoDetectStore
import com.mimevex.android.data.FotoYuApi
import com.mimevex.android.data.MimeVexLog
import com.mimevex.android.data.QueueStore
import com.mimevex.android.data.UploadHistoryStore
import com.mimevex.android.data.UploadRunControl
import com.mimevex.android.data.enqueueUploadWork
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.Instant

/** Preferences of the upload page (USB auto upload). */
internal const val UPLOAD_SETTINGS_PREFS = "mimevex_upload_settings"


/** Resize profiles the upload worker knows; any other value uses the custom size in px. */
private val photoProfiles = listOf("Original", "High", "Recommended1080", "Standard", "HD720", "Fast", "Custom")
/**
 * Videos offer only a subset of the photo profiles, and each media kind keeps its own chosen
 * profile.
 */
private val videoProfiles = listOf("Original", "HD720", "Custom")

/** Everything the Upload page edits; the start action and the USB auto upload read it. */
internal class UploadForm(context: Context) {
    // The saved folder config is read once, when the form is built, to seed folderName and
    // folderAutoEnabled.
    private val folder = FolderAutoDetectStore.config(context)
    // Everywhere in this file, "photo" means photos and any other value means videos.
    val media = mutableStateOf("photo")
    val method = mutableStateOf("File Memori")
    val files = mutableStateOf<List<Uri>>(emptyList())
    val filesPage = mutableIntStateOf(0)
    // Passed to quickFileDisplayName and the file list, and handed to the pickers' follow-up work,
    // which can change it.
    val fileNamesRevision = mutableIntStateOf(0)
    val filesAccessPreparing = mutableStateOf(false)
    val status = mutableStateOf("")
    val folderName = mutableStateOf(folder.folderName)
    val folderAutoEnabled = mutableStateOf(folder.enabled)
    // Null means no tree is chosen. queueUploads then refuses to queue, and the search effect
    // runs.
    val selected = mutableStateOf<FotoYuApi.Tree?>(null)
    val query = mutableStateOf("")
    val trees = mutableStateOf<List<FotoYuApi.Tree>>(emptyList())
    val treeStatus = mutableStateOf("")
    val searching = mutableStateOf(false)
    // Reset to 8 after every completed search.
    val visibleTreeCount = mutableStateOf(8)
    // The numeric fields are kept as text for the input fields and parsed only in queueUploads.
    val price = mutableStateOf("0")
    val profile = mutableStateOf("Standard")
    val videoProfile = mutableStateOf("Original")
    val customPx = mutableStateOf("1440")
    val videoCustomPx = mutableStateOf("1080")
    val quality = mutableStateOf("82")
    val rotate = mutableStateOf(true)
    val exifEnabled = mutableStateOf(true)
    val description = mutableStateOf("")
    // True disables the start button.
    val uploading = mutableStateOf(false)
}

/**
 * Queues [uris] for the chosen tree with the form's values and starts the upload worker. Returns
 * the refusal shown to the user, or null when the items were queued.
 */
internal fun queueUploads(context: Context, form: UploadForm, uris: List<Uri>): String? {
    // Checks run in this order (tree, then files, then login) and the first one that fails is the
    // message returned.
    val tree = form.selected.value ?: return "Pilih FotoTree/Event terlebih dahulu."
    if (uris.isEmpty()) return "Tambah ${if (form.media.value == "photo") "foto" else "video"} terlebih dahulu."
    val auth = AuthStore(context)
    if (auth.token().isNullOrBlank()) return "Login FotoYu diperlukan."
    val owner = ownerKey(AuthStore(context))
    val photo = form.media.value == "photo"
    // Duplicate URIs are queued once, for example [A, B, A] gives two items. Each item falls back
    // to 0.0 for an unparsable price, 1440 px for the size and 82 for the quality, and a blank
    // tagId becomes the tree id.
    val items = uris.distinctBy { it.toString() }.map { uri ->
        QueueStore.Item(
            ownerKey = owner,
            uri = uri.toString(),
            name = quickFileDisplayName(uri, form.fileNamesRevision.intValue),
            mediaKind = form.media.value,
            treeId = tree.id,
            tagId = tree.tagId.ifBlank { tree.id },
            treeName = tree.name,
            locationJson = tree.locationJson,
            locationName = tree.locationName,
            price = form.price.value.toDoubleOrNull() ?: 0.0,
            currencyId = auth.account()?.currencyID.orEmpty(),
            description = form.description.value.trim(),
            profile = if (photo) form.profile.value else form.videoProfile.value,
            customPx = (if (photo) form.customPx.value else form.videoCustomPx.value).toIntOrNull() ?: 1440,
            quality = form.quality.value.toIntOrNull() ?: 82,
            autoRotate = form.rotate.value,
            // Blank lets the worker read the capture time from EXIF; otherwise the file's time.
            originalAt = if (form.exifEnabled.value && photo) "" else {
                // A missing file, a thrown error or a zero time all give 0, which falls back to
                // the current time.
                val modified = runCatching { DocumentFile.fromSingleUri(context, uri)?.lastModified() ?: 0L }.getOrDefault(0L)
                // Instant.toString writes the time as an ISO-8601 UTC string.
                Instant.ofEpochMilli(if (modified > 0L) modified else System.currentTimeMillis()).toString()
            },
            resolveNameFromUri = true,
        )
    }
    // Items go into the queue of this owner only. The owner's run is marked as not paused each
    // time new items are added, before the work is enqueued.
    val queue = QueueStore(context, owner)
    queue.addAll(items)
    queue.assignUploadSession()
    UploadRunControl.setPaused(context, owner, false)
    enqueueUploadWork(context, owner)
    MimeVexLog.write(context, "INFO", "UPLOAD_QUEUED owner=$owner count=${items.size} tree=${tree.id} media=${form.media.value}")
    return null
}

/** "Mulai Upload": the access gate, then queue every chosen file and open "Antrean". */
internal fun startUpload(shell: MimeVexShellState, form: UploadForm) {
    // Without access, the licence dialog names "Upload" and the form is left untouched.
    if (!shell.licenseStore.hasAccess()) {
        shell.blockedMenuName.value = "Upload"
        shell.showLicenseRequiredDialog.value = true
        return
    }
    form.uploading.value = true
    // queueUploads runs synchronously on the calling thread, so uploading is already false again
    // when this function returns.
    val refusal = queueUploads(shell.context, form, form.files.value)
    form.uploading.value = false
    if (refusal != null) {
        form.status.value = refusal
        return
    }
    // On success the count comes from the picked list, which is then cleared along with its page
    // index before switching to Antrean.
    form.status.value = "${form.files.value.size} file masuk Antrean."
    form.files.value = emptyList()
    form.filesPage.intValue = 0
    shell.onPage("Antrean")
}

/** The "Upload" page. */
@Composable
internal fun UploadPage(shell: MimeVexShellState) {
    val context = shell.context
    val configuration = LocalConfiguration.current
    // remember keeps the form only while the page stays in composition.
    val form = remember { UploadForm(context) }
    val auth = remember { AuthStore(context) }
    val apiStore = remember { ApiConfigStore(context) }
    val settingsPrefs = remember { context.getSharedPreferences(UPLOAD_SETTINGS_PREFS, Context.MODE_PRIVATE) }
    // The token and owner are read again on every recomposition. queueStore is rebuilt only when
    // the owner changes.
    val token = auth.token().orEmpty()
    val owner = ownerKey(AuthStore(context))
    val queueStore = remember(owner) { QueueStore(context, owner) }
    val usb = shell.usb

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // Only URIs not already listed are appended. For example, with [A, B] listed and B, C, C
        // picked, added is [C].
        val known = form.files.value.map { it.toString() }.toSet()
        val added = uris.distinctBy { it.toString() }.filter { it.toString() !in known }
        form.files.value = form.files.value + added
        form.filesAccessPreparing.value = true
        shell.scope.launch {
            // appendPickedUris gets the count of new URIs and the whole picked list, and runs on
            // the shell's scope after the list has already grown.
            appendPickedUris(added.size, context, uris, form.fileNamesRevision, form.filesAccessPreparing, form.files, form.status)
        }
    }
    val folderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        form.filesAccessPreparing.value = true
        shell.scope.launch {
            // The media kind is read when the folder is picked, not when the scan finishes.
            scanPickedFolder(
                context, uri, form.filesAccessPreparing, form.status, form.folderName, form.media.value,
                form.files, form.filesPage, form.fileNamesRevision,
            )
        }
    }

    // Debounced tree search: runs 450 ms after the last keystroke while no tree is chosen.
    LaunchedEffect(form.query.value, form.selected.value) {
        // The effect restarts on each key change, which cancels a run still inside delay(450).
        // Only the last keystroke reaches the network.
        val q = form.query.value.trim()
        if (form.selected.value != null || q.isEmpty()) {
            form.searching.value = false
            return@LaunchedEffect
        }
        delay(450)
        form.searching.value = true
        // The search runs on the IO dispatcher, and the results are written back on the effect's
        // own context.
        val result = withContext(Dispatchers.IO) { FotoYuApi.searchTrees(apiStore.baseUrl(), token, q) }
        form.searching.value = false
        form.trees.value = result.results
        form.visibleTreeCount.value = 8
        form.treeStatus.value = when {
            // && binds tighter than ||, so the server message shows when the call failed, or when
            // it succeeded with a message and no results. An ok call with no message and no
            // results falls to the next line.
            !result.ok || result.message.isNotBlank() && result.results.isEmpty() -> result.message
            result.results.isEmpty() -> "FotoTree tidak ditemukan."
            else -> ""
        }
    }
    // Files of the chosen tree already uploaded (or found duplicate) are marked in the list.
    val knownUploadedUris = remember(owner, form.selected.value) {
        val tree = form.selected.value
        // Only "Selesai" and "Duplikat" records of the same tree id count. The set is rebuilt only
        // when the owner or the chosen tree changes.
        if (tree == null) emptySet() else UploadHistoryStore(context, owner).all()
            .filter { (it.status == "Selesai" || it.status == "Duplikat") && it.treeId == tree.id }
            .map { it.uri }.toSet()
    }
    // Called on every recomposition with the shared form and the shell's USB state.
    UsbAutoImport(shell, usb, form)

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The 840 dp breakpoint is passed only to the header item.
        val wide = maxWidth >= 840.dp
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { with(UploadItemContent(wide, form.media)) { Content() } }
            item {
                UploadCard {
                    with(MediaKindPanelContent(configuration, form.media, form.files, form.filesPage)) { Content() }
                }
            }
            item {
                UploadCard {
                    // Like the licence card, UploadMethodPanel returns content that is applied to
                    // the card's ColumnScope.
                    UploadMethodPanel(
                        form.method, context, configuration, form.folderAutoEnabled, usb.devices, usb.camera,
                        usb.connected, usb.status, usb.autoUpload, settingsPrefs,
                    )(this)
                }
            }
            item {
                UploadCard {
                    with(
                        UploadSourceActionsPanel(
                            configuration, context, token, shell.licenseStore, queueStore, auth, launcher, form.media,
                            form.method, folderLauncher, form.status, form.folderName, form.selected, form.folderAutoEnabled,
                            form.price, form.profile, form.videoProfile, form.customPx, form.videoCustomPx, form.quality,
                            form.rotate, form.exifEnabled, form.description, form.files, form.filesPage,
                        ),
                    ) { Content() }
                }
            }
            item {
                UploadCard {
                    with(
                        FileListPanelContent(
                            form.files, form.filesPage, form.filesAccessPreparing, form.media, form.folderName,
                            knownUploadedUris, form.fileNamesRevision, configuration,
                        ),
                    ) { FileListPanelContent() }
                }
            }
            item {
                UploadCard {
                    with(
                        UploadTreeSearchPanel(
                            form.selected, form.query, settingsPrefs, context, owner, form.trees, form.treeStatus,
                            form.folderAutoEnabled, form.searching, form.visibleTreeCount, token, apiStore,
                        ),
                    ) { invoke() }
                }
            }
            // UploadSettingsInputs is a ColumnScope extension, so it can run only inside a column
            // such as UploadCard.
            item { UploadCard { UploadSettingsInputs(form) } }
            item { UploadCard { DescriptionPanelContent(form.media, form.description) } }
            item {
                // The status line appears only when it holds text, for both refusals and success.
                if (form.status.value.isNotBlank()) {
                    Text(form.status.value, color = Blue, style = MaterialTheme.typography.bodySmall)
                }
                // Disabled while uploading is true.
                Button(
                    onClick = { startUpload(shell, form) },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    enabled = !form.uploading.value,
                ) { with(UploadButtonContent(form.uploading)) { invoke() } }
            }
        }
    }
}

/**
 * The shared white card around each panel. Its content lambda has a ColumnScope receiver, so the
 * panels can be ColumnScope extensions.
 */
@Composable
private fun UploadCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, BorderGray),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** Plain inputs for the price, resize profile, custom size, quality, rotation and EXIF time. */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.UploadSettingsInputs(form: UploadForm) {
    // Photos and videos keep separate profile and size states, so switching the media kind
    // restores each kind's own choice.
    val photo = form.media.value == "photo"
    Text("Pengaturan Upload", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(
        form.price.value, { form.price.value = it }, Modifier.fillMaxWidth(),
        label = { Text("Harga") }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
    val profile = if (photo) form.profile else form.videoProfile
    Text("Resize", style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        (if (photo) photoProfiles else videoProfiles).forEach { name ->
            FilterChip(selected = profile.value == name, onClick = { profile.value = name }, label = { Text(name) })
        }
    }
    // The size field is shown only for "Custom". queueUploads still sends the parsed size with
    // every other profile.
    if (profile.value == "Custom") {
        val px = if (photo) form.customPx else form.videoCustomPx
        OutlinedTextField(
            px.value, { px.value = it }, Modifier.fillMaxWidth(), label = { Text("Sisi terpanjang (px)") },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
    }
    // Quality, rotation and EXIF time can be edited only for photos. For videos, queueUploads
    // still sends the quality and rotation values and always uses the file time.
    if (photo) {
        OutlinedTextField(
            form.quality.value, { form.quality.value = it }, Modifier.fillMaxWidth(), label = { Text("Kualitas JPEG (1-100)") },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        UploadSwitchRow("Putar otomatis (orientasi EXIF)", form.rotate)
        UploadSwitchRow("Waktu foto dari EXIF", form.exifEnabled)
    }
}

/**
 * The label takes the remaining width, which pushes the switch to the right edge. Toggling writes
 * straight into the given state.
 */
@Composable
private fun UploadSwitchRow(label: String, state: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = state.value, onCheckedChange = { state.value = it })
    }
}
