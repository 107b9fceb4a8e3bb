/*
 * Wraps the hi-res settings content in a styled card for a lazy list row. This composable receives
 * every state holder, preference store, coroutine scope and formatter from its caller and forwards
 * them unchanged to a HiResCardContent object built each time this function runs. No state is read
 * or kept here. The MutableState and MutableIntState objects are the caller's own, so any writes
 * made by the inner content land directly in the caller's holders. The only local work is the
 * card's styling.
 */
package com.mimevex.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FotoYuApi
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope

// Lazy list item holding the hi-res settings card.
@Composable
internal fun LazyItemScope.HiResItemContent(
    compact: Boolean,
    enabledState: MutableState<Boolean>,
    prefs: SharedPreferences,
    context: Context,
    owner: String,
    licenseStore: LicenseStore,
    scope: CoroutineScope,
    account: FotoYuApi.Account?,
    auth: AuthStore,
    folderStatusState: MutableState<String>,
    apiStore: ApiConfigStore,
    discoveredState: MutableIntState,
    photoCountState: MutableIntState,
    videoCountState: MutableIntState,
    comparisonsState: MutableState<List<HiResComparisonEntry>>,
    historyState: MutableState<List<HiResHistoryEntry>>,
    processedState: MutableIntState,
    pendingCountState: MutableIntState,
    lastCheckState: MutableState<String>,
    timeFormat: SimpleDateFormat,
    statusColor: Color,
    intervalMenuState: MutableState<Boolean>,
    intervalLabel: String,
    intervalSecondsState: MutableIntState,
    busyState: MutableState<Boolean>,
) {
        // Fills the row's width with a white container, 16 dp rounded corners and a 1 dp border in
        // a fixed colour. The content slot below supplies everything shown inside.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
            containerColor = Color.White
            ),
            border = BorderStroke(1.dp, Color(0xFFE6E9EE))
        ) {
                                // Parameters ending in State are passed on under names without
                                // that suffix. with() makes the new HiResCardContent the receiver,
                                // so invoke() runs on it inside the card's content slot. Because
                                // the constructor call sits in the composable body, a fresh
                                // instance is made on every run rather than being remembered.
                                with(HiResCardContent(
                        compact = compact,
                        enabled = enabledState,
                        prefs = prefs,
                        context = context,
                        owner = owner,
                        licenseStore = licenseStore,
                        scope = scope,
                        account = account,
                        auth = auth,
                        folderStatus = folderStatusState,
                        apiStore = apiStore,
                        discovered = discoveredState,
                        photoCount = photoCountState,
                        videoCount = videoCountState,
                        comparisons = comparisonsState,
                        history = historyState,
                        processed = processedState,
                        pendingCount = pendingCountState,
                        lastCheck = lastCheckState,
                        timeFormat = timeFormat,
                        statusColor = statusColor,
                        intervalMenu = intervalMenuState,
                        intervalLabel = intervalLabel,
                        intervalSeconds = intervalSecondsState,
                        busy = busyState
                    )) { invoke() }
            }
}
