/*
 * Builds the bodies of two dashboard cards in Jetpack Compose: an upload summary and a "found by"
 * analytics panel. The summary only shows the integer counters it was built with. The analytics
 * body reads Compose MutableState holders that it shares with its caller, so reading each .value
 * during composition makes it recompose when another writer updates them. Its refresh button
 * passes every holder, together with the auth and API stores, to refreshAnalytics, and the loading
 * flag keeps the button disabled while a refresh is marked in progress.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FotoYuApi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The counters are plain vals rather than state, so showing new counts means building a new
 * instance.
 */
internal class DashboardCardContent(
    private val wide: Boolean,
    private val waiting: Int,
    private val preparing: Int,
    private val uploading: Int,
    private val photoDone: Int,
    private val videoDone: Int,
    private val failed: Int,
    private val duplicate: Int
) {
    /**
     * Declared as an extension on ColumnScope, so callers must invoke it with a ColumnScope
     * receiver, for example via run or with on the instance inside a column's content lambda.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Uses 18dp of padding on wide layouts and 14dp otherwise, the same rule the analytics
        // card applies.
        Column(modifier = Modifier.padding(if (wide) 18.dp else 14.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives the title column all the width left after the 8dp spacer and the
                // date text, so a long title wraps instead of pushing the date out of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Ringkasan aktivitas", color = Color(0xFF172B4D), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
                    Text("Status upload MimeVex hari ini", color = Color(0xFF697586), style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.width(8.dp))
                Text(todayDateText(), color = Blue, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
            }
            Spacer(Modifier.height(14.dp))
            // On wide layouts all four stat cards share one row. Each has weight 1f, so each gets
            // a quarter of the width that remains after the three 10dp gaps.
            if (wide) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    StatCard("▣", "Foto Berhasil", photoDone.toString(), Color(0xFF138AF4), Modifier.weight(1f))
                    StatCard("▮", "Video Berhasil", videoDone.toString(), Color(0xFF8B5CF6), Modifier.weight(1f))
                    StatCard("×", "Gagal", failed.toString(), Color(0xFFE04455), Modifier.weight(1f))
                    StatCard("◫", "Duplikat", duplicate.toString(), Color(0xFFDC8A24), Modifier.weight(1f))
                }
            } else {
                // On narrow layouts the cards are split into two rows of two, in the same order as
                // the wide layout. Each card gets half the row width less one 10dp gap.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    StatCard("▣", "Foto Berhasil", photoDone.toString(), Color(0xFF138AF4), Modifier.weight(1f))
                    StatCard("▮", "Video Berhasil", videoDone.toString(), Color(0xFF8B5CF6), Modifier.weight(1f))
                }
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    StatCard("×", "Gagal", failed.toString(), Color(0xFFE04455), Modifier.weight(1f))
                    StatCard("◫", "Duplikat", duplicate.toString(), Color(0xFFDC8A24), Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(10.dp))
            // The queue counts are interpolated exactly as given, with no clamping or formatting,
            // so zero or negative values are printed as they are.
            Text(
                "Menunggu $waiting • Menyiapkan $preparing • Uploading $uploading",
                color = Color(0xFF697586),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

// Body of the "found by" analytics card on the dashboard.
private class DashboardAnalyticsCardContent(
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
     * Every value this body shows comes from the shared MutableState fields, so any write to them
     * by refreshAnalytics or another holder triggers recomposition here.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            Modifier.padding(if (wide) 18.dp else 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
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
                // While analyticsLoading is true, the button is disabled, so a tap cannot start
                // another refresh during one that is marked in progress.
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
                // The three counts, and the photo total below them, come from whichever
                // FoundByStats object foundBy currently holds. Replacing that object redraws all
                // four values together.
                FoundByCard("＋", foundBy.value.accuracy5Plus.toString(), "Akurasi 5+")
                FoundByCard("−", foundBy.value.accuracy5Minus.toString(), "Akurasi 5−")
                FoundByCard("✓", foundBy.value.confirmed.toString(), "Konfirmasi")
            }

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
                // Weight 1f lets the message take all the free width, which keeps the timestamp at
                // the end of the row when it is shown.
                Text(analyticsMessage.value, Modifier.weight(1f), color = Color(0xFF697586), style = MaterialTheme.typography.labelSmall)
                // A value of 0 or below counts as no recorded update, so the time text is omitted
                // entirely rather than formatted as the epoch.
                if (analyticsLastUpdated.value > 0L) {
                    // Treats the stored value as epoch milliseconds and formats it as HH:mm:ss,
                    // using an Indonesian locale and the device's default time zone. A new
                    // formatter is created on each recomposition.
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
