package com.mimevex.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FotoYuApi
import com.mimevex.android.data.QueueStore
import com.mimevex.android.data.UploadHistoryStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay


/** The "Dashboard" page: actions, queue counts, FotoYu "Ditemukan Oleh" analytics, upload recap. */
@Composable
internal fun DashboardPage(shell: MimeVexShellState) {
    val context = shell.context
    val auth = shell.auth
    val apiStore = remember { ApiConfigStore(context) }
    val owner = remember(shell.account.value) { ownerKey(auth) }
    val wide = shell.tablet

    val queueItems = remember { mutableStateOf(emptyList<QueueStore.Item>()) }
    val history = remember { mutableStateOf(emptyList<QueueStore.Item>()) }
    val recapPeriod = remember { mutableStateOf("Semua") }
    val analyticsMessage = remember { mutableStateOf("") }
    val foundBy = remember { mutableStateOf(FotoYuApi.FoundByStats()) }
    val analyticsLoaded = remember { mutableStateOf(false) }
    val analyticsJob = remember { mutableStateOf<Job?>(null) }
    val analyticsLoading = remember { mutableStateOf(false) }
    val analyticsLastUpdated = remember { mutableLongStateOf(0L) }

    // Queue counts and the upload history are read again every few seconds while the page shows.
    LaunchedEffect(owner) {
        while (true) {
            queueItems.value = QueueStore(context, owner).all()
            history.value = UploadHistoryStore(context, owner).all()
            delay(3_000)
        }
    }
    // "Ditemukan Oleh" is refreshed every 60 seconds while the page shows.
    LaunchedEffect(owner) {
        while (true) {
            refreshAnalytics(auth, shell.scope, analyticsMessage, analyticsJob, analyticsLoading, apiStore, foundBy, analyticsLoaded, analyticsLastUpdated)
            delay(60_000)
        }
    }

    val items = queueItems.value
    fun count(status: String, kind: String? = null) = items.count { it.status == status && (kind == null || it.mediaKind == kind) }
    val sessions = uploadSessionSummaries(history.value, recapPeriod.value)
    val completedCount = sessions.sumOf { it.photoCount }
    val totalDuration = sessions.sumOf { it.totalDuration }
    val cardShape = RoundedCornerShape(18.dp)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(if (wide) 24.dp else 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { DashboardActionsItem(wide, shell.licenseStore, shell.onPage, shell.showLicenseRequiredDialog)(this) }
        item {
            DashboardCardItem(
                shell.onPage, wide, count("Menunggu"), count("Menyiapkan"), count("Uploading"),
                count("Selesai", "photo"), count("Selesai", "video"), count("Gagal"), count("Duplikat"),
            ).invoke(this)
        }
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = cardShape,
                colors = CardDefaults.cardColors(containerColor = Color.White),
                border = BorderStroke(1.dp, Color(0xFFE5EAF1)),
                content = dashboardAnalyticsContent(
                    wide, auth, analyticsMessage, shell.scope, apiStore, foundBy, analyticsLoaded,
                    analyticsJob, analyticsLoading, analyticsLastUpdated,
                ),
            )
        }
        item {
            DashboardRecapCard(
                wide, totalDuration, sessions, shell.onPage, recapPeriod, completedCount,
                if (completedCount > 0) totalDuration / completedCount else 0L,
            )(this)
        }
    }
}
