/*
 * Shows a license activation card whose status and key live in two caller-owned MutableState
 * objects, so changes here also recompose any other reader of that state. Pressing the activate
 * button passes the key to licenseStore.activate, and its Boolean result becomes the active flag.
 * While active, the key cannot be edited, and a remove button calls licenseStore.deactivate and
 * then resets both states.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The class holds no state of its own; the caller owns both MutableState objects, so the card's
 * status comes from outside.
 */
private class SubscriptionLicenseItem(
    private val licenseStore: LicenseStore,
    private val activeState: MutableState<Boolean>,
    private val licenseKeyState: MutableState<String>
) {
    /**
     * Reading these delegated properties inside run() subscribes the composition to them, so every
     * write recomposes the card.
     */
    private var active: Boolean by activeState
    private var licenseKey: String by licenseKeyState

    @Composable
    fun run() {
        Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Key, contentDescription = null, tint = Blue)
                    Spacer(Modifier.width(8.dp))
                    Text("Aktivasi Lisensi", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                }
                Text(
                    text = if (active) "Lisensi sudah aktif pada Device ID ini. Kode lisensi tidak dapat diedit selama lisensi aktif." else "Setelah pembayaran diverifikasi admin, masukkan kode lisensi yang diberikan.",
                    color = if (active) Color(0xFF188A3B) else Color.Gray,
                    style = MaterialTheme.typography.bodySmall
                )
                // The key stays read-only while a license is active.
                OutlinedTextField(
                    value = licenseKey,
                    onValueChange = {
                        if (active) return@OutlinedTextField
                        licenseKey = it
                    },
                    readOnly = active,
                    enabled = true,
                    label = { Text("Kode Lisensi") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // The untrimmed key is sent to activate; if it returns false, active stays false
                // and the key remains editable.
                Button(
                    onClick = { active = licenseStore.activate(licenseKey) },
                    enabled = !active && licenseKey.trim().length >= 6,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Aktifkan Lisensi") }
                // The status line, remove button and warning appear only while active is true.
                if (active) {
                    Text("● Lisensi Aktif", color = Color(0xFF18A84A), fontWeight = FontWeight.Bold)
                    // The store is cleared first, then the key and flag. With the key empty
                    // (length 0, below 6), the activate button stays disabled until a new key is
                    // typed.
                    OutlinedButton(
                        onClick = {
                            licenseStore.deactivate()
                            licenseKey = ""
                            active = false
                        },
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFD92D20)),
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Hapus Lisensi") }
                    Text("Setelah dihapus, status lisensi langsung menjadi tidak aktif dan fitur yang membutuhkan lisensi akan kembali terkunci.", color = Color(0xFFD92D20), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
