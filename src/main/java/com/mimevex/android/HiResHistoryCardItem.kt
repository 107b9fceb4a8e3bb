/*
 * Supplies the content of one lazy-list item: a full-width card with 14 dp rounded corners, a
 * white container and a 1 dp border, whose body is HiResHistoryColumnContent. The class
 * implements a composable LazyItemScope function type, so an instance can be handed directly to a
 * lazy list item builder. Every dependency and state holder given to the constructor is passed
 * through to the content unchanged. Any reads and writes the content makes therefore go to the
 * same state objects the caller created and observes.
 */
package com.mimevex.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FotoYuApi
import kotlinx.coroutines.CoroutineScope
import java.text.SimpleDateFormat

/**
 * Holds references to the caller's MutableState and MutableIntState objects rather than snapshots
 * of their values, so every composition forwards the same instances and sees their latest
 * contents.
 */
internal class HiResHistoryCardItem(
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
    private val retryingId: MutableState<String?>,
    ) : @Composable (LazyItemScope) -> Unit {
/**
 * The LazyItemScope receiver is not used; the card's size and shape come only from its fixed
 * modifiers and defaults.
 */
@Composable
override fun invoke(itemScope: LazyItemScope) {
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, Color(0xFFE6E9EE))) {
            // Arguments map one-to-one by name, so any state added to the constructor also has to
            // be forwarded here before the content can use it.
            HiResHistoryColumnContent(
                scope = scope,
                enabled = enabled,
                licenseStore = licenseStore,
                account = account,
                auth = auth,
                folderStatus = folderStatus,
                apiStore = apiStore,
                owner = owner,
                discovered = discovered,
                photoCount = photoCount,
                videoCount = videoCount,
                localHiResEventLookup = localHiResEventLookup,
                context = context,
                hiResFotoTreeMetadata = hiResFotoTreeMetadata,
                eventHiResCounts = eventHiResCounts,
                prefs = prefs,
                comparisons = comparisons,
                history = history,
                processed = processed,
                pendingCount = pendingCount,
                lastCheck = lastCheck,
                timeFormat = timeFormat,
                busy = busy,
                sendingAll = sendingAll,
                retryingId = retryingId
            )(this)
        }
    }
}
