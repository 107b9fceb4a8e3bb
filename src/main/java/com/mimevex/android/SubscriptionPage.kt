/*
 * Shows the subscription page, where the user picks a plan, opens a QRIS dialog for it, and sends
 * payment proof through a prefilled wa.me link. The three entries in subscriptionPlans are the
 * only source of titles and prices, so the cards, the dialog and the payment message always agree.
 * SubscriptionPage keeps all page state in remembered Compose states: the chosen plan, whether the
 * dialog shows, and the licence key entry with its busy and message flags. It hands those states
 * to the plan list, the payment card and the licence card, so a change made in one panel redraws
 * the others.
 */
package com.mimevex.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mimevex.android.data.CloudLicenseService
import java.util.Locale

/**
 * The plans offered on Berlangganan, one per QRIS image (mimevex_qris_1hari/_1bulan/_1tahun). The
 * amounts here are placeholders, to be set to the real ones.
 */
internal val subscriptionPlans = listOf(
    SubscriptionPlan("1hari", "1 Hari", 25_000L, "Akses 1 hari"),
    SubscriptionPlan("1bulan", "1 Bulan", 150_000L, "Akses 30 hari", popular = true),
    SubscriptionPlan("1tahun", "1 Tahun", 1_200_000L, "Akses 365 hari"),
)

/** "Rp 150.000" for 150000. */
internal fun rupiah(amount: Long): String = "Rp " + String.format(Locale.US, "%,d", amount).replace(',', '.')

/**
 * WhatsApp number of the MimeVex admin (digits, country code first, e.g. 62812...), set here.
 * Left blank, WhatsApp opens with the message and asks for the contact.
 */
internal const val ADMIN_WHATSAPP_NUMBER = ""

/** Opens WhatsApp with the payment message: plan, amount and device ID. */
internal fun openWhatsAppPayment(context: Context, plan: SubscriptionPlan, deviceId: String) {
    // The device ID goes on its own line after the plan and its formatted amount, for example
    // "paket 1 Bulan sebesar Rp 150.000".
    val text = "Halo Admin MimeVex, saya sudah membayar paket ${plan.title} sebesar ${rupiah(plan.price)} " +
        "melalui QRIS.\nDevice ID: $deviceId\nBukti pembayaran saya lampirkan."
    // Uri.encode percent-encodes the spaces and newlines, so the whole message travels as the
    // single text query parameter.
    val uri = Uri.parse("https://wa.me/$ADMIN_WHATSAPP_NUMBER?text=" + Uri.encode(text))
    // FLAG_ACTIVITY_NEW_TASK lets this start an activity from any Context, not only from an
    // Activity.
    context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * The caller owns the selection: the card only reports taps through onClick and draws itself from
 * the selected flag.
 */
@Composable
internal fun PlanCard(plan: SubscriptionPlan, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier.clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = if (selected) Color(0xFFE8F2FF) else Color.White),
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) Blue else Color(0xFFE1E2E5))
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Only plans with popular = true get the badge, which in subscriptionPlans is just the
            // 1 Bulan plan.
            if (plan.popular) Text("Paling Populer", color = PremiumGold, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            Text(plan.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text(rupiah(plan.price), color = Color(0xFFE9252A), fontWeight = FontWeight.ExtraBold)
            Text(plan.durationLabel, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** The "Berlangganan" page. */
@Composable
internal fun SubscriptionPage(shell: MimeVexShellState) {
    val context = shell.context
    // remember reads the device ID once, when the page enters composition, instead of on every
    // redraw.
    val deviceId = remember { CloudLicenseService.androidDeviceId(context) }
    // The page opens on the popular plan. first() throws if no plan has popular set.
    val selected = remember { mutableStateOf(subscriptionPlans.first { it.popular }) }
    val showQr = remember { mutableStateOf(false) }
    // Seeded once from the stored key, so later typing in the licence card is not reset by
    // recomposition.
    val licenseKey = remember { mutableStateOf(shell.licenseStore.key()) }
    val licenseBusy = remember { mutableStateOf(false) }
    val licenseMessage = remember { mutableStateOf("") }
    // Tells the licence card whether licenseMessage reports a success or a failure.
    val licenseMessageSuccess = remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Text("Berlangganan MimeVex", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.ExtraBold)
            Text("Pilih paket, bayar dengan QRIS, lalu kirim bukti pembayaran ke admin.", color = Color.Gray)
        }
        // The plan list gets both selected and showQr, the same states the dialog below reads.
        item { SubscriptionPlansItem(shell.tablet, selected, showQr) }
        // Called directly in the list scope rather than inside item { }, so it adds its own list
        // items.
        subscriptionCardItem(deviceId, context, selected)
        item {
            Card(colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, Color(0xFFE1E2E5))) {
                // SubscriptionLicenseCard returns a content function, which is called with the
                // Card's ColumnScope as its receiver.
                SubscriptionLicenseCard(
                    shell.scope, shell.licenseStore, shell.licenseActive, licenseKey,
                    licenseBusy, licenseMessage, licenseMessageSuccess
                )(this)
            }
        }
    }

    // The dialog sits outside the LazyColumn. Both dismissing it and "Tutup" only set showQr back
    // to false.
    if (showQr.value) {
        AlertDialog(
            onDismissRequest = { showQr.value = false },
            title = { Text("QRIS • ${selected.value.title}") },
            text = {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The title and the amount read selected.value, so they always match the plan
                    // chosen when the dialog opened.
                    SubscriptionQrisContent(shell.tablet).run { this@Column.Content() }
                    Text("Nominal: ${rupiah(selected.value.price)}", fontWeight = FontWeight.Bold)
                }
            },
            confirmButton = { TextButton(onClick = { showQr.value = false }) { Text("Tutup") } }
        )
    }
}
