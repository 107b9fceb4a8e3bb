package com.mimevex.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The "Upload Google Drive" page. */
@Composable
internal fun GoogleDrivePage(shell: MimeVexShellState) {
    Text("Upload Google Drive")
}
