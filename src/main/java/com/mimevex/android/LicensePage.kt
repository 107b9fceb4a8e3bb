/*
 * Shows the license page, whose active flag lives on the shell while the key field, busy flag,
 * expiry and message live in remembered state here. That state goes to the card composables that
 * activate, show and delete the license. The expiry label, days left and trial quota are derived
 * on every recomposition. Deleting goes through a confirmation dialog, which deactivates first and
 * only then reads the expiry back from the store.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.mimevex.android.data.CloudLicenseService
import com.mimevex.android.data.TrialQuotaStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

/** The "Lisensi MimeVex" page. */
@Composable
internal fun LicensePage(shell: MimeVexShellState) {
    val context = shell.context
    val store = shell.licenseStore
    val active = shell.licenseActive
    // Lets the cards flip the shell-wide active flag without holding the shell itself.
    val onLicenseStateChange: (Boolean) -> Unit = { active.value = it }
    val deviceId = remember { CloudLicenseService.androidDeviceId(context) }
    val licenseKey = remember { mutableStateOf(store.key()) }
    val busy = remember { mutableStateOf(false) }
    // Seeded once from the store; the delete path below reads it back after deactivation.
    val expiryAt = remember { mutableLongStateOf(store.expiryAt()) }
    val message = remember { mutableStateOf("") }
    val messageSuccess = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }

    val expiry = expiryAt.longValue
    // A positive expiry wins; an active license with no expiry shows "Aktif", and anything else
    // shows "-".
    val expiryLabel = when {
        expiry > 0L -> SimpleDateFormat("dd MMMM yyyy", Locale("id", "ID")).format(Date(expiry))
        active.value -> "Aktif"
        else -> "-"
    }
    // toDays truncates toward zero, so 36 hours left gives 1 and 12 hours past expiry gives 0. The
    // value -1 appears only when there is no expiry.
    val daysRemaining = if (expiry > 0L) TimeUnit.MILLISECONDS.toDays(expiry - System.currentTimeMillis()) else -1L
    // Read again from the quota store whenever active or busy changes, so the figure refreshes
    // when an activation or deletion flips either flag.
    val trialRemaining = remember(active.value, busy.value) { TrialQuotaStore(context).remaining() }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            // invoke is resolved with the card object as the dispatch receiver and the item scope
            // as an explicit receiver, which needs both with() and this@item.
            with(LicenseCardItem(shell.scope, store, onLicenseStateChange, licenseKey, busy, active, expiryAt, message, messageSuccess)) {
                this@item.invoke()
            }
        }
        item { LicenseCard(expiryLabel, daysRemaining, trialRemaining, active) }
        item {
            LicenseDeviceCardItem(
                deviceId, licenseKey, shell.scope, store, onLicenseStateChange, active, context,
                busy, message, messageSuccess, expiryAt
            )(this)
        }
        item { LicenseDeleteCardItem(shell.onPage, active, busy, showDeleteConfirm)(this) }
    }

    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            title = { Text("Hapus lisensi?") },
            text = { Text("Lisensi akan dinonaktifkan untuk Device ID $deviceId. Fitur yang memerlukan lisensi akan terkunci kembali.") },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm.value = false
                    shell.scope.launch {
                        // Deactivation finishes first; only then is the expiry read back, so the
                        // label shows the store's value after the change.
                        deactivateLicense(store, busy, message, messageSuccess, active, licenseKey)
                        expiryAt.longValue = store.expiryAt()
                    }
                }) { Text("Hapus", color = Color(0xFFD92D20)) }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm.value = false }) { Text("Batal") } }
        )
    }
}
