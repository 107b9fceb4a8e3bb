/*
 * Renders the input fields of a license generator form as a padded column. Each field reads and
 * writes one MutableState passed in by the caller, so the caller owns the values and this
 * composable only edits them. Writes trigger recomposition. Input is normalized as it is typed:
 * duration and max devices keep only digits, and device ID is upper-cased. The device ID field
 * also has a button that copies its value to the clipboard and shows a toast.
 */
package com.mimevex.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * The ColumnScope receiver is never used directly, because the content sits in its own nested
 * Column. context supplies the clipboard service and the toast text.
 */
@Composable
internal fun ColumnScope.LicenseGeneratorFields(
    ownerState: MutableState<String>,
    deviceIdState: MutableState<String>,
    maxDevicesState: MutableState<String>,
    daysTextState: MutableState<String>,
    context: Context
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        OutlinedTextField(
            value = ownerState.value,
            onValueChange = { ownerState.value = it },
            label = { Text(stringResource(R.string.owner_username)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            OutlinedTextField(
                value = daysTextState.value,
                onValueChange = { daysTextState.value = it.filter { c -> c.isDigit() } },
                label = { Text(stringResource(R.string.duration_days)) },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            Text(
                text = "kosong = Lifetime",
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall
            )
        }
        OutlinedTextField(
            value = deviceIdState.value,
            onValueChange = { deviceIdState.value = it.uppercase(Locale.US) },
            label = { Text(stringResource(R.string.device_id)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            trailingIcon = {
                IconButton(
                    onClick = {
                        val clip = ClipData.newPlainText("device_id", deviceIdState.value)
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(clip)
                        Toast.makeText(context, context.getString(R.string.copied), Toast.LENGTH_SHORT).show()
                    }
                ) {
                    Icon(Icons.Default.ContentCopy, contentDescription = "Copy Device ID")
                }
            }
        )
        OutlinedTextField(
            value = maxDevicesState.value,
            onValueChange = { maxDevicesState.value = it.filter { c -> c.isDigit() } },
            label = { Text(stringResource(R.string.max_devices)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
