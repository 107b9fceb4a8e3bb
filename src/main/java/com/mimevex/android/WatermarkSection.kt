package com.mimevex.android

import androidx.compose.runtime.Composable

/** Placeholder: the watermark settings on Pengaturan (written by the issue-4 helper). */
@Composable
internal fun WatermarkSection(shell: MimeVexShellState) {}
