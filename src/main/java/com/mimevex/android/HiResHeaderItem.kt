/*
 * Renders the header item of a lazy list: a title row showing how many comparison entries exist, a
 * button that toggles whether comparison cards are shown and saves that choice, and a button that
 * requests confirmation before clearing history. All state arrives as caller-owned MutableState
 * objects, so writes made here recompose any other composable reading them. The clear button only
 * raises a confirmation flag and never empties the list itself.
 */
package com.mimevex.android

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class HiResHeaderItem(
    private val showComparisonCards: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val showClearComparisonHistoryConfirm: MutableState<Boolean>,
    private val comparisons: MutableState<List<HiResComparisonEntry>>
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        text = "Permintaan Hi-Res",
                        style = MaterialTheme.typography.titleLarge,
                        color = Color(0xFF20252C),
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Kartu pencocokan otomatis dihapus setelah 24 jam.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF7A8088)
                    )
                }
                // Reading comparisons.value during composition means replacing the list recomposes
                // this label; three entries render as "3 kartu".
                Text(
                    text = "${comparisons.value.size} kartu",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFF7A8088)
                )
            }
            OutlinedButton(
                onClick = remember(prefs, showComparisonCards) {
                    {
                        showComparisonCards.value = !showComparisonCards.value
                        // Runs after the flip, so the stored value is the new one; apply() commits
                        // asynchronously without blocking the click.
                        prefs.edit().putBoolean("show_matching_cards", showComparisonCards.value).apply()
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                ToggleCardsLabel(showComparisonCards)
            }
            OutlinedButton(
                enabled = comparisons.value.isNotEmpty(),
                onClick = remember(showClearComparisonHistoryConfirm) {
                    { showClearComparisonHistoryConfirm.value = true }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFB42318))
            ) {
                ClearHistoryLabel(comparisons)
            }
        }
    }
}
