/*
 * Draws the inside of the license activation button. While busy it shows a small white spinner and
 * a verifying label; otherwise it shows a key icon and the activate label.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.LicenseButtonContent(busy: MutableState<Boolean>) {
    // The busy state is read here and again for the text, so the leading slot and the label switch
    // together when the state changes.
    if (busy.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = Color.White
        )
    } else {
        // There is no content description because the label next to the icon already names the
        // action.
        Icon(Icons.Default.VpnKey, contentDescription = null)
    }
    // The spacer stays in both states, so the label keeps the same gap whether the spinner or the
    // icon is shown.
    Spacer(Modifier.width(8.dp))
    Text(if (busy.value) "Memverifikasi…" else "Aktifkan Lisensi", fontWeight = FontWeight.Bold)
}
