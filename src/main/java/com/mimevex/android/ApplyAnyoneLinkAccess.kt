/*
 * Turns on anyone-with-the-link access for one Drive item, using the current token and role state.
 */
package com.mimevex.android

import androidx.compose.runtime.MutableState
import com.mimevex.android.data.GoogleDriveService

internal fun applyAnyoneLinkAccess(
    accessToken: MutableState<String>,
    targetId: String,
    anyoneRole: MutableState<String>,
) {
    // Hardcoded true, so this path never revokes link access.
    GoogleDriveService.setAnyoneLinkAccess(
        accessToken = accessToken.value,
        itemId = targetId,
        anyone = true,
        role = anyoneRole.value,
    )
}
