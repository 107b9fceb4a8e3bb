/*
 * Renders a card for choosing a high-resolution original source, either a single image or a
 * folder, and for starting a check and a bulk send against it. HiResSourceCard receives all its
 * state as MutableState or MutableIntState holders owned by the caller. Its button handlers write
 * straight into those holders, so the surrounding UI recomposes from the same values. Taps launch
 * coroutines on the given scope that call performHiResSync and sendAllPending and pass them the
 * same holders. Whether the license is active gates both actions. Clearing the source first
 * decides whether to call releasePersistableTreePermission, then wipes the in-memory selection and
 * three preference keys, then sets a status message.
 */
package com.mimevex.android

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FolderAutoDetectStore
import com.mimevex.android.data.FotoYuApi
import com.mimevex.android.data.QueueStore
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own: every mutable field is a holder created elsewhere and shared with the
 * caller and with the functions this card calls. Plain values such as compact, matchCount,
 * account, owner and timeFormat are fixed for this instance, so a change to them only shows once a
 * new HiResSourceCard is built. enabled is a holder, but it is read with .value when a sync
 * starts, which passes that moment's Boolean rather than the holder itself.
 */
internal class HiResSourceCard(
    private val compact: Boolean,
    private val scope: CoroutineScope,
    private val enabled: MutableState<Boolean>,
    private val licenseStore: LicenseStore,
    private val account: FotoYuApi.Account?,
    private val auth: AuthStore,
    private val folderStatus: MutableState<String>,
    private val apiStore: ApiConfigStore,
    private val owner: String,
    private val discovered: MutableIntState,
    private val photoCount: MutableIntState,
    private val videoCount: MutableIntState,
    private val prefs: SharedPreferences,
    private val comparisons: MutableState<List<HiResComparisonEntry>>,
    private val context: Context,
    private val history: MutableState<List<HiResHistoryEntry>>,
    private val processed: MutableIntState,
    private val pendingCount: MutableIntState,
    private val lastCheck: MutableState<String>,
    private val timeFormat: SimpleDateFormat,
    private val matchCount: Int,
    private val selectedFolder: MutableState<String>,
    private val selectedFolderPath: MutableState<String>,
    private val selectedPhoto: MutableState<String>,
    private val manualPickForId: MutableState<String?>,
    private val photoLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val folderLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val busy: MutableState<Boolean>,
    private val sendingAll: MutableState<Boolean>,
    private val retryingId: MutableState<String?>,
) {
    /**
     * Calling the instance like a function draws the card. Each .value read below subscribes this
     * composition to that holder, so a write to busy, sendingAll, folderStatus or any of the
     * selection holders redraws the card.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {

                        Column(
                            Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Header row: a fixed-size icon tile on the left and a text column
                            // that fills the rest of the width.
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // clip comes before background so the background is painted inside
                                // the rounded shape; swapping the two would paint square corners
                                // under the clip.
                                Box(
                                    Modifier
                                        .size(40.dp)
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(Color(0xFFEAF2FF)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // A null contentDescription marks the icon as decorative, so
                                    // accessibility services skip it and the title text carries
                                    // the meaning.
                                    Icon(
                                        Icons.Default.FolderOpen,
                                        null,
                                        tint = Color(0xFF2670CF)
                                    )
                                }
                                // weight(1f) gives this column whatever width the 40dp tile
                                // leaves. Long folder paths therefore wrap within the row, up to
                                // the two-line limit set below, instead of pushing the tile out.
                                Column(
                                    Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(3.dp)
                                ) {
                                    Text(
                                        "Folder Original Hi-Res",
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.titleMedium
                                    )
                                    // Shows the current source, checked in a fixed order, so a
                                    // selected folder hides a selected photo when both are set.
                                    Text(
                                        when {
                                            // If both selectedFolder and selectedFolderPath are
                                            // set, the path is shown. If the folder is set but the
                                            // path is blank, the fallback string "Folder dipilih"
                                            // appears instead of an empty line.
                                            selectedFolder.value.isNotBlank() -> selectedFolderPath.value.ifBlank { "Folder dipilih" }
                                            // Reached only when no folder is selected. The stored
                                            // photo string is parsed back into a Uri on every
                                            // recomposition, and fileDisplayName supplies the text
                                            // shown after the prefix.
                                            selectedPhoto.value.isNotBlank() -> "Foto: ${
                                                fileDisplayName(
                                                    context,
                                                    Uri.parse(selectedPhoto.value)
                                                )
                                            }"

                                            else -> "Belum dipilih"
                                        },
                                        color = Color(0xFF697380),
                                        maxLines = 2,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                    // A fixed hint that is the same whatever the selection and in
                                    // both layouts.
                                    Text(
                                        "File original tidak diubah. Pencocokan mengikuti nama file atau nama dasar tanpa ekstensi.",
                                        color = Color(0xFF8A919B),
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                            // The compact layout puts the two pickers in one row and stacks sync
                            // and send-all as full-width buttons below it. The wide layout places
                            // all four buttons side by side.
                            if (compact) {
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // manualPickForId is set to an empty string before the picker
                                    // opens, which replaces any id left from an earlier pick. The
                                    // MIME filter offers images only.
                                    OutlinedButton(
                                        onClick = {
                                            manualPickForId.value = ""
                                            photoLauncher.launch(
                                                arrayOf(
                                                    "image/*",
                                                )
                                            )
                                        },
                                        Modifier.weight(1f),
                                    ) { Text("Pilih foto", maxLines = 1) }
                                    // Opens the folder picker. This is the same handler as in the
                                    // wide layout, so a change here must be made in both places.
                                    OutlinedButton(
                                        onClick = {
                                            runCatching {
                                                // launch can throw, for example when no activity on
                                                // the device handles the request. runCatching turns
                                                // that throw into a status message instead of a
                                                // crash.
                                                folderLauncher.launch(
                                                    null,
                                                )
                                            }
                                                .onFailure {
                                                    // If the exception has no message, string
                                                    // interpolation writes the literal text null after
                                                    // the colon.
                                                    folderStatus.value =
                                                        "Pemilih folder tidak dapat dibuka: ${it.message}"
                                                }
                                        },
                                        Modifier.weight(1f),
                                    ) { Text("Folder", maxLines = 1) }
                                }
                                // The license is checked twice. enabled reads it when the button
                                // is composed, and the coroutine reads it again at tap time, so a
                                // license that becomes inactive before the card redraws still
                                // yields the status message instead of a sync.
                                Button(
                                    onClick = {
                                        scope.launch {
                                            // When the license is inactive, only folderStatus
                                            // changes and performHiResSync is not called.
                                            if (!licenseStore.isActive())
                                                folderStatus.value =
                                                    "Aktifkan lisensi FotoYu untuk tindakan ini."
                                            else
                                                performHiResSync(
                                                    licenseStore,
                                                    account,
                                                    auth,
                                                    prefs,
                                                    context,
                                                    timeFormat,
                                                    owner,
                                                    enabled.value,
                                                    busy,
                                                    folderStatus,
                                                    apiStore,
                                                    discovered,
                                                    photoCount,
                                                    videoCount,
                                                    comparisons,
                                                    history,
                                                    processed,
                                                    pendingCount,
                                                    lastCheck
                                                )
                                        }
                                    },
                                    Modifier.fillMaxWidth(),
                                    enabled = !busy.value && licenseStore.isActive()
                                ) { HiResBusyLabel(busy.value, compact = true) }
                                // Bulk send is enabled only when there is at least one match, no
                                // send is running and the license is active. For example,
                                // matchCount 0 keeps it disabled whatever the other states are.
                                Button(
                                    onClick = {
                                        if (!sendingAll.value) {
                                            // The sendingAll check inside onClick blocks a second
                                            // launch if the holder is already true when the tap
                                            // lands, even when the button has not yet redrawn as
                                            // disabled.
                                            scope.launch {
                                                // sendingAll and retryingId are passed as holders so
                                                // sendAllPending can update them while it runs, and
                                                // this card redraws from those updates.
                                                sendAllPending(
                                                    licenseStore,
                                                    auth,
                                                    prefs,
                                                    context,
                                                    folderStatus,
                                                    apiStore,
                                                    owner,
                                                    history,
                                                    processed,
                                                    pendingCount,
                                                    sendingAll,
                                                    comparisons,
                                                    retryingId
                                                )
                                            }
                                        }
                                    },
                                    Modifier.fillMaxWidth(),
                                    enabled = matchCount > 0 && !sendingAll.value && licenseStore.isActive(),
                                ) { HiResSendAllLabel(matchCount, compact = true, sendingAll = sendingAll.value) }
                            } else {
                                // Wide layout: four buttons of weight 1f share the row equally,
                                // and every label is limited to one line so the row keeps its
                                // height.
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // Same manual photo pick as in the compact layout: the id is
                                    // reset first, then the image-only picker opens.
                                    OutlinedButton(
                                        onClick = {
                                            manualPickForId.value = ""
                                            photoLauncher.launch(
                                                arrayOf(
                                                    "image/*",
                                                )
                                            )
                                        },
                                        Modifier.weight(1f),
                                    ) { Text("Pilih foto", maxLines = 1) }
                                    // Same guarded folder picker as in the compact layout. Any
                                    // launch failure goes to folderStatus.
                                    OutlinedButton(
                                        onClick = {
                                            runCatching {
                                                folderLauncher.launch(
                                                    null,
                                                )
                                            }
                                                .onFailure {
                                                    folderStatus.value =
                                                        "Pemilih folder tidak dapat dibuka: ${it.message}"
                                                }
                                        },
                                        Modifier.weight(1f),
                                    ) { Text("Folder", maxLines = 1) }
                                    // Same license check before performHiResSync as in the compact
                                    // layout. Here the label is the fixed text "Cek" rather than
                                    // HiResBusyLabel, so while busy the button only shows as
                                    // disabled.
                                    OutlinedButton(
                                        onClick = {
                                            scope.launch {
                                                // License is re-read at tap time. An inactive
                                                // license only sets the status message.
                                                if (!licenseStore.isActive())
                                                    folderStatus.value =
                                                        "Aktifkan lisensi FotoYu untuk tindakan ini."
                                                else
                                                    performHiResSync(
                                                        licenseStore,
                                                        account,
                                                        auth,
                                                        prefs,
                                                        context,
                                                        timeFormat,
                                                        owner,
                                                        enabled.value,
                                                        busy,
                                                        folderStatus,
                                                        apiStore,
                                                        discovered,
                                                        photoCount,
                                                        videoCount,
                                                        comparisons,
                                                        history,
                                                        processed,
                                                        pendingCount,
                                                        lastCheck
                                                    )
                                            }
                                        },
                                        Modifier.weight(1f),
                                        enabled = !busy.value && licenseStore.isActive()
                                    ) { Text("Cek", maxLines = 1) }
                                    // Same double guard against overlapping bulk sends, but the
                                    // label gets compact = false.
                                    Button(
                                        onClick = {
                                            if (!sendingAll.value) {
                                                // The coroutine is started only when sendingAll is
                                                // false at tap time.
                                                scope.launch {
                                                    // Receives the same holders as in the compact
                                                    // branch, so progress and history updates show in
                                                    // either layout.
                                                    sendAllPending(
                                                        licenseStore,
                                                        auth,
                                                        prefs,
                                                        context,
                                                        folderStatus,
                                                        apiStore,
                                                        owner,
                                                        history,
                                                        processed,
                                                        pendingCount,
                                                        sendingAll,
                                                        comparisons,
                                                        retryingId
                                                    )
                                                }
                                            }
                                        },
                                        Modifier.weight(1f),
                                        enabled = matchCount > 0 && !sendingAll.value && licenseStore.isActive(),
                                    ) { HiResSendAllLabel(matchCount, compact = false, sendingAll = sendingAll.value) }
                                }
                            }
                            // The clear button appears only while a folder or a photo is selected.
                            // Clearing a photo-only source skips the permission block and still
                            // resets all three selection holders and preference keys.
                            if (selectedFolder.value.isNotBlank() || selectedPhoto.value.isNotBlank()) OutlinedButton(
                                onClick = {
                                    val oldUri = selectedFolder.value;
                                    if (oldUri.isNotBlank()) {
                                        // oldUri is captured before any holder is cleared. The
                                        // release runs only if oldUri differs from the auto-detect
                                        // upload folder URI and no queue item for this owner is in
                                        // one of the three listed statuses. For example, when
                                        // oldUri equals the upload folder URI, the permission is
                                        // kept but the selection is still cleared.
                                        val uploadFolderUri =
                                            FolderAutoDetectStore.config(
                                                context
                                            ).folderUri;
                                        // The tree permission stays while the upload folder or pending uploads still use it
                                        val queuePending = QueueStore(
                                            context,
                                            owner
                                        ).all()
                                            .any { item -> item.status in setOf("Menunggu", "Menyiapkan", "Uploading") }; if (oldUri != uploadFolderUri && !queuePending) releasePersistableTreePermission(
                                        context,
                                        oldUri
                                    )
                                    };
                                    selectedFolder.value =
                                        ""; selectedFolderPath.value = ""; selectedPhoto.value = ""; prefs.edit()
                                    .remove("original_folder_uri").remove("original_folder_path")
                                    .remove("original_photo_uri").apply(); folderStatus.value =
                                        "Sumber original dihapus."
                                },
                                Modifier.fillMaxWidth()
                            ) { Text("Hapus sumber original", maxLines = 1) }
                            // Status text is hidden when blank. A case-insensitive match on
                            // "gagal" or "tidak cocok" switches it to the alternate colour; any
                            // other message uses the muted one.
                            if (folderStatus.value.isNotBlank()) Text(
                                folderStatus.value,
                                color = if (folderStatus.value.contains("gagal", true) || folderStatus.value.contains("tidak cocok", true)) Color(0xFFD23B3B) else Color(0xFF687483),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
    }
}
