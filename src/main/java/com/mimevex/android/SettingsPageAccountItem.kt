/*
 * Renders the active-account card of a lazy settings list as a callable object whose constructor
 * captures the account, stores and callbacks, and whose invoke() emits the UI. A row shows the
 * avatar, username and email, with placeholder text when the account is null or a field is blank.
 * Status strings reported by the avatar go into the shared activeAvatarStatus state, which the
 * card reads back to decide whether to show a status line. The logout button is sized by the
 * tablet flag and calls onLogout directly.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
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
import com.mimevex.android.data.FotoYuApi

class SettingsPageAccountItem(
    private val onLogout: () -> Unit,
    private val tablet: Boolean,
    private val account: FotoYuApi.Account?,
    private val auth: AuthStore,
    private val apiStore: ApiConfigStore,
    private val activeAvatarStatus: MutableState<String>
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(scope: LazyItemScope) {
        SettingsCard("Akun FotoYu Aktif", Icons.Default.AccountCircle) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                // Avatar gets size 78 plus the current token and base URL; each status string it
                // reports replaces the shared value, and because this card reads that state, the
                // card recomposes.
                Avatar(account, 78, auth.token(), apiStore.baseUrl()) {
                    activeAvatarStatus.value = it
                }
                Column(Modifier.weight(1f)) {
                    // takeIf turns a blank value into null, so a missing account and an empty
                    // username both fall back to the placeholder.
                    Text(account?.username?.takeIf { it.isNotBlank() } ?: "Belum Login", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(account?.email?.takeIf { it.isNotBlank() } ?: "-", color = Color.Gray)
                    Text("● Aktif", color = Color(0xFF18B84B), fontWeight = FontWeight.Bold)
                }
            }
            val status = activeAvatarStatus.value
            run {
                // The match is case-insensitive and looks for the phrase anywhere in the status,
                // so any status containing it hides the line.
                if (!status.contains("berhasil dimuat", ignoreCase = true)) {
                    Text(status, color = Color(0xFF667085), style = MaterialTheme.typography.bodySmall)
                }
            }
            Button(
                onClick = onLogout,
                modifier = if (tablet) Modifier.wrapContentWidth() else Modifier.fillMaxWidth()
            ) {
                Text("🔒  Logout", fontWeight = FontWeight.Bold)
            }
            Text(
                "Saat mengganti akun, akun ini disimpan sebagai Nonaktif dan dapat diaktifkan kembali dengan tombol Login di bawah.",
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
