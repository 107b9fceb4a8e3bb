/*
 * Renders a white bordered card that lets the user copy their device identifier to the clipboard
 * and pass the chosen plan and device identifier to openWhatsAppPayment. The internal extension on
 * LazyItemScope only forwards its three arguments to the private content function, so the card can
 * only be placed inside a lazy list item. The selected plan arrives as a MutableState that this
 * code reads but never writes. Reading selected.value during composition makes the plan line
 * recompose when the holder changes, while the send handler reads the value only when tapped. The
 * context serves the clipboard service, both toasts and the WhatsApp call.
 */
package com.mimevex.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The LazyItemScope receiver is not used in the body; it only limits where this composable can be
 * called.
 */
@Composable
internal fun LazyItemScope.SubscriptionCard(deviceId: String, context: Context, selected: MutableState<SubscriptionPlan>) {
        SubscriptionCardContent(deviceId, context, selected)
    }

    @Composable
private fun SubscriptionCardContent(deviceId: String, context: Context, selected: MutableState<SubscriptionPlan>) {
        // Container and border colors are fixed values, so they do not follow the app theme.
        Card(
            colors = CardDefaults.cardColors(containerColor = Color.White),
            border = BorderStroke(1.dp, Color(0xFFE1E2E5))
        ) {
            // spacedBy puts 11dp between each pair of children, so adding or removing a row keeps
            // the spacing even.
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(11.dp)
            ) {
                Text("Konfirmasi Pembayaran", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(
                    "Setelah melakukan pembayaran QRIS, kirim bukti pembayaran melalui WhatsApp admin.",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall
                )
                // The copy button sits in the field's trailing icon slot; on click it gets
                // ClipboardManager from context, sets a plain-text clip labelled MimeVex Device ID
                // holding deviceId, then shows a short toast.
                Text("Device ID", fontWeight = FontWeight.Bold)
                // Read-only field; edits are ignored
                OutlinedTextField(
                    value = deviceId,
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    readOnly = true,
                    trailingIcon = {
                        OutlinedButton(
                            onClick = {
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                clipboard.setPrimaryClip(ClipData.newPlainText("MimeVex Device ID", deviceId))
                                Toast.makeText(context, "Device ID disalin", Toast.LENGTH_SHORT).show()
                            },
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.primary),
                            modifier = Modifier.padding(end = 8.dp, top = 6.dp, bottom = 6.dp)
                        ) {
                            Text("Salin")
                        }
                    }
                )
                // Both reads of selected.value happen in the same composition, so title and price
                // always come from the same plan.
                Text(
                    "Paket: ${selected.value.title} • ${rupiah(selected.value.price)}",
                    color = Color(0xFFE9252A),
                    fontWeight = FontWeight.Bold
                )
                // The lambda reads selected.value when tapped, so the plan sent is the one
                // selected at that moment.
                Button(
                    onClick = {
                        openWhatsAppPayment(context, selected.value, deviceId)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF25D366), contentColor = Color.White)
                ) {
                    // A null contentDescription marks the icon as decorative; the Text next to it
                    // gives the button its label.
                    Icon(Icons.Default.Send, contentDescription = null)
                    Text("Kirim Bukti Pembayaran via WhatsApp")
                }
                Text(
                    "Pesan akan diisi otomatis dengan paket, nominal, dan Device ID.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
