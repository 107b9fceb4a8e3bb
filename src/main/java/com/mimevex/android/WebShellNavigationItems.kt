/*
 * Draws one navigation bar item for each of a fixed list of page names and marks the item equal to
 * the current page as selected. A click does not call onPage directly. It goes through
 * requestWebShellPage, which receives the license flag, the license store, the dialog state
 * holders and the item name.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.Queue
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow

@Composable
internal fun RowScope.WebShellNavigationItems(
    page: String,
    licenseActive: Boolean,
    blockedMenuName: MutableState<String>,
    showLicenseRequiredDialog: MutableState<Boolean>,
    licenseStore: LicenseStore,
    onPage: (String) -> Unit,
) {
    // Each string is used three ways: as the page key compared with page, as the icon's content
    // description and as the visible label. Renaming one changes all three.
    val items = listOf(
        "Dashboard",
        "Upload",
        "Upload Google Drive",
        "Antrean",
        "Pengaturan",
    )
    items.forEach { item ->
        val selected = page == item
        // Keying remember on every captured value keeps the same click lambda across
        // recompositions until one of them changes. Names without their own icon branch, which
        // here are both upload entries, get the cloud-upload icon.
        NavigationBarItem(
            selected = selected,
            onClick = remember(licenseActive, blockedMenuName, showLicenseRequiredDialog, licenseStore, onPage, item) {
                { requestWebShellPage(licenseActive, licenseStore, onPage, blockedMenuName, showLicenseRequiredDialog, item) }
            },
            icon = {
                val icon = when (item) {
                    "Dashboard" -> Icons.Rounded.Dashboard
                    "Antrean" -> Icons.Rounded.Queue
                    "Pengaturan" -> Icons.Rounded.Settings
                    else -> Icons.Rounded.CloudUpload
                }
                Icon(icon, contentDescription = item)
            },
            label = { Text(item, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        )
    }
}
