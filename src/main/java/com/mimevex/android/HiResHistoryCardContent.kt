/*
 * Renders the Hi-Res history card in Compose from state owned by the caller: a header with
 * bulk-resend and clear actions, then one row per history entry. The class only keeps the
 * references passed to its constructor and reads them each time invoke runs. Writes to history,
 * comparisons, sendingAll or retryingId, from the launched coroutines or the row buttons,
 * therefore cause the card to recompose. Sending runs in scope through runHiResRetries and
 * retryHiResTask, which receive the same stores and states. Clearing and deleting update history
 * first and then persist it for owner.
 */
package com.mimevex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date

/** Isi kartu Riwayat Hi-Res: maksimal 30 entri terakhir dengan tombol kirim ulang dan hapus. */
private class HiResHistoryCardContent(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val enabled: androidx.compose.runtime.MutableState<Boolean>,
    private val licenseStore: LicenseStore,
    private val account: com.mimevex.android.data.FotoYuApi.Account,
    private val auth: com.mimevex.android.data.AuthStore,
    private val folderStatus: androidx.compose.runtime.MutableState<String>,
    private val apiStore: com.mimevex.android.data.ApiConfigStore,
    private val owner: String,
    private val discovered: androidx.compose.runtime.MutableIntState,
    private val photoCount: androidx.compose.runtime.MutableIntState,
    private val videoCount: androidx.compose.runtime.MutableIntState,
    private val prefs: android.content.SharedPreferences,
    private val comparisons: androidx.compose.runtime.MutableState<List<HiResComparisonEntry>>,
    private val context: android.content.Context,
    private val history: androidx.compose.runtime.MutableState<List<HiResHistoryEntry>>,
    private val processed: androidx.compose.runtime.MutableIntState,
    private val pendingCount: androidx.compose.runtime.MutableIntState,
    private val lastCheck: androidx.compose.runtime.MutableState<String>,
    private val timeFormat: SimpleDateFormat,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val sendingAll: androidx.compose.runtime.MutableState<Boolean>,
    private val retryingId: androidx.compose.runtime.MutableState<String?>,
) {
    /**
     * invoke emits composable UI, so it must be called from a composable context.
     */
    @androidx.compose.runtime.Composable
    operator fun invoke() {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Header: "Riwayat Hi-Res" + tombol "Kirim Semua" (kirim ulang semua yang belum terkirim) dan "Bersihkan".
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Riwayat Hi-Res", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Status is compared case-insensitively, so "terkirim" also counts as sent. An
                // empty history yields false, which disables the button.
                val anyPending = history.value.any { !it.status.equals("Terkirim", true) }
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // The lambdas let runHiResRetries drive sendingAll and retryingId.
                            // This disables this button and every per-entry "Kirim Sekarang"
                            // button while the bulk run marks an entry as retrying.
                            runHiResRetries(licenseStore, account, auth, prefs, context, timeFormat, owner,
                                enabled, busy, folderStatus, apiStore, discovered, photoCount, videoCount,
                                comparisons, history, processed, pendingCount, lastCheck,
                                onSendingAll = { sendingAll.value = it }, onRetrySelectedId = { retryingId.value = it },
                            )
                        }
                    },
                    enabled = anyPending && !sendingAll.value,
                ) {
                    Text("Kirim Semua")
                }
                // In-memory state is emptied before the stored copy, so the list disappears
                // immediately, whatever clearHiResHistory does.
                TextButton(onClick = { history.value = emptyList(); clearHiResHistory(context, owner) }, enabled = history.value.isNotEmpty()) {
                    Icon(Icons.Default.Delete, null, modifier = Modifier.size(14.dp)); Text("Bersihkan")
                }
            }
        }
        if (history.value.isEmpty()) Text("Belum ada riwayat Hi-Res.", style = MaterialTheme.typography.bodySmall, color = Color(0xFF7A8088))

        // Only the first 30 entries in list order get a row. Further entries stay in history and
        // still count toward anyPending and the Bersihkan button.
        history.value.take(30).forEach { entry ->
            val sent = entry.status.equals("Terkirim", true)
            // Per entri: thumbnail kecil, titik status berwarna dan 3 baris teks.
            val comparison = comparisons.value.firstOrNull { it.contentId == entry.contentId }
            // Falls back to an empty string when no comparison shares the contentId or its
            // requestThumb is null. A blank value then shows the placeholder icon instead of
            // loading an image.
            val thumb = comparison?.requestThumb ?: ""
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(46.dp).clip(RoundedCornerShape(7.dp)).background(Color(0xFFF1F3F6)), contentAlignment = Alignment.Center) {
                    if (thumb.isNotBlank()) AsyncImage(model = thumb, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                    else Icon(Icons.Default.Image, null, tint = Color(0xFFADB4BE))
                }
                // Green means sent, a case-insensitive match. Amber is used only for an exact,
                // case-sensitive "Menunggu original". Red covers every other status, for example
                // "menunggu original" in lower case.
                Box(Modifier.size(8.dp).clip(CircleShape).background(if (sent) Color(0xFF22B957) else if (entry.status == "Menunggu original") Color(0xFFF0AA37) else Color(0xFFE34D4D)))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(entry.title, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    // entry.time is passed to Date(long), so it is read as epoch milliseconds and
                    // rendered with the shared timeFormat.
                    Text(timeFormat.format(Date(entry.time)), style = MaterialTheme.typography.labelSmall, color = Color(0xFF858D98))
                    Text(entry.status, style = MaterialTheme.typography.labelSmall, color = if (sent) Color(0xFF198C46) else Color(0xFF7A8088))
                }
                // Sent entries get no resend button, only Hapus.
                if (!sent) {
                    // Enabled only while no entry is retrying and the license is active, so at
                    // most one per-entry retry can be started at a time across all rows.
                    // setRetrying lets retryHiResTask set and clear that shared id.
                    TextButton(
                        onClick = { scope.launch { retryHiResTask(entry, licenseStore, account, auth, prefs, context, timeFormat, owner, enabled, busy, folderStatus, apiStore, discovered, photoCount, videoCount, comparisons, history, processed, pendingCount, lastCheck, setRetrying = { retryingId.value = it }) } },
                        enabled = retryingId.value == null && licenseStore.isActive(),
                    ) { Text("Kirim Sekarang") }
                }
                // Hapus entri dari daftar riwayat lokal.
                TextButton(onClick = {
                    val next = history.value.filterNot { it.contentId == entry.contentId }
                    history.value = next
                    saveHiResHistory(context, owner, next)
                }, contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)) { Text("Hapus", color = Color(0xFFD92D20)) }
            }
            // A divider follows every row, including the last one shown.
            HorizontalDivider(color = Color(0xFFEDEFF2))
        }
    }
    }
}
