package com.mimevex.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The "Lisensi MimeVex" page. */
@Composable
internal fun LicensePage(shell: MimeVexShellState) {
    Text("Lisensi MimeVex")
}
