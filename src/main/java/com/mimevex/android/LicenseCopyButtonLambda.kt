/*
 * Shows an icon button that, when clicked, passes the current device ID held in shared mutable
 * state to copyToClipboard, written as an explicit function object over Composer and change flags.
 */
package com.mimevex.android

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

internal class LicenseCopyButtonLambda(
    private val deviceIdDelegate: MutableState<String>,
    private val context: Context
) : Function2<Composer, Int, Unit> {

    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        IconButton(
            onClick = {
                if (!deviceIdDelegate.value.isBlank()) {
                    copyToClipboard(context, "Device ID", deviceIdDelegate.value)
                }
            }
        ) {
            Icon(
                imageVector = Icons.Default.ContentCopy,
                contentDescription = "Copy device ID"
            )
        }
    }
}
