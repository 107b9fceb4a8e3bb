/*
 * Renders the Hi-Res history panel of a Compose screen: a header with a bulk refresh action and a
 * clear action, then one row per history entry with a thumbnail, a status dot, the title, the
 * time, the status text, and per-entry retry and remove buttons. The class is built once with
 * every state holder and store that the Hi-Res workflow shares. Its invoke reads history,
 * comparisons, sendingAll and retryingId to decide what to draw and which buttons are enabled.
 * Each button either changes those holders directly or launches refreshHiResState or
 * retryHiResEntry in the supplied coroutine scope, passing them the same holders so their writes
 * redraw this column. Deletions are written to storage through clearHiResHistory or
 * saveHiResHistory, keyed by owner, right after the in-memory list changes.
 */
package com.mimevex.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ClearAll
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FotoYuApi
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Most constructor parameters are only forwarded to refreshHiResState and retryHiResEntry; only
 * scope, history, comparisons, sendingAll, retryingId, licenseStore, context, owner and timeFormat
 * are used directly. Because the holders are MutableState or MutableIntState, reads during invoke
 * subscribe the composition, and later writes from the launched coroutines trigger a redraw.
 */
internal class HiResHistoryColumnContent(
    private val scope: CoroutineScope,
    private val enabled: MutableState<Boolean>,
    private val licenseStore: LicenseStore,
    private val account: FotoYuApi.Account?,
    private val auth: AuthStore,
    private val folderStatus: MutableState<String>,
    private val apiStore: ApiConfigStore,
    private val owner: String?,
    private val discovered: MutableIntState,
    private val photoCount: MutableIntState,
    private val videoCount: MutableIntState,
    private val localHiResEventLookup: MutableState<Map<String, String>>,
    private val context: Context,
    private val hiResFotoTreeMetadata: MutableState<List<CachedFotoTreeMetadata>>,
    private val eventHiResCounts: MutableState<Map<String, Int>>,
    private val prefs: SharedPreferences,
    private val comparisons: MutableState<List<HiResComparisonEntry>>,
    private val history: MutableState<List<HiResHistoryEntry>>,
    private val processed: MutableIntState,
    private val pendingCount: MutableIntState,
    private val lastCheck: MutableState<String>,
    private val timeFormat: SimpleDateFormat,
    private val busy: MutableState<Boolean>,
    private val sendingAll: MutableState<Boolean>,
    private val retryingId: MutableState<String?>
) {

    /**
     * invoke lets an instance be called like a composable from inside an existing Column, and
     * with(col) makes the caller's ColumnScope the receiver for the whole body.
     */
    @Composable
    operator fun invoke(col: ColumnScope): Unit = with(col) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // SpaceBetween pins the title to the start and the action buttons to the end of
                // the header row.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "Riwayat Hi-Res",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // hasUnsent is recomputed on each recomposition from the full history,
                        // comparing status to "Terkirim" case-insensitively. For example, statuses
                        // ["Terkirim", "Gagal"] give true, while an empty list or all "Terkirim"
                        // give false, which disables refresh.
                        val hasUnsent = history.value.any { !it.status.equals("Terkirim", ignoreCase = true) }
                        // Refresh is enabled only when something is unsent and sendingAll is
                        // false, so this button cannot start a second bulk run while that flag is
                        // set. The flag itself is passed on to refreshHiResState.
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    // The call runs in the screen's scope rather than the click
                                    // handler, so it outlives this recomposition. It receives
                                    // every shared holder, and anything it writes to history,
                                    // comparisons or the counters redraws this panel.
                                    refreshHiResState(
                                        licenseStore = licenseStore,
                                        account = account,
                                        auth = auth,
                                        prefs = prefs,
                                        context = context,
                                        timeFormat = timeFormat,
                                        owner = owner,
                                        enabled = enabled,
                                        busy = busy,
                                        folderStatus = folderStatus,
                                        apiStore = apiStore,
                                        discovered = discovered,
                                        photoCount = photoCount,
                                        videoCount = videoCount,
                                        localHiResEventLookup = localHiResEventLookup,
                                        hiResFotoTreeMetadata = hiResFotoTreeMetadata,
                                        eventHiResCounts = eventHiResCounts,
                                        comparisons = comparisons,
                                        history = history,
                                        processed = processed,
                                        pendingCount = pendingCount,
                                        lastCheck = lastCheck,
                                        sendingAll = sendingAll,
                                        retryingId = retryingId
                                    )
                                }
                            },
                            enabled = hasUnsent && !sendingAll.value
                        ) {
                            Icon(Icons.Default.Refresh, contentDescription = null)
                        }
                        // Clear empties the in-memory list first so the panel updates at once,
                        // then clearHiResHistory removes the stored copy for this owner. The
                        // button is disabled when the list is already empty.
                        TextButton(
                            onClick = {
                                history.value = emptyList()
                                clearHiResHistory(context, owner)
                            },
                            enabled = history.value.isNotEmpty()
                        ) {
                            Icon(Icons.Default.Delete, contentDescription = null)
                        }
                    }
                }
                // With an empty history this message shows under the header, and both header
                // buttons are disabled, because hasUnsent is false and isNotEmpty is false.
                if (history.value.isEmpty()) {
                    Text(
                        "Belum ada riwayat Hi-Res.",
                        color = Color(0xFF7A8088),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Only the first 30 entries are drawn, in list order. hasUnsent and the clear
                // button still look at the whole list, so an unsent entry at index 30 or later
                // enables refresh without having a visible row.
                history.value.take(30).forEach { entry ->
                    val sent = entry.status.equals("Terkirim", ignoreCase = true)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp),
                        horizontalArrangement = Arrangement.spacedBy(9.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The thumbnail comes from the first comparison with the same contentId.
                        // This is a linear search per row, so up to 30 scans of the comparison
                        // list run on each recomposition.
                        val byContent = comparisons.value.firstOrNull { it.contentId == entry.contentId }
                        // A missing comparison or a null requestThumb both collapse to an empty
                        // string, which the isNotBlank check below treats as no image.
                        val thumbnail: String = byContent?.requestThumb ?: ""
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .clip(RoundedCornerShape(7.dp))
                                .background(Color(0xFFF1F3F6)),
                            contentAlignment = Alignment.Center
                        ) {
                            // isNotBlank also rejects a whitespace-only URL, which falls back to
                            // the placeholder icon. A real URL is loaded by AsyncImage and cropped
                            // to fill the 34dp rounded box.
                            if (thumbnail.isNotBlank()) {
                                AsyncImage(
                                    model = thumbnail,
                                    contentDescription = "Thumbnail ${entry.title}",
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            } else {
                                Icon(
                                    Icons.Default.Image,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = Color(0xFFADB4BE)
                                )
                            }
                        }
                        // The dot uses the sent colour when the case-insensitive "Terkirim" check
                        // passes. It uses its own colour only for a status exactly equal to
                        // "Menunggu original", and every other status gets the last colour.
                        // Because the when is case-sensitive, "menunggu original" in lower case
                        // falls through to the last colour.
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(
                                    if (sent) Color(0xFF22B957) else when (entry.status) {
                                        "Menunggu original" -> Color(0xFFF0AA37)
                                        else -> Color(0xFFE34D4D)
                                    }
                                )
                        )
                        // weight(1f) gives the text column all the width left between the dot and
                        // the trailing buttons. The single-line title keeps each row at a steady
                        // height.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(3.dp)
                        ) {
                            Text(
                                entry.title,
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1
                            )
                            // entry.time goes to Date(long), so it is read as milliseconds since
                            // the epoch. The shared timeFormat decides the pattern and the time
                            // zone shown.
                            Text(
                                timeFormat.format(Date(entry.time)),
                                color = Color(0xFF858D98),
                                style = MaterialTheme.typography.labelSmall
                            )
                            Text(
                                entry.status,
                                color = if (sent) Color(0xFF198C46) else Color(0xFF7A8088),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                        // The retry button exists only for rows whose status is not "Terkirim", so
                        // a sent row shows just the remove button.
                        if (!sent) {
                            // Retry is enabled only while retryingId is null and
                            // licenseStore.hasAccess() returns true. As a result, one retry in
                            // flight disables the retry button on every row.
                            TextButton(
                                onClick = {
                                    scope.launch {
                                        // retryHiResEntry gets the entry and the same holders as
                                        // the bulk refresh, except sendingAll. The retry gating
                                        // looks only at retryingId, and the refresh gating looks
                                        // only at sendingAll.
                                        retryHiResEntry(
                                            entry,
                                            licenseStore = licenseStore,
                                            account = account,
                                            auth = auth,
                                            prefs = prefs,
                                            context = context,
                                            timeFormat = timeFormat,
                                            owner = owner,
                                            enabled = enabled,
                                            busy = busy,
                                            folderStatus = folderStatus,
                                            apiStore = apiStore,
                                            discovered = discovered,
                                            photoCount = photoCount,
                                            videoCount = videoCount,
                                            localHiResEventLookup = localHiResEventLookup,
                                            hiResFotoTreeMetadata = hiResFotoTreeMetadata,
                                            eventHiResCounts = eventHiResCounts,
                                            comparisons = comparisons,
                                            history = history,
                                            processed = processed,
                                            pendingCount = pendingCount,
                                            lastCheck = lastCheck,
                                            retryingId = retryingId
                                        )
                                    }
                                },
                                enabled = retryingId.value == null && licenseStore.hasAccess()
                            ) {
                                Icon(Icons.Default.Refresh, contentDescription = null)
                            }
                        }
                        // Removal filters by contentId, so every history entry sharing this row's
                        // contentId is dropped, not only the clicked row. The new list is assigned
                        // to the state first and then persisted with saveHiResHistory. For
                        // example, two entries with the same contentId both disappear on one
                        // click.
                        TextButton(
                            onClick = {
                                val next = history.value.filterNot { it.contentId == entry.contentId }
                                history.value = next
                                saveHiResHistory(context, owner, next)
                            },
                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)
                        ) {
                            Icon(Icons.Default.ClearAll, contentDescription = null)
                        }
                    }
                    // A divider follows every drawn row, including the last of the 30.
                    HorizontalDivider(color = Color(0xFFEDEFF2))
                }
            }
        }
}
