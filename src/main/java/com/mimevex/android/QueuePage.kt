package com.mimevex.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The "Antrean" page. */
@Composable
internal fun QueuePage(shell: MimeVexShellState) {
    Text("Antrean")
}
