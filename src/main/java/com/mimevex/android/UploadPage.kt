package com.mimevex.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The "Upload" page. */
@Composable
internal fun UploadPage(shell: MimeVexShellState) {
    Text("Upload")
}
