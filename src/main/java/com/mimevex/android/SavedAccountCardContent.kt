/*
 * Renders one saved, inactive account as card content inside the caller's column: first a header
 * row with avatar, name, email and a status line, then a row with an activate button and a delete
 * button. The class only holds the account, the API config store, the activation callback and a
 * shared pending-delete state. Each button passes these to its own action object.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore

// Content of the settings card for an inactive saved account.
internal class SavedAccountCardContent(
    private val saved: AuthStore.SavedAccount,
    private val apiStore: ApiConfigStore,
    private val onActivateSavedAccount: (String) -> Unit,
    private val pendingDeleteAccount: MutableState<AuthStore.SavedAccount?>,
) {
    /**
     * Extension operator on ColumnScope, so it must run with a column receiver, and its two Rows
     * stack vertically there.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Gets the saved token and the base URL, which apiStore reads again on each
            // recomposition.
            Avatar(
                saved.account,
                62,
                saved.token,
                apiStore.baseUrl()
            )
            // weight(1f) lets the text take all width left after the avatar and the 14dp gap.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    saved.account.username.ifBlank { saved.account.email.ifBlank { "FotoYu" } },
                    fontWeight = FontWeight.Bold,
                    fontSize = 17.sp
                )
                Text(
                    saved.account.email.ifBlank { "Email tidak tersedia" },
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )
                Text("● Nonaktif", color = Color(0xFF7A8699), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            Button(
                onClick = ActivateSavedAccountAction(onActivateSavedAccount, saved),
                modifier = Modifier.weight(1f)
            ) { Text("Aktifkan lagi") }
            // Both buttons use weight(1f), so they split the row equally around the 10dp gap.
            OutlinedButton(
                onClick = PendingDeleteAction(saved, pendingDeleteAccount),
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFB42318))
            ) {
                Text("Hapus akun")
            }
        }
    }
}
