/*
 * Builds the Hi-Res request page and the small pieces it shares with other screens. The page keeps
 * all of its state in remembered Compose state objects, seeded from the owner's preferences. It
 * passes those same objects to runCheck, the pick handlers and the card composables, so a write
 * from any of them recomposes the list. The document pickers send the chosen photo or folder back
 * through handler calls, and a photo pick then forces a fresh check. The list shows a header,
 * controls, a source card, a summary card, one card per comparison and a history card. Deleting
 * one event's recap goes through a confirmation dialog.
 */
package com.mimevex.android

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * One border object created once and shared by every card built through HiResCard, so it is not
 * rebuilt on each recomposition.
 */
private val hiResCardBorder = BorderStroke(1.dp, Color(0xFFE6E9EE))

/** The "Permintaan Hi-Res" page. */
@Composable
internal fun HiResPage(shell: MimeVexShellState) {
    val context = shell.context
    val scope = shell.scope
    val licenseStore = shell.licenseStore
    val auth = shell.auth
    val apiStore = remember { ApiConfigStore(context) }
    val account = remember { auth.account() }
    // owner is computed once while the page stays composed; prefs and the event-lookup effect
    // below are keyed on it.
    val owner = remember { ownerKey(auth) }
    // Keyed on owner so each owner reads its own preferences; the states below take their starting
    // values from these prefs only when they are first remembered.
    val prefs = remember(owner) { hiResPrefs(context, owner) }
    val compact = !shell.tablet
    // Indonesian-locale formatter remembered once and handed to runCheck, the folder handler and
    // the cards, so they all use the same time format.
    val timeFormat = remember { SimpleDateFormat("dd MMM yyyy HH:mm", Locale("id", "ID")) }
    // enabled, the saved folder and photo, the pending count and the interval start from prefs;
    // the other counters start at zero and the text states start empty.
    val enabled = remember { mutableStateOf(prefs.getBoolean("enabled", false)) }
    val busy = remember { mutableStateOf(false) }
    val sendingAll = remember { mutableStateOf(false) }
    val retryingId = remember { mutableStateOf<String?>(null) }
    val manualPickForId = remember { mutableStateOf<String?>(null) }
    val folderStatus = remember { mutableStateOf("") }
    val selectedFolder = remember { mutableStateOf(prefs.getString("original_folder_uri", "").orEmpty()) }
    val selectedFolderPath = remember { mutableStateOf(prefs.getString("original_folder_path", "").orEmpty()) }
    val selectedPhoto = remember { mutableStateOf(prefs.getString("original_photo_uri", "").orEmpty()) }
    val discovered = remember { mutableIntStateOf(0) }
    val photoCount = remember { mutableIntStateOf(0) }
    val videoCount = remember { mutableIntStateOf(0) }
    val processed = remember { mutableIntStateOf(0) }
    // Starts at the stored "pending_request_count", or 0 when nothing is stored; the effect below
    // mirrors it into the shell's sidebar state.
    val pendingCount = remember { mutableIntStateOf(prefs.getInt("pending_request_count", 0)) }
    val lastCheck = remember { mutableStateOf("") }
    val comparisons = remember { mutableStateOf<List<HiResComparisonEntry>>(emptyList()) }
    // History for this owner is loaded from storage when the state is first remembered; after
    // that, the check and send paths replace it through this state.
    val history = remember { mutableStateOf(loadHiResHistory(context, owner)) }
    val localHiResEventLookup = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val hiResFotoTreeMetadata = remember { mutableStateOf<List<CachedFotoTreeMetadata>>(emptyList()) }
    val eventHiResCounts = remember { mutableStateOf(hiResEventCounts(prefs)) }
    // Name of the event waiting for delete confirmation; a blank value means the dialog is closed.
    val pendingEventRecapDelete = remember { mutableStateOf("") }
    val intervalMenu = remember { mutableStateOf(false) }
    // Seconds between checks as stored; 900 when nothing has been saved yet.
    val intervalSeconds = remember { mutableIntStateOf(prefs.getInt("intervalSeconds", 900)) }
    // The owner's token, or an empty string when there is none, passed to the summary and
    // comparison cards for their server images.
    val hiResImageToken = remember { auth.tokenForOwner(owner).orEmpty() }

    // Binds every piece of page state into a single runCheck call, so callers only choose
    // forceScan; the photo-pick path calls it with true.
    suspend fun check(forceScan: Boolean) = runCheck(
        licenseStore, account, auth, prefs, context, timeFormat, owner, enabled, busy, folderStatus, apiStore, discovered,
        photoCount, videoCount, localHiResEventLookup, hiResFotoTreeMetadata, eventHiResCounts, comparisons, history,
        processed, pendingCount, lastCheck, forceScan,
    )
    // OpenDocument delivers a null uri when the pick is cancelled; that uri is passed as is to
    // handleHiResPhotoPick, whose trailing lambda runs a forced check.
    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        scope.launch {
            handleHiResPhotoPick(uri, context, prefs, manualPickForId, comparisons, selectedFolder, selectedFolderPath,
                selectedPhoto, folderStatus) { check(true) }
        }
    }
    // A cancelled folder pick yields null and launches nothing; otherwise the handler runs inside
    // the launched coroutine and receives that coroutine's scope.
    val folderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
        if (uri != null) scope.launch { HiResFolderPickHandler(prefs, context, uri, auth, apiStore, owner,
            comparisons, selectedFolder, selectedFolderPath, selectedPhoto, folderStatus, licenseStore, account, timeFormat,
            enabled, busy, discovered, photoCount, videoCount, localHiResEventLookup, hiResFotoTreeMetadata, eventHiResCounts,
            history, processed, pendingCount, lastCheck).invoke(this) }
    }

    // Runs again whenever owner changes and replaces the whole lookup map with the freshly loaded
    // one.
    LaunchedEffect(owner) { localHiResEventLookup.value = LocalHiResEventLookupLoader(context, owner).invoke(this) }
    // Copies every new pending count into shell state, so the sidebar badge shows the same number
    // as this page.
    LaunchedEffect(pendingCount.intValue) { shell.sidebarHiResCount.value = pendingCount.intValue }
    // Each change to lastCheck recounts the per-event Hi-Res totals from prefs.
    LaunchedEffect(lastCheck.value) { eventHiResCounts.value = hiResEventCounts(prefs) }

    // Recomputed on every recomposition from the comparisons with status "Cocok"; it feeds the
    // send-all label and the summary card.
    val matchCount = comparisons.value.count { it.status == "Cocok" }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(if (compact) 12.dp else 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { HiResPageHeader(comparisons)(this) }
        item {
            // The colour argument follows enabled, with one colour when checks are on and another
            // when they are off. The interval label is derived from the stored seconds.
            HiResItemContent(compact, enabled, prefs, context, owner, licenseStore, scope, account, auth, folderStatus, apiStore,
                discovered, photoCount, videoCount, comparisons, history, processed, pendingCount, lastCheck, timeFormat,
                if (enabled.value) Color(0xFF22B957) else Color(0xFF8B94A0), intervalMenu,
                hiResIntervalLabel(hiResIntervalName(intervalSeconds.intValue)), intervalSeconds, busy)
        }
        item {
            HiResCard {
                HiResSourceCard(compact, scope, enabled, licenseStore, account, auth, folderStatus, apiStore, owner, discovered,
                    photoCount, videoCount, prefs, comparisons, context, history, processed, pendingCount, lastCheck, timeFormat,
                    matchCount, selectedFolder, selectedFolderPath, selectedPhoto, manualPickForId, photoLauncher, folderLauncher,
                    busy, sendingAll, retryingId)(this)
            }
        }
        item {
            HiResCard {
                // Totals passed in: all comparisons, the history entries whose status is
                // "Terkirim", and the matched comparisons.
                HiResPageCardContent(compact, comparisons.value.size, history.value.count { it.status == "Terkirim" }, matchCount,
                    lastCheck, busy, eventHiResCounts, hiResFotoTreeMetadata, apiStore, hiResImageToken, pendingEventRecapDelete)
            }
        }
        // contentId is used as the item key, so it must be unique across comparisons, because
        // LazyColumn rejects duplicate keys.
        items(comparisons.value, key = { it.contentId }) { comparison ->
            val sent = comparison.status == "Terkirim"
            val matched = comparison.status == "Cocok"
            // Sent and matched share one colour pair, and "Gagal" and "Tidak cocok" share a
            // second. Every other status falls through to the third pair.
            val (statusBg, statusFg) = when {
                sent || matched -> Color(0xFFEAF8EF) to Color(0xFF198C46)
                comparison.status == "Gagal" || comparison.status == "Tidak cocok" -> Color(0xFFFDECEC) to Color(0xFFD23B3B)
                else -> Color(0xFFFFF7E8) to Color(0xFFB26A00)
            }
            HiResCard {
                HiResPageComparisonCard(comparison, compact, retryingId, manualPickForId, photoLauncher, licenseStore, sendingAll,
                    scope, comparisons, auth, prefs, context, apiStore, folderStatus, owner, history, localHiResEventLookup,
                    processed, pendingCount, hiResImageToken, sent, matched, timeFormat, statusBg, statusFg)
            }
        }
        item { HiResHistoryCardItem(scope, enabled, licenseStore, account, auth, folderStatus, apiStore, owner,
            discovered, photoCount, videoCount, localHiResEventLookup, context, hiResFotoTreeMetadata, eventHiResCounts, prefs,
            comparisons, history, processed, pendingCount, lastCheck, timeFormat, busy, sendingAll, retryingId).invoke(this) }
    }

    if (pendingEventRecapDelete.value.isNotBlank()) {
        val event = pendingEventRecapDelete.value
        // Confirming drops every stored event request whose eventName equals event exactly, saves
        // the rest, recounts the totals and closes the dialog. Dismissing only clears the event
        // name.
        AlertDialog(
            onDismissRequest = { pendingEventRecapDelete.value = "" },
            title = { Text("Hapus rekap Hi-Res?") },
            text = { Text("Rekap Hi-Res untuk \"$event\" akan dihapus dari perangkat ini.") },
            confirmButton = {
                TextButton(onClick = {
                    saveHiResEventRequests(prefs, loadHiResEventRequests(prefs).filterNot { it.eventName == event })
                    eventHiResCounts.value = hiResEventCounts(prefs)
                    pendingEventRecapDelete.value = ""
                }) { Text("Hapus") }
            },
            dismissButton = { TextButton(onClick = { pendingEventRecapDelete.value = "" }) { Text("Batal") } },
        )
    }
}

@Composable
private fun HiResCard(content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    // Full-width white card with rounded corners and the shared border; each caller fills it with
    // a ColumnScope body.
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = Color.White),
        border = hiResCardBorder, content = content)
}

@Composable
internal fun SummaryMiniCard(title: String, subtitle: String, tint: Color, modifier: Modifier = Modifier) {
    // The caller's modifier sets the size; both texts are capped at one line, with a bold title
    // above a muted, smaller subtitle.
    Surface(modifier = modifier, shape = RoundedCornerShape(10.dp), color = tint) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            Text(subtitle, color = Color(0xFF7A8088), style = MaterialTheme.typography.labelSmall, maxLines = 1)
        }
    }
}

@Composable
internal fun EventRecapCount(count: Int) {
    // Shows the count with a fixed suffix, so 3 becomes "3 Hi-Res".
    Text("$count Hi-Res", Modifier.padding(horizontal = 9.dp, vertical = 4.dp), color = Blue,
        fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
}

@Composable
internal fun EventRecapDeleteIcon(eventKey: String) {
    // The content description names the event, so each delete icon in a list is announced
    // distinctly.
    Icon(Icons.Default.Delete, contentDescription = "Hapus rekap $eventKey", tint = Color(0xFF9AA1AB), modifier = Modifier.size(18.dp))
}

@Composable
internal fun HiResBusyLabel(busy: Boolean, compact: Boolean) {
    // busy takes precedence over layout; only when idle does compact pick the short label over the
    // long one.
    Text(if (busy) "Memeriksa…" else if (compact) "Cek" else "Periksa Sekarang", maxLines = 1)
}

@Composable
internal fun HiResSendAllLabel(matchCount: Int, compact: Boolean, sendingAll: Boolean) {
    // With matchCount 4, compact shows "Kirim All (4)" and wide shows "Kirim All • 4 cocok"; while
    // sending, both show only "Mengirim…".
    Text(if (sendingAll) "Mengirim…" else if (compact) "Kirim All ($matchCount)" else "Kirim All • $matchCount cocok", maxLines = 1)
}

internal fun photoMediaMimeType(): String = "image/*"

/** At most two FotoYu thumbnail downloads at once. */
internal val treePhotoDownloadSemaphore = Semaphore(2)

/** The local image scaled down to at most [maxDim] px on its longer side, or null. */
internal suspend fun decodeHiResLocalThumbnail(context: Context, uri: String, maxDim: Int): Bitmap? = withContext(Dispatchers.IO) {
    // Any exception while opening or decoding becomes null through getOrNull; a null stream on the
    // final open also yields null.
    runCatching {
        val parsed = Uri.parse(uri)
        // The first pass fills only the dimensions, without decoding pixels; that stream is then
        // used up, so the image is opened a second time for the real decode.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(parsed)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles sample while the longer side, divided by twice the sample, still reaches maxDim.
        // For 4000×3000 with maxDim 500, sample goes 2, 4, 8 and stops at 8 because 4000/16 = 250,
        // giving about 500×375.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDim) sample *= 2
        // inSampleSize asks the decoder for about one pixel in sample along each side, so memory
        // use falls with the square of sample.
        context.contentResolver.openInputStream(parsed)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    }.getOrNull()
}

/** Server thumbnail (path absolute or relative to the FotoYu base URL) or the local original. */
@Composable
internal fun HiResComparisonThumbnail(
    localThumb: String,
    remotePath: String,
    localUri: String,
    label: String,
    modifier: Modifier = Modifier,
    serverBaseUrl: String = "",
    serverToken: String = "",
) {
    val context = LocalContext.current
    // The load restarts only when localUri, localThumb or remotePath change; a change to only
    // serverBaseUrl or serverToken keeps the bitmap already produced.
    val bitmap by produceState<Bitmap?>(null, localUri, localThumb, remotePath) {
        // Candidates are the local thumb first and then the remote path; blank entries are
        // dropped, and an identical pair collapses to a single entry.
        value = loadHiResThumbnail(localUri, context, listOf(localThumb, remotePath).filter { it.isNotBlank() }.distinct(), serverBaseUrl, serverToken)
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        val image = bitmap
        // The placeholder icon shows while the load runs and stays whenever it yields null.
        if (image == null) {
            Icon(Icons.Default.Image, contentDescription = label, tint = Color(0xFFADB4BE))
        } else {
            Image(image.asImageBitmap(), contentDescription = label, modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.Crop)
        }
    }
}

@Composable
internal fun FotoYuTreePhoto(path: String, fallbackPath: String, modifier: Modifier, baseUrl: String, authToken: String) {
    // path becomes the first candidate and fallbackPath the second; no local original is given.
    HiResComparisonThumbnail(path, fallbackPath, "", "FotoTree", modifier, baseUrl, authToken)
}

/**
 * The first entry that matches wins; name and alias are compared ignoring case, while id must
 * match exactly.
 */
internal fun findFotoTreeMetadataForRecap(metadata: List<CachedFotoTreeMetadata>, eventKey: String): CachedFotoTreeMetadata? =
    metadata.firstOrNull { it.name.equals(eventKey, true) || it.alias.equals(eventKey, true) || it.id == eventKey }

/** "2026-03-08T06:00:00Z" or "2026-03-08" → "08 Mar 2026"; anything else is shown as given. */
internal fun formatFotoTreeDate(raw: String): String {
    // Only the first ten characters are parsed, so any time and zone part is ignored; a parse
    // failure returns raw unchanged.
    val date = runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(raw.take(10)) }.getOrNull() ?: return raw
    return SimpleDateFormat("dd MMM yyyy", Locale("id", "ID")).format(date)
}
