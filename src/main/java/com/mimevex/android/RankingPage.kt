/*
 * Lets the user pick a FotoTree, either from those found in the local upload queue or through a
 * server search, and shows the download ranking of its photographers. Two effects do the network
 * work. One runs a tree search each time a nonce is bumped; the other fetches the ranking whenever
 * the selected tree or a refresh counter changes. All state is remembered here and handed by
 * reference to the two card contents.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.FotoYuApi
import com.mimevex.android.data.QueueStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The "Ranking Fotografer" page: pick a FotoTree, then its top photographers by downloads. */
@Composable
internal fun RankingPage(shell: MimeVexShellState) {
    val context = shell.context
    val auth = shell.auth
    val apiStore = remember { ApiConfigStore(context) }
    // Re-read from the auth store whenever the account object changes; blank when no token is
    // stored.
    val token = remember(shell.account.value) { auth.token().orEmpty() }
    // The FotoTrees this account's queued uploads went to, newest first.
    val cachedFotoTrees = remember {
        // Read once when the page enters composition. distinctBy keeps the first, so newest, entry
        // per tagId, and a blank treeId falls back to the tagId.
        QueueStore(context, ownerKey(auth)).all().asReversed()
            .filter { it.tagId.isNotBlank() && it.treeName.isNotBlank() }
            .distinctBy { it.tagId }
            .map { FotoYuApi.Tree(it.treeId.ifBlank { it.tagId }, it.tagId, it.treeName, locationName = it.locationName, locationJson = it.locationJson) }
    }
    val selectedTree = remember { mutableStateOf<FotoYuApi.Tree?>(null) }
    val ranking = remember { mutableStateOf<FotoYuApi.TreeDownloadRanking?>(null) }
    val rankingError = remember { mutableStateOf("") }
    val query = remember { mutableStateOf("") }
    val searchNonce = remember { mutableIntStateOf(0) }
    val trees = remember { mutableStateOf(emptyList<FotoYuApi.Tree>()) }
    // The login notice is set only from the token at first composition.
    val eventMessage = remember { mutableStateOf(if (token.isBlank()) "Login FotoYu belum aktif." else "") }
    val searching = remember { mutableStateOf(false) }
    val rankingRefresh = remember { mutableIntStateOf(0) }
    val loadingRanking = remember { mutableStateOf(false) }

    LaunchedEffect(searchNonce.intValue) {
        // The nonce starts at 0, so entering the page runs no search; each bump searches with the
        // query as it stands at that moment.
        if (searchNonce.intValue == 0) return@LaunchedEffect
        searching.value = true
        eventMessage.value = "Mencari FotoTree..."
        try {
            val result = withContext(Dispatchers.IO) { FotoYuApi.searchTrees(apiStore.baseUrl(), token, query.value) }
            // The returned list replaces the trees even when the search failed.
            trees.value = result.results
            eventMessage.value = if (result.ok) result.message else "Pencarian gagal: ${result.message}"
        } finally {
            searching.value = false
        }
    }
    // A new tree or a refresh bump cancels any fetch still running and starts another; with no
    // tree selected, nothing is fetched.
    LaunchedEffect(selectedTree.value, rankingRefresh.intValue) {
        val tree = selectedTree.value ?: return@LaunchedEffect
        loadingRanking.value = true
        // The previous ranking stays shown while loading; only the error text is cleared.
        rankingError.value = ""
        try {
            ranking.value = FotoYuApi.getTreeDownloadRanking(apiStore.baseUrl(), token, tree)
        } catch (e: CancellationException) {
            // Rethrown so that a superseded fetch ends quietly instead of showing up as an error.
            throw e
        } catch (e: Exception) {
            // Falls back to a fixed text when the exception carries no message.
            rankingError.value = e.message ?: "Ranking FotoTree gagal dibaca."
        } finally {
            loadingRanking.value = false
        }
    }

    val cardColors = CardDefaults.cardColors(containerColor = Color.White)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(if (shell.tablet) 24.dp else 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = cardColors) {
                PhotographerRankingCardContent(
                    cachedFotoTrees, token, selectedTree, ranking, rankingError, query, searchNonce, trees,
                    eventMessage, searching,
                )
            }
        }
        item {
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = cardColors) {
                // The ranking content is invoked with this card's column scope.
                PhotographerRankingContent(rankingRefresh, ranking, selectedTree, loadingRanking, rankingError)(this)
            }
        }
    }
}

/** The refresh icon of the ranking; greyed while no tree is chosen. */
@Composable
internal fun RefreshIconContent(selectedTree: MutableState<FotoYuApi.Tree?>) {
    // The tint is the only thing that changes: grey while no tree is selected.
    Icon(
        Icons.Default.Refresh,
        contentDescription = "Muat ulang ranking",
        tint = if (selectedTree.value != null) Blue else Color(0xFFB0B7C3),
    )
}

/** The rank number inside its round badge. */
@Composable
internal fun RankBadgeContent(row: FotoYuApi.TreeDownloadRank) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Ranks 1 to 3 get the darker text colour.
        Text("${row.rank}", fontWeight = FontWeight.Bold, color = if (row.rank <= 3) Color(0xFF172B4D) else Color(0xFF667085))
    }
}
