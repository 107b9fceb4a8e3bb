/*
 * Renders the dashboard's upload and subscription action cards as one lazy list item. When wide is
 * true the two cards sit side by side and share the width equally; otherwise they are stacked. The
 * upload card's subtitle comes from licenseStore.hasAccess(), and its tap goes through openUpload.
 * The subscription card always sends "Berlangganan" to onPage.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class DashboardActionsItem(
    private val wide: Boolean,
    private val licenseStore: LicenseStore,
    private val onPage: (String) -> Unit,
    private val showLicenseDialog: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Both branches build the same two cards with identical texts and colours. They differ
        // only in the container and in whether the cards get weight(1f).
        if (wide) {
            // weight(1f) on both cards gives each half of the width that remains after the 14dp
            // gap. Top alignment keeps cards of different heights level at their tops.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The subtitle is picked from hasAccess() when this card is composed: the upload
                // instructions with access, otherwise a prompt to activate or subscribe first.
                DashboardActionCard(
                    icon = "↑",
                    title = "Mulai Upload",
                    subtitle = if (licenseStore.hasAccess()) {
                        "Pilih FotoTree, foto/video, harga, Resize & Quality lalu masukkan ke Antrean"
                    } else {
                        "Aktifkan lisensi atau berlangganan MimeVex terlebih dahulu"
                    },
                    tint = Color(0xFFEAF3FF),
                    iconColor = Color(0xFF165DCC),
                    accent = Color(0xFFC8DDFF),
                    modifier = Modifier.weight(1f),
                    onClick = remember(licenseStore, onPage) {
                        {
                            // Both layouts route the upload tap through openUpload with the same
                            // three arguments. The handler is rebuilt only when licenseStore or
                            // onPage changes.
                            openUpload(licenseStore, onPage, showLicenseDialog)
                        }
                    }
                )
                DashboardActionCard(
                    icon = "✦",
                    title = "Berlangganan MimeVex",
                    subtitle = "Pilih paket, lihat status aktivasi, dan lanjutkan berlangganan",
                    tint = Color(0xFFF3EDFF),
                    iconColor = Color(0xFF7442C8),
                    accent = Color(0xFFDED0FF),
                    modifier = Modifier.weight(1f),
                    onClick = remember(onPage) {
                        {
                            // The subscription card needs no license check, so its handler is
                            // remembered against onPage alone.
                            onPage("Berlangganan")
                        }
                    }
                )
            }
        } else {
            // No modifier is passed to the cards here, so they keep DashboardActionCard's default
            // sizing and line up at the start edge, 12dp apart.
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                DashboardActionCard(
                    icon = "↑",
                    title = "Mulai Upload",
                    subtitle = if (licenseStore.hasAccess()) {
                        "Pilih FotoTree, foto/video, harga, Resize & Quality lalu masukkan ke Antrean"
                    } else {
                        "Aktifkan lisensi atau berlangganan MimeVex terlebih dahulu"
                    },
                    tint = Color(0xFFEAF3FF),
                    iconColor = Color(0xFF165DCC),
                    accent = Color(0xFFC8DDFF),
                    onClick = remember(licenseStore, onPage) {
                        {
                            openUpload(licenseStore, onPage, showLicenseDialog)
                        }
                    }
                )
                DashboardActionCard(
                    icon = "✦",
                    title = "Berlangganan MimeVex",
                    subtitle = "Pilih paket, lihat status aktivasi, dan lanjutkan berlangganan",
                    tint = Color(0xFFF3EDFF),
                    iconColor = Color(0xFF7442C8),
                    accent = Color(0xFFDED0FF),
                    onClick = remember(onPage) {
                        {
                            onPage("Berlangganan")
                        }
                    }
                )
            }
        }
    }
}
