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

// Body of the "found by" analytics card on the dashboard.
private class DashboardCardContent(
    private val wide: Boolean,
    private val auth: AuthStore,
    private val scope: CoroutineScope,
    private val apiStore: ApiConfigStore,
    private val analyticsMessage: MutableState<String>,
    private val analyticsJob: MutableState<Job?>,
    private val analyticsLoading: MutableState<Boolean>,
    private val foundBy: MutableState<FotoYuApi.FoundByStats>,
    private val analyticsLastUpdated: MutableState<Long>,
) {
    /**
     * Takes the card's ColumnScope but lays out its own Column inside it. That Column controls the
     * padding and spacing.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // Wide layouts get 18 dp of padding and compact ones 14 dp. Spacing between sections is 12
        // dp in both.
        Column(
            Modifier.padding(if (wide) 18.dp else 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 lets the title column take the leftover width, so the refresh button
                // keeps its size and stays on the right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        "✥  Analisis FotoYu — Ditemukan Oleh",
                        color = Color(0xFF172B4D),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "Pembaruan otomatis setiap 15 detik",
                        color = Color(0xFF697586),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Disabled while a load is running so taps cannot start overlapping refreshes. The
                // same state also drives the button's label.
                TextButton(
                    enabled = !analyticsLoading.value,
                    onClick = {
                        refreshAnalytics(auth, scope, analyticsMessage, analyticsJob, analyticsLoading, apiStore, foundBy, analyticsLastUpdated)
                    },
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) {
                    DashboardRefreshLabel(analyticsLoading)
                }
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // All three tiles read the same foundBy snapshot. Replacing foundBy.value
                // recomposes them together, so the counts stay in step.
                FoundByCard("＋", foundBy.value.accuracy5Plus.toString(), "Akurasi 5+")
                FoundByCard("−", foundBy.value.accuracy5Minus.toString(), "Akurasi 5−")
                FoundByCard("✓", foundBy.value.confirmed.toString(), "Konfirmasi")
            }

            // Shows photoCount from the same stats object as the tiles, so it changes with the
            // same refresh.
            Text(
                "Total foto hari ini: ${foundBy.value.photoCount}",
                color = Color(0xFF344054),
                fontWeight = FontWeight.SemiBold,
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weighted so a long status message wraps inside the row instead of pushing the
                // timestamp off the card.
                Text(analyticsMessage.value, Modifier.weight(1f), color = Color(0xFF697586), style = MaterialTheme.typography.labelSmall)
                // Zero means no successful refresh has happened yet, so the time label is left out
                // rather than showing the epoch time.
                if (analyticsLastUpdated.value > 0L) {
                    Text(
                        SimpleDateFormat("HH:mm:ss", Locale("id", "ID")).format(Date(analyticsLastUpdated.value)),
                        color = Color(0xFF697586),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }

}
