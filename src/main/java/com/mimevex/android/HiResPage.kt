package com.mimevex.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The "Permintaan Hi-Res" page. */
@Composable
internal fun HiResPage(shell: MimeVexShellState) {
    Text("Permintaan Hi-Res")
}
