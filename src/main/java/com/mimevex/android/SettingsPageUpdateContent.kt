/*
 * Draws the update section of a settings page: two info rows, a button that starts an update
 * check, an optional result line, and a download status block. The button passes the caller's
 * scope, check callback and two mutable states to checkForUpdateFromSettings. The button's label,
 * spinner and enabled flag all read checkingUpdateState. The caller owns isDownloadingUpdate,
 * updateOperationMessage and updateProgress. While a download runs, the progress block takes the
 * place of the plain operation message.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.mimevex.android.data.UpdateManager
import kotlinx.coroutines.CoroutineScope

/**
 * A null updateProgress selects an indeterminate bar. Other values are clamped to 0..1 before they
 * are drawn.
 */
@Composable
internal fun ColumnScope.SettingsPageUpdateContent(
    version: String,
    tablet: Boolean,
    isDownloadingUpdate: Boolean,
    updateOperationMessage: String,
    updateScope: CoroutineScope,
    onCheckUpdate: suspend () -> UpdateManager.CheckResult,
    checkingUpdateState: MutableState<Boolean>,
    updateMessageState: MutableState<String>,
    updateProgress: Float?,
) {
    SettingRow(Icons.Default.Apps, "Nama App", "MimeVex by Example Studio")
    SettingRow(Icons.Default.Tag, "Versi App", version)

    // The check result is only shown while no download or operation message is active.
    val showUpdateMessage = !isDownloadingUpdate &&
        updateOperationMessage.isBlank() &&
        updateMessageState.value.isNotBlank()

    // On a tablet the result text shares a row with the button and takes the leftover width
    // through weight. Otherwise the button fills the width and the text sits below it.
    if (tablet) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The button is disabled while a check or a download is in progress, so a second check
            // cannot start until checkingUpdateState is false again.
            Button(
                onClick = {
                    checkForUpdateFromSettings(updateScope, checkingUpdateState, onCheckUpdate, updateMessageState)
                },
                enabled = !checkingUpdateState.value && !isDownloadingUpdate,
            ) {
                UpdateCheckButtonContent(isDownloadingUpdate, checkingUpdateState)
            }
            // For example, once a download starts, an earlier result such as a found update is
            // hidden even though updateMessageState still holds it.
            if (showUpdateMessage) {
                Text(
                    updateMessageState.value,
                    modifier = Modifier.weight(1f),
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Button(
                onClick = {
                    checkForUpdateFromSettings(updateScope, checkingUpdateState, onCheckUpdate, updateMessageState)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !checkingUpdateState.value && !isDownloadingUpdate,
            ) {
                UpdateCheckButtonContent(isDownloadingUpdate, checkingUpdateState)
            }
            if (showUpdateMessage) {
                Text(
                    updateMessageState.value,
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    if (isDownloadingUpdate) {
        // Falls back to a generic label when a download is running but the caller has not set an
        // operation message yet.
        val statusLabel = updateOperationMessage.ifBlank { "Memproses pembaruan MimeVex…" }
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                statusLabel,
                color = Color(0xFF245C8F),
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodySmall,
            )
            if (updateProgress == null) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            } else {
                // The lambda clamps on every read, so a progress of 1.3 draws a full bar instead
                // of overflowing it.
                LinearProgressIndicator(
                    progress = { updateProgress.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                )
                // toInt truncates the percentage: 0.456 gives 45.6, which shows as 45%, and -0.2
                // clamps to 0%.
                Text(
                    "${(updateProgress.coerceIn(0f, 1f) * 100).toInt()}%",
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.Gray,
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.End,
                )
            }
        }
    } else if (updateOperationMessage.isNotBlank()) {
        // Reached only when no download is running, so a finishing or error message stays visible
        // after the progress block is gone.
        Text(
            updateOperationMessage,
            color = Color.Gray,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun UpdateCheckButtonContent(
    isDownloadingUpdate: Boolean,
    checkingUpdateState: MutableState<Boolean>,
) {
    // The spinner comes before the label only during a check. A download alone changes just the
    // text.
    if (checkingUpdateState.value) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    }
    Text(
        when {
            isDownloadingUpdate -> "Sedang memperbarui…"
            checkingUpdateState.value -> "Memeriksa…"
            else -> "Cek Pembaruan"
        },
    )
}
