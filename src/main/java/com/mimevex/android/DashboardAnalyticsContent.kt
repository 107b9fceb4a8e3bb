/*
 * Builds the content of the dashboard card that shows the "found by" analytics. The function
 * returns a composable lambda that reads the shared MutableState holders each time it composes.
 * The header's refresh button passes those same holders, along with auth, scope and apiStore, to
 * refreshAnalytics. Until analyticsLoaded is true, the three count cards and the photo total show
 * a dash instead of a number. The footer shows analyticsMessage, and also the last-update time
 * once analyticsLastUpdated is above zero.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FotoYuApi

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The caller supplies the Column scope by invoking the returned lambda. The only effect of wide is
 * the padding: 18 dp when wide, 14 dp otherwise.
 */
internal fun dashboardAnalyticsContent(
    wide: Boolean,
    auth: AuthStore,
    analyticsMessage: MutableState<String>,
    scope: CoroutineScope,
    apiStore: ApiConfigStore,
    foundBy: MutableState<FotoYuApi.FoundByStats>,
    analyticsLoaded: MutableState<Boolean>,
    analyticsJob: MutableState<Job?>,
    analyticsLoading: MutableState<Boolean>,
    analyticsLastUpdated: MutableState<Long>,
): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(if (wide) 18.dp else 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives the title column all the width left over beside the button, so the
            // button keeps its natural size at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "✥  Analisis FotoYu — Ditemukan Oleh",
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF172B4D),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text("Pembaruan otomatis setiap 60 detik", color = Color(0xFF697586), style = MaterialTheme.typography.bodySmall)
            }
            // The button is disabled while analyticsLoading is true, so it cannot start another
            // refresh until that flag becomes false again.
            TextButton(
                onClick = {
                    refreshAnalytics(
                        auth,
                        scope,
                        analyticsMessage,
                        analyticsJob,
                        analyticsLoading,
                        apiStore,
                        foundBy,
                        analyticsLoaded,
                        analyticsLastUpdated,
                    )
                },
                enabled = !analyticsLoading.value,
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) { DashboardRefreshLabel(analyticsLoading) }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each card shows its count only when analyticsLoaded is true. Before that it shows
            // "—", even if foundBy already holds numbers, so those numbers are never shown as
            // loaded data.
            FoundByCard(
                icon = "＋",
                value = if (analyticsLoaded.value) foundBy.value.accuracy5Plus.toString() else "—",
                label = "Akurasi 5+",
            )
            FoundByCard(
                icon = "−",
                value = if (analyticsLoaded.value) foundBy.value.accuracy5Minus.toString() else "—",
                label = "Akurasi 5−",
            )
            FoundByCard(
                icon = "✓",
                value = if (analyticsLoaded.value) foundBy.value.confirmed.toString() else "—",
                label = "Konfirmasi",
            )
        }
        // The same analyticsLoaded check applies here, so the line reads "Total foto hari ini: —"
        // until the data has loaded.
        Text(
            "Total foto hari ini: ${if (analyticsLoaded.value) foundBy.value.photoCount.toString() else "—"}",
            color = Color(0xFF344054),
            fontWeight = FontWeight.SemiBold,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the message take the remaining width, which keeps the timestamp at
            // the right end of the row.
            Text(
                analyticsMessage.value,
                modifier = Modifier.weight(1f),
                color = Color(0xFF697586),
                style = MaterialTheme.typography.labelSmall,
            )
            // A value of 0 or below is treated as "never updated", and the timestamp Text is then
            // left out completely.
            if (analyticsLastUpdated.value > 0L) {
                // The value is taken as epoch milliseconds and formatted as a 24-hour clock in the
                // default time zone. For example, 3600000 gives 01:00:00 when the zone is UTC. A
                // new formatter is created on every recomposition.
                val time = SimpleDateFormat("HH:mm:ss", Locale("id", "ID")).format(Date(analyticsLastUpdated.value))
                Text(time, color = Color(0xFF697586), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
