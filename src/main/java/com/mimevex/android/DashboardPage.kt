package com.mimevex.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The "Dashboard" page. */
@Composable
internal fun DashboardPage(shell: MimeVexShellState) {
    Text("Dashboard")
}
