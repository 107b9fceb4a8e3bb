/*
 * Renders a settings card for the signed-in account, built from a nullable account and a logout
 * callback given at construction. Content lays out an avatar row with name and email, then a
 * button wired to onLogout and a note below it. Null or blank account fields fall back to fixed
 * placeholder text.
 */
package com.mimevex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mimevex.android.data.FotoYuApi

import java.util.Locale

/**
 * Inputs are immutable constructor fields, so showing a different account or layout mode takes a
 * new instance.
 */
internal class SettingsItemContent(
    private val onLogout: () -> Unit,
    private val tablet: Boolean,
    private val account: FotoYuApi.Account?
) {
    @Composable
    fun Content(itemScope: LazyItemScope) {
        SettingsCard("Akun FotoYu Aktif", Icons.Default.AccountCircle) {
            // The avatar letter is the username's first character, lowercased with Locale.ROOT so
            // the result does not depend on device language. For "Budi" it shows "b", and a null
            // or empty username gives "p". The name column takes the leftover row width via
            // weight(1f).
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) { Box(Modifier.size(78.dp).clip(CircleShape).background(Blue), contentAlignment = Alignment.Center) { Text((account?.username?.firstOrNull()?.toString() ?: "p").lowercase(Locale.ROOT), color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold) }; Column(Modifier.weight(1f)) { Text(account?.username?.takeIf { it.isNotBlank() } ?: "Belum Login", fontSize = 18.sp, fontWeight = FontWeight.Bold); Text(account?.email?.takeIf { it.isNotBlank() } ?: "-", color = Color.Gray); Text("●  Aktif", color = Color(0xFF18B84B), fontWeight = FontWeight.Bold) } }
            // On tablets the button only wraps its content; on phones it stretches across the
            // card.
            Button(onClick = onLogout, modifier = if (tablet) Modifier.wrapContentWidth() else Modifier.fillMaxWidth()) {  }
            Text("Ganti akun akan menghapus sesi FotoYu saat ini dan menampilkan halaman Login.", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        }
    }
}
