/*
 * Draws a white card for managing this device's licence as one lazy list item. With an active
 * licence it shows a red delete button and a note that licensed features will lock again. Without
 * one it shows only a note that there is nothing to remove. The delete button does not remove
 * anything itself; it only sets showDeleteConfirmState, so the removal belongs to another step. A
 * second button is shown in both cases and passes "Berlangganan" to onPage.
 */
package com.mimevex.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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

/**
 * Holds only references to states owned by the caller and reads them during composition, so writes
 * made elsewhere recompose the card.
 */
internal class LicenseDeleteCardItem(
    private val onPage: (String) -> Unit,
    private val activeState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val showDeleteConfirmState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors =
            CardDefaults.cardColors(
                containerColor = Color.White
            ),
        border = BorderStroke(1.dp, Color(0xFFE3E7EC))
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(17.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Kelola Lisensi",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            // Reading activeState here makes the card switch between the delete and the no-licence
            // layouts whenever the licence state changes.
            if (activeState.value) {
                // Read once per composition so the button's enabled flag follows busyState; while
                // it is true the delete button cannot be pressed twice.
                val busy = busyState.value
                OutlinedButton(
                    onClick = {
                        showDeleteConfirmState.value = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color(0xFFD92D20)
                    ),
                    content = { Text("Hapus Lisensi") }
                )
                Text(
                    text = "Penghapusan akan menonaktifkan lisensi perangkat ini di Cloudflare. Fitur yang memerlukan lisensi akan terkunci kembali.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )
            } else {
                Text(
                    text = "Tidak ada lisensi aktif yang dapat dihapus pada perangkat ini.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )
            }
            // Placed outside the if, so the subscription page can be reached whether or not a
            // licence is active.
            OutlinedButton(
                onClick = { onPage("Berlangganan") },
                modifier = Modifier.fillMaxWidth(),
                content = { Text("Lihat Paket Berlangganan") }
            )
        }
    }
    }
}
