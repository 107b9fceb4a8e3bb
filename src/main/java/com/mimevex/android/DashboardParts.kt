package com.mimevex.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FotoYuApi
import com.mimevex.android.data.QueueStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val indonesian = Locale("id", "ID")

/** A tappable dashboard card: a round icon, a title and a line of explanation. */
@Composable
internal fun DashboardActionCard(
    icon: String,
    title: String,
    subtitle: String,
    tint: Color,
    iconColor: Color,
    accent: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Card(
        modifier = modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = tint),
        border = BorderStroke(1.dp, accent),
    ) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(44.dp).background(Color.White, CircleShape), contentAlignment = Alignment.Center) {
                Text(icon, color = iconColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.weight(1f)) {
                Text(title, color = Color(0xFF172B4D), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, color = Color(0xFF475467), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** One count of the activity summary. */
@Composable
internal fun StatCard(icon: String, label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Column(
        modifier.background(color.copy(alpha = 0.08f), RoundedCornerShape(14.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(icon, color = color, fontWeight = FontWeight.Bold)
        Text(value, color = color, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        Text(label, color = FotoText, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Today's date as "Rabu, 16 Des 2026". */
internal fun todayDateText(): String = SimpleDateFormat("EEEE, d MMM yyyy", indonesian).format(Date())

/** Reads today's "Ditemukan Oleh" counts from FotoYu; a refresh already running is left to finish. */
internal fun refreshAnalytics(
    auth: AuthStore,
    scope: CoroutineScope,
    analyticsMessage: MutableState<String>,
    analyticsJob: MutableState<Job?>,
    analyticsLoading: MutableState<Boolean>,
    apiStore: ApiConfigStore,
    foundBy: MutableState<FotoYuApi.FoundByStats>,
    analyticsLoaded: MutableState<Boolean>,
    analyticsLastUpdated: MutableState<Long>,
) {
    if (analyticsJob.value?.isActive == true) return
    analyticsLoading.value = true
    analyticsMessage.value = "Memuat analisis FotoYu..."
    analyticsJob.value = scope.launch {
        try {
            val result = withContext(Dispatchers.IO) { FotoYuApi.getFoundByToday(apiStore.baseUrl(), auth.token().orEmpty()) }
            if (result.successful && result.stats != null) {
                foundBy.value = result.stats
                analyticsLoaded.value = true
                analyticsLastUpdated.value = System.currentTimeMillis()
            }
            analyticsMessage.value = result.message
        } finally {
            analyticsLoading.value = false
        }
    }
}

/** The same refresh for a caller that keeps no "loaded" flag. */
internal fun refreshAnalytics(
    auth: AuthStore,
    scope: CoroutineScope,
    analyticsMessage: MutableState<String>,
    analyticsJob: MutableState<Job?>,
    analyticsLoading: MutableState<Boolean>,
    apiStore: ApiConfigStore,
    foundBy: MutableState<FotoYuApi.FoundByStats>,
    analyticsLastUpdated: MutableState<Long>,
) = refreshAnalytics(auth, scope, analyticsMessage, analyticsJob, analyticsLoading, apiStore, foundBy, mutableStateOf(false), analyticsLastUpdated)

@Composable
internal fun DashboardRefreshLabel(analyticsLoading: MutableState<Boolean>) {
    if (analyticsLoading.value) {
        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
    } else {
        Text("↻ Refresh", style = MaterialTheme.typography.labelMedium, color = Blue)
    }
}

/** One "Ditemukan Oleh" counter; laid out in a row, so the three share its width. */
@Composable
internal fun RowScope.FoundByCard(icon: String, value: String, label: String) {
    Column(
        Modifier.weight(1f).background(Color(0xFFF5F8FC), RoundedCornerShape(12.dp)).padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(icon, color = Blue, fontWeight = FontWeight.Bold)
        Text(value, color = Color(0xFF172B4D), fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, color = Color(0xFF697586), style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

/** One upload session: the photos finished in it and the time they took. */
internal data class UploadSessionSummary(
    val id: String,
    val startedAt: Long,
    val finishedAt: Long,
    val photoCount: Int,
    val totalDuration: Long,
    val treeNames: List<String>,
) {
    val averageDuration: Long get() = if (photoCount > 0) totalDuration / photoCount else 0L
}

/** The start of a recap period ("Semua", "Hari Ini", "7 Hari", "1 Bulan"); 0 for all. */
internal fun recapPeriodStart(period: String, now: Long = System.currentTimeMillis()): Long {
    val day = Calendar.getInstance().apply {
        timeInMillis = now
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    return when (period) {
        "Hari Ini" -> day.timeInMillis
        "7 Hari" -> day.apply { add(Calendar.DAY_OF_YEAR, -6) }.timeInMillis
        "1 Bulan" -> Calendar.getInstance().apply { timeInMillis = now; add(Calendar.MONTH, -1) }.timeInMillis
        else -> 0L
    }
}

/** Photos finished in the period, grouped by upload session, newest session first. */
internal fun uploadSessionSummaries(history: List<QueueStore.Item>, period: String, now: Long = System.currentTimeMillis()): List<UploadSessionSummary> {
    val start = recapPeriodStart(period, now)
    return history
        .filter { it.status == "Selesai" && it.mediaKind != "video" && (it.completedAt.takeIf { t -> t > 0 } ?: it.updatedAt) >= start }
        .groupBy { it.uploadSessionId.ifBlank { it.id } }
        .map { (id, items) ->
            UploadSessionSummary(
                id = id,
                startedAt = items.minOf { it.uploadSessionStartedAt.takeIf { t -> t > 0 } ?: it.startedAt.takeIf { t -> t > 0 } ?: it.updatedAt },
                finishedAt = items.maxOf { it.completedAt.takeIf { t -> t > 0 } ?: it.updatedAt },
                photoCount = items.size,
                totalDuration = items.sumOf { it.uploadDuration.coerceAtLeast(0L) },
                treeNames = items.map { it.treeName }.filter { it.isNotBlank() }.distinct(),
            )
        }
        .sortedByDescending { it.finishedAt }
}

@Composable
internal fun UploadSessionSummaryCard(summary: UploadSessionSummary) {
    val time = SimpleDateFormat("d MMM yyyy HH:mm", indonesian)
    Column(
        Modifier.fillMaxWidth().background(Color(0xFFF8FAFC), RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            "${time.format(Date(summary.startedAt))} – ${SimpleDateFormat("HH:mm", indonesian).format(Date(summary.finishedAt))}",
            fontWeight = FontWeight.SemiBold, color = Color(0xFF172B4D), style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "${summary.photoCount} foto • durasi ${formatDuration(summary.totalDuration)} • rata-rata ${formatDuration(summary.averageDuration)}",
            color = Color(0xFF475467), style = MaterialTheme.typography.bodySmall,
        )
        if (summary.treeNames.isNotEmpty()) {
            Text(summary.treeNames.joinToString(", "), color = Color(0xFF697586), style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
internal fun SummaryMiniCard(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier.background(Color(0xFFF5F8FC), RoundedCornerShape(12.dp)).padding(12.dp)) {
        Text(label, color = Color(0xFF697586), style = MaterialTheme.typography.labelSmall)
        Text(value, color = Color(0xFF172B4D), fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
    }
}
