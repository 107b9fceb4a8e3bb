/*
 * Renders the body of a settings card: rows for the app name and version, an update-check button
 * laid out for tablet or phone, and a status area for an update download. Clicking the button
 * hands the shared checkingUpdate and updateMessage states, the coroutine scope and the check
 * callback to checkForUpdateFromSettings. isDownloadingUpdate, updateOperationMessage and
 * updateProgress arrive as plain values from the caller. The short check result in updateMessage
 * shows only while no download runs and the operation message is blank, so the operation message
 * wins.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Button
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
 * Declared on ColumnScope so these rows sit directly in the caller's Column; the tablet flag only
 * picks the button layout, and both layouts share the same enable and message rules.
 */
@Composable
internal fun ColumnScope.SettingsCardContent(
    version: String,
    tablet: Boolean,
    isDownloadingUpdate: Boolean,
    updateOperationMessage: String,
    updateScope: CoroutineScope,
    onCheckUpdate: suspend () -> UpdateManager.CheckResult,
    checkingUpdate: MutableState<Boolean>,
    updateMessage: MutableState<String>,
    updateProgress: Float?,
) {
    SettingRow(
        icon = Icons.Filled.Apps,
        label = "Nama App",
        value = "MimeVex by AB"
    )
    SettingRow(
        icon = Icons.Filled.Tag,
        label = "Versi App",
        value = version
    )
    // Tablet puts the button and the message side by side; weight(1f) lets the message take the
    // remaining width and wrap instead of squeezing the button.
    if (tablet) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Disabled while a check runs or a download is in progress, so neither layout can
            // start a second check on top of either one.
            Button(
                onClick = {
                    checkForUpdateFromSettings(
                        updateScope = updateScope,
                        checkingUpdate = checkingUpdate,
                        onCheckUpdate = onCheckUpdate,
                        updateMessage = updateMessage
                    )
                },
                enabled = !checkingUpdate.value && !isDownloadingUpdate
            ) {
                TabletCheckUpdateLabel(isDownloadingUpdate, checkingUpdate)
            }
            // All three conditions must hold: a download in progress or a non-blank operation
            // message hides the earlier check result.
            if (!isDownloadingUpdate && updateOperationMessage.isBlank() && updateMessage.value.isNotBlank()) {
                Text(
                    updateMessage.value,
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    } else {
        // Phone stacks the full-width button above the message.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Button(
                onClick = {
                    checkForUpdateFromSettings(
                        updateScope = updateScope,
                        checkingUpdate = checkingUpdate,
                        onCheckUpdate = onCheckUpdate,
                        updateMessage = updateMessage
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !checkingUpdate.value && !isDownloadingUpdate
            ) {
                PhoneCheckUpdateLabel(isDownloadingUpdate, checkingUpdate)
            }
            if (!isDownloadingUpdate && updateOperationMessage.isBlank() && updateMessage.value.isNotBlank()) {
                Text(
                    updateMessage.value,
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
    // Download status replaces nothing above; it is added under the button row, which stays
    // disabled meanwhile.
    if (isDownloadingUpdate) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Falls back to fixed text when the caller has not supplied an operation message yet.
            Text(
                updateOperationMessage.ifBlank { "Memproses pembaruan MimeVex…" },
                color = Color(0xFF245C8F),
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodySmall
            )
            // A null progress means the total is unknown, so an indeterminate bar is shown and no
            // percentage.
            if (updateProgress == null) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            } else {
                LinearProgressIndicator(
                    progress = { updateProgress.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth()
                )
                // Clamped and truncated: 0.427 gives 42.7 and then "42%", 1.3 clamps to 1 and
                // gives "100%", and a negative value gives "0%".
                Text(
                    "${(updateProgress.coerceIn(0f, 1f) * 100).toInt()}%",
                    color = Color.Gray,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.End
                )
            }
        }
    } else if (updateOperationMessage.isNotBlank()) {
        // Shown once no download runs, and the same non-blank message keeps updateMessage hidden
        // above.
        Text(
            updateOperationMessage,
            color = Color.Gray,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
