package com.mimevex.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The "Berlangganan" page. */
@Composable
internal fun SubscriptionPage(shell: MimeVexShellState) {
    Text("Berlangganan")
}
