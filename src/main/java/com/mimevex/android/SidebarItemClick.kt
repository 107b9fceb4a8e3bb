/*
 * Handles a tap on a sidebar entry as a plain function object. It first passes the entry name,
 * license store and dialog state to requestPage synchronously, and only then may close the drawer.
 */
package com.mimevex.android

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SidebarItemClick(
    private val item: String,
    private val tablet: Boolean,
    private val scope: CoroutineScope,
    private val licenseStore: LicenseStore,
    private val onPage: (String) -> Unit,
    private val blockedMenuName: MutableState<String>,
    private val showLicenseRequiredDialog: MutableState<Boolean>,
    private val drawerState: DrawerState
) : () -> Unit {
    override fun invoke() {
        requestPage(
            licenseStore,
            onPage,
            blockedMenuName,
            showLicenseRequiredDialog,
            item
        )

        // On tablets the drawer stays open; elsewhere DrawerState.close suspends while it
        // animates, so it is launched in the given scope.
        if (!tablet) {
            scope.launch {
                drawerState.close()
            }
        }
    }
}
