/*
 * Renders one hi-res comparison card: a header with the request title and a status pill, two
 * thumbnails side by side (the request photo loaded from the server and the user's local
 * original), a match label with a progress bar, a status chip, a timestamp and a row of actions.
 * All state arrives from the caller as Compose state holders, so the card reads them while it
 * composes and writes to them only through its buttons. The upload and pick buttons both go
 * through requestHiResUploadPhoto, which records this entry's id before opening the picker. The
 * send button launches sendMatchedFile in the caller's scope and hands it every shared holder it
 * needs. All buttons depend on retryingId, and the send button also depends on sendingAll and
 * license access.
 */
package com.mimevex.android

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of a single hi-res comparison card: request vs. original file, match state and actions.
@Composable
internal fun ColumnScope.HiResPageComparisonCard(
    comparison: HiResComparisonEntry,
    compact: Boolean,
    retryingId: MutableState<String?>,
    manualPickForId: MutableState<String?>,
    photoLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    licenseStore: LicenseStore,
    sendingAll: MutableState<Boolean>,
    scope: CoroutineScope,
    comparisons: MutableState<List<HiResComparisonEntry>>,
    auth: AuthStore,
    prefs: SharedPreferences,
    context: Context,
    apiStore: ApiConfigStore,
    folderStatus: MutableState<String>,
    owner: String,
    history: MutableState<List<HiResHistoryEntry>>,
    localHiResEventLookup: MutableState<Map<String, String>>,
    processed: MutableIntState,
    pendingCount: MutableIntState,
    hiResImageToken: String,
    sent: Boolean,
    matched: Boolean,
    timeFormat: SimpleDateFormat,
    statusBg: Color,
    statusFg: Color,
) {
    // Compact mode uses 12dp of padding instead of 16dp. The same flag later shrinks the thumbnail
    // height cap and swaps the button layout.
    Column(
        modifier = Modifier.padding(if (compact) 12.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A weight of 1f lets the title column take all the width the status pill leaves, so
            // the pill keeps its natural size and a long title wraps instead of pushing the pill
            // off the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    "PERMINTAAN HI-RES",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFF89919C),
                    fontSize = 9.sp,
                )
                Text(
                    comparison.title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                )
            }
            // The pill colours come from the caller as statusBg and statusFg, so the mapping from
            // status to colour lives outside this card.
            Surface(
                color = statusBg,
                shape = RoundedCornerShape(30.dp),
            ) {
                // The semantics modifier sets a content description that puts a fixed label before
                // the raw status text, so screen readers announce what the pill means and not just
                // the bare word.
                Text(
                    comparison.status,
                    modifier = Modifier
                        .padding(horizontal = 10.dp, vertical = 5.dp)
                        .semantics { contentDescription = "Status hi-res: ${comparison.status}" },
                    color = statusFg,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // The two columns have equal weight, so the request and original thumbnails always get the
        // same width, with the arrow glyph sitting between them at its natural size.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Text("FOTO DI FOTOYU", style = MaterialTheme.typography.labelSmall, color = Color(0xFF858D98), fontSize = 9.sp)
                // Only the request side is given a server base URL and image token, because its
                // picture comes from the server path or the cached request thumbnail. Its localUri
                // is deliberately left empty.
                HiResComparisonThumbnail(
                    localThumb = comparison.requestThumb,
                    remotePath = comparison.requestSourceUrl,
                    localUri = "",
                    label = "Foto di FotoYu",
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 26.dp, max = if (compact) 94.dp else 110.dp),
                    serverBaseUrl = apiStore.baseUrl(),
                    serverToken = hiResImageToken,
                )
                Text(comparison.title, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold, maxLines = 2)
            }
            Text("↔", style = MaterialTheme.typography.titleLarge, color = Color(0xFF8B94A0))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Text("FILE ASLI KAMU", style = MaterialTheme.typography.labelSmall, color = Color(0xFF858D98), fontSize = 9.sp)
                // The original side passes only the local URI and no server settings, so this
                // thumbnail is always resolved from the device file the user picked.
                HiResComparisonThumbnail(
                    localThumb = "",
                    remotePath = "",
                    localUri = comparison.originalUri,
                    label = "Foto original",
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 26.dp, max = if (compact) 94.dp else 110.dp),
                )
                // An entry with no original chosen yet has a blank originalName, so the fallback
                // text is shown instead of an empty line.
                Text(
                    comparison.originalName.ifBlank { "Belum ada file original" },
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                )
            }
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // The branches are checked in order. If sent or matched is true, the label reads 100%
            // whatever the status says, so an entry with sent=true and matched=false still shows
            // "100% cocok". Only the exact status "Tidak cocok" gives 0%, and every other status
            // falls through to "Belum cocok".
            Text(
                when {
                    sent || matched -> "100% cocok"
                    comparison.status == "Tidak cocok" -> "0% cocok"
                    else -> "Belum cocok"
                },
                style = MaterialTheme.typography.labelMedium,
                color = statusFg,
                fontWeight = FontWeight.Bold,
            )
            // The bar is driven by matched alone and only ever takes the values 1 or 0, with no
            // partial progress. Its fill colour switches between green and grey on the same flag.
            LinearProgressIndicator(
                progress = { if (matched) 1f else 0f },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(5.dp)
                    .clip(CircleShape),
                color = if (matched) Color(0xFF22B957) else Color(0xFFD8DDE4),
                trackColor = Color(0xFFEDF0F4),
            )
        }
        // The chip background is green when the entry is sent or matched, and amber for every
        // other state.
        Surface(
            color = if (sent) Color(0xFFEAF8EF) else if (matched) Color(0xFFEAF8EF) else Color(0xFFFFF7E8),
            shape = RoundedCornerShape(8.dp),
        ) {
            // Sent outranks matched, and matched outranks the exact "Tidak cocok" status. Anything
            // else is shown as waiting for confirmation.
            Text(
                when {
                    sent -> "Dikirim"
                    matched -> "Cocok"
                    comparison.status == "Tidak cocok" -> "Tidak cocok"
                    else -> "Menunggu konfirmasi"
                },
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFF6A665F),
            )
        }
        // comparison.time is passed to Date(long), so it is read as milliseconds since the epoch
        // and formatted with the caller's SimpleDateFormat.
        Text(
            timeFormat.format(Date(comparison.time)),
            style = MaterialTheme.typography.labelSmall,
            color = Color(0xFF858D98),
        )
        // In compact mode the three buttons share the row equally with short one-line labels. The
        // wide layout aligns them to the end of the row with fixed 6dp spacers.
        if (compact) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The upload and pick buttons run the same handler, so both open the same picker.
                // They are disabled once the entry is sent, and also while any send holds
                // retryingId, not just a send for this card.
                OutlinedButton(
                    onClick = { requestHiResUploadPhoto(comparison, photoLauncher, manualPickForId) },
                    modifier = Modifier.weight(1f),
                    enabled = !sent && retryingId.value == null,
                ) {
                    Text("1. Upload", maxLines = 1)
                }
                OutlinedButton(
                    onClick = { requestHiResUploadPhoto(comparison, photoLauncher, manualPickForId) },
                    modifier = Modifier.weight(1f),
                    enabled = !sent && retryingId.value == null,
                ) {
                    Text("2. Pilih", maxLines = 1)
                }
                // The send button needs all of the following: the status is exactly "Cocok", no
                // send is in progress, no batch send is running, and the license store reports
                // access. The purchased flag is read again when the coroutine starts instead of
                // reusing the value from composition.
                Button(
                    onClick = {
                        scope.launch {
                            sendMatchedFile(
                                entry = comparison,
                                purchased = licenseStore.hasAccess(),
                                retryingId = retryingId,
                                comparisons = comparisons,
                                auth = auth,
                                prefs = prefs,
                                context = context,
                                apiStore = apiStore,
                                folderStatus = folderStatus,
                                owner = owner,
                                history = history,
                                localHiResEventLookup = localHiResEventLookup,
                                processed = processed,
                                pendingCount = pendingCount,
                            )
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = comparison.status == "Cocok" && retryingId.value == null && !sendingAll.value && licenseStore.hasAccess(),
                ) {
                    // The button shows a short busy marker only when retryingId holds this card's
                    // id. Other cards keep their normal label but stay disabled because retryingId
                    // is not null.
                    Text(if (retryingId.value == comparison.id) "..." else "3. Kirim", maxLines = 1)
                }
            }
        } else {
            // The wide layout has the same three actions, enabled under the same conditions, with
            // longer labels.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(
                    onClick = { requestHiResUploadPhoto(comparison, photoLauncher, manualPickForId) },
                    enabled = !sent && retryingId.value == null,
                ) {
                    Text("1. Upload file")
                }
                Spacer(Modifier.width(6.dp))
                OutlinedButton(
                    onClick = { requestHiResUploadPhoto(comparison, photoLauncher, manualPickForId) },
                    enabled = !sent && retryingId.value == null,
                ) {
                    Text("2. Pilih file copy")
                }
                Spacer(Modifier.width(6.dp))
                // This call is the same sendMatchedFile call used in compact mode, launched in the
                // caller's scope so the send outlives the click handler.
                Button(
                    onClick = {
                        scope.launch {
                            sendMatchedFile(
                                entry = comparison,
                                purchased = licenseStore.hasAccess(),
                                retryingId = retryingId,
                                comparisons = comparisons,
                                auth = auth,
                                prefs = prefs,
                                context = context,
                                apiStore = apiStore,
                                folderStatus = folderStatus,
                                owner = owner,
                                history = history,
                                localHiResEventLookup = localHiResEventLookup,
                                processed = processed,
                                pendingCount = pendingCount,
                            )
                        }
                    },
                    enabled = comparison.status == "Cocok" && retryingId.value == null && !sendingAll.value && licenseStore.hasAccess(),
                ) {
                    // The busy label follows the same rule as in compact mode and is matched
                    // against this card's id.
                    Text(if (retryingId.value == comparison.id) "Mengirim..." else "3. Kirim Hi-Res")
                }
            }
        }
    }
}

/**
 * Opens the picker for one entry. The launcher takes an array of MIME types and returns one
 * optional Uri, so the result callback gets no entry id and must read it from manualPickForId.
 */
private fun requestHiResUploadPhoto(
    comparison: HiResComparisonEntry,
    photoLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    manualPickForId: MutableState<String?>,
) {
    // The id has to be stored before the launch. If it is not, the result callback could read a
    // stale or null id and attach the chosen file to the wrong entry.
    manualPickForId.value = comparison.id
    // The picker is limited to the single MIME type returned by photoMediaMimeType.
    photoLauncher.launch(arrayOf(photoMediaMimeType()))
}
