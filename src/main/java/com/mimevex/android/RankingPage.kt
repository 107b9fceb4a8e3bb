package com.mimevex.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The "Ranking Fotografer" page. */
@Composable
internal fun RankingPage(shell: MimeVexShellState) {
    Text("Ranking Fotografer")
}
