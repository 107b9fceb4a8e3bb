/*
 * Shows the upload queue of the signed-in account and keeps it current by re-reading the queue
 * store, the upload speed and the pause flag once a second. From the item list it derives
 * per-status counts, an overall percentage and a remaining-time estimate, then hands them to the
 * header content above the rows. The filter state, which is also passed into that header, decides
 * through queueRowsFor which rows are listed. The ring, details and metric card composables draw
 * parts of the header from plain values.
 */
package com.mimevex.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.QueueStore
import com.mimevex.android.data.UploadRunControl
import com.mimevex.android.data.UploadTelemetry
import kotlinx.coroutines.delay

/**
 * Statuses of items not finished yet. "Selesai", "Gagal" and "Duplikat" are counted separately
 * below, and an item with any other status falls into none of these counts.
 */
private val activeStatuses = setOf("Menunggu", "Menyiapkan", "Uploading")

/** The rows a filter card shows: "Menunggu" covers every item not finished yet. */
internal fun queueRowsFor(filter: String, items: List<QueueStore.Item>): List<QueueStore.Item> =
    if (filter == "Menunggu") items.filter { it.status in activeStatuses } else items.filter { it.status == filter }

/** The "Antrean" page: progress card, the four filter cards and the rows, re-read every second. */
@Composable
internal fun QueuePage(shell: MimeVexShellState) {
    val context = shell.context
    // The store, the item list and the pause flag are scoped to this owner key; when the key
    // changes, the keyed remembers below start over for the new account.
    val owner = ownerKey(AuthStore(context))
    val queueStore = remember(owner) { QueueStore(context, owner) }
    val items = remember(owner) { mutableStateOf(queueStore.all()) }
    val uploadSpeed = remember { mutableStateOf(UploadTelemetry.label(context)) }
    val uploadPaused = remember(owner) { mutableStateOf(UploadRunControl.isPaused(context, owner)) }
    // Not keyed on owner, so the chosen filter survives an account change; it starts on
    // "Menunggu", the unfinished items.
    val filter = remember { mutableStateOf("Menunggu") }
    // Restarts when owner changes and stops when the page leaves composition. The first refresh
    // comes one second after entry; until then, the initial reads from the remembers are shown.
    LaunchedEffect(owner) {
        while (true) {
            delay(1_000)
            items.value = queueStore.all()
            uploadSpeed.value = UploadTelemetry.label(context)
            uploadPaused.value = UploadRunControl.isPaused(context, owner)
        }
    }
    val all = items.value
    val completed = all.count { it.status == "Selesai" }
    val failed = all.count { it.status == "Gagal" }
    val duplicates = all.count { it.status == "Duplikat" }
    val waiting = all.count { it.status in activeStatuses }
    // Each unfinished item adds its own progress and each finished one (done, failed or duplicate)
    // adds 100, followed by integer division by the count. For example, Uploading at 40 plus one
    // Selesai and one Gagal gives (40 + 100 + 100) / 3 = 80.
    val overall = if (all.isEmpty()) 0 else all.sumOf { if (it.status in activeStatuses) it.progress else 100 } / all.size
    // Items that are only "Menunggu" do not make the upload count as active.
    val uploadActive = all.any { it.status == "Menyiapkan" || it.status == "Uploading" }
    val durations = all.filter { it.status == "Selesai" && it.uploadDuration > 0L }.map { it.uploadDuration }
    // The average duration of successful uploads that recorded one, truncated to Long, times the
    // unfinished count. For example, durations 2000 and 4000 with 5 waiting give 3000 × 5 = 15000;
    // with no usable durations the estimate is 0.
    val etaLong = if (durations.isEmpty()) 0L else durations.average().toLong() * waiting
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Same 840 dp breakpoint as the shell; below it, the last row argument turns true.
        val wide = maxWidth >= 840.dp
        val header = QueuePageItemContent(
            wide, overall, completed, uploadActive, waiting > 0, etaLong, items, uploadSpeed,
            uploadPaused, waiting, filter, failed, duplicates, maxWidth,
        )
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The header content is invoked with this item scope as its argument.
            item { header(this) }
            // Rows are keyed by item id, so each row keeps its identity while the list is replaced
            // every second.
            items(queueRowsFor(filter.value, all), key = { it.id }) { item ->
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, BorderGray)) {
                    // Besides the item, the row receives the shared list state and the store
                    // itself.
                    QueueItemContent(item, items, queueStore, !wide)
                }
            }
        }
    }
}

@Composable
internal fun QueueProgressCard(
    progress: Int,
    completed: Int,
    total: Int,
    speed: String,
    status: String,
    estimatedRemaining: Long,
    modifier: Modifier = Modifier,
) {
    // Only wraps the content in a white bordered card with width constraints; every value passes
    // through unchanged.
    Card(modifier, colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, BorderGray)) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            QueueProgressCardContent(progress, completed, total, speed, status, estimatedRemaining)
        }
    }
}

@Composable
internal fun QueueProgressRing(progress: Int, completed: Int, size: Dp) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        // The ring clamps progress to 0..100 while the text below prints the raw value, so 120
        // fills the ring and reads "120%".
        CircularProgressIndicator(
            progress = { progress.coerceIn(0, 100) / 100f },
            modifier = Modifier.size(size),
            color = FotoGreen,
            strokeWidth = 10.dp,
            trackColor = Color(0xFFEDF0F4),
        )
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("$progress%", fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)
            Text("$completed selesai", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
internal fun QueueProgressDetails(
    progress: Int,
    completed: Int,
    total: Int,
    speed: String,
    status: String,
    estimatedRemaining: Long,
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Status: $status", fontWeight = FontWeight.SemiBold)
        Text("$completed dari $total file selesai ($progress%)", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        Text("Kecepatan: $speed", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        // An estimate of zero or less shows "-" instead of a formatted duration.
        Text(
            "Estimasi sisa: ${if (estimatedRemaining > 0L) formatDuration(estimatedRemaining) else "-"}",
            color = Color.Gray,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** One filter card: the status, its count and icon; the selected one gets a border in its colour. */
@Composable
internal fun QueueMetricCard(
    title: String,
    count: Int,
    color: Color,
    background: Color,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole card is the click target; selection changes both the border width (2 dp against 1
    // dp) and its colour.
    Card(
        modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = background),
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) color else BorderGray),
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(icon, contentDescription = null, tint = color)
            Column {
                Text("$count", color = color, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
                Text(title, color = Color(0xFF343A40), style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
