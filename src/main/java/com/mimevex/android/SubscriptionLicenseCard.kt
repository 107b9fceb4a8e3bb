/*
 * Renders the license activation card from Compose state that the caller owns and passes in, so
 * the caller and this card read and write the same values. Whether the license is active decides
 * the hint text, whether the key field accepts edits, which button can be used, and whether the
 * deactivation section is shown. Both buttons launch suspend calls in the caller's coroutine scope
 * and hand them these shared states. The busy flag disables the buttons and changes the activation
 * label.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Content of the license activation card on the subscription page. */
internal class SubscriptionLicenseCard(
    private val scope: CoroutineScope,
    private val licenseStore: LicenseStore,
    private val active: MutableState<Boolean>,
    private val licenseKey: MutableState<String>,
    private val licenseBusy: MutableState<Boolean>,
    private val licenseMessage: MutableState<String>,
    private val licenseMessageSuccess: MutableState<Boolean>
) {
    /**
     * Declared as an invoke operator so a card instance can be called like a composable function
     * from inside a column.
     */
    @Composable
    operator fun invoke(sourceScope: ColumnScope) {
        // Runs the card body with the caller's ColumnScope as the receiver.
        with(sourceScope) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Icon(Icons.Default.Key, null, tint = Blue)
                    Spacer(Modifier.width(8.dp))
                    Text("Aktivasi Lisensi", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                }
                // The active flag picks both the hint text and its color: green when active, gray
                // otherwise.
                Text(
                    if (active.value) "Lisensi sudah aktif pada Device ID ini. Kode lisensi tidak dapat diedit selama lisensi aktif." else "Setelah pembayaran diverifikasi admin, masukkan kode lisensi yang diberikan.",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (active.value) Color(0xFF188A3B) else Color.Gray
                )

                // While active, the field is read-only and onValueChange also drops any edit, so
                // the key stays unchanged even if the callback fires.
                OutlinedTextField(
                    value = licenseKey.value,
                    onValueChange = { if (!active.value) licenseKey.value = it },
                    label = { Text("Kode lisensi") },
                    singleLine = true,
                    enabled = true,
                    readOnly = active.value,
                    modifier = Modifier.fillMaxWidth()
                )

                // Activation needs a key of at least 6 non-blank characters
                Button(
                    onClick = {
                        scope.launch {
                            // Receives an empty lambda and a new long state that starts at 0 on
                            // every click, along with the card's shared states. Whatever it writes
                            // to those shared states is what this card shows on the next
                            // recomposition.
                            activateLicense(
                                licenseStore,
                                {},
                                licenseBusy,
                                licenseMessage,
                                licenseMessageSuccess,
                                licenseKey,
                                active,
                                mutableLongStateOf(0L)
                            )
                        }
                    },
                    enabled = !active.value && !licenseBusy.value && licenseKey.value.trim().length >= 6,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (licenseBusy.value) "Mengaktifkan..." else "Aktifkan lisensi baru") }

                // The status line is composed only when the message has non-blank text, so a blank
                // message hides it completely.
                if (licenseMessage.value.isNotBlank()) {
                    Text(
                        licenseMessage.value,
                        color = when {
                            // Success is checked before busy. With both flags true the text is
                            // green, and with only busy true it is gray. Anything else is shown in
                            // the error red.
                            licenseMessageSuccess.value -> Color(0xFF188A3B)
                            licenseBusy.value -> Color.Gray
                            else -> Color(0xFFB3261E)
                        },
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // The status label, the remove button and the warning below are composed only
                // while the license is active.
                if (active.value) {
                    Text("\u25cf Lisensi Aktif", color = Color(0xFF18A84A), fontWeight = FontWeight.Bold)
                    // Disabled while licenseBusy is true, so it cannot be tapped again while that
                    // flag is set.
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                // Named arguments map each shared state to its parameter, which
                                // keeps the pairing independent of parameter order.
                                deactivateLicense(
                                    licenseStore = licenseStore,
                                    licenseBusy = licenseBusy,
                                    licenseMessage = licenseMessage,
                                    licenseMessageSuccess = licenseMessageSuccess,
                                    active = active,
                                    licenseKey = licenseKey
                                )
                            }
                        },
                        enabled = !licenseBusy.value,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFD92D20))
                    ) { Text("Hapus lisensi perangkat ini") }
                    // Warns that removing the license switches the status to inactive right away
                    // and locks the features that need a license again.
                    Text(
                        "Setelah dihapus, status lisensi langsung menjadi tidak aktif dan fitur yang membutuhkan lisensi akan kembali terkunci.",
                        color = Color(0xFFD92D20),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}
