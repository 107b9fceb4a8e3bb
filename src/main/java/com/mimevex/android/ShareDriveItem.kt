/*
 * Shares one Drive item with a single email address at the chosen role, taking the token, email
 * and role from Compose state when called.
 */
package com.mimevex.android

import androidx.compose.runtime.MutableState
import com.mimevex.android.data.GoogleDriveService

internal fun shareDriveItem(
    accessToken: MutableState<String>,
    targetId: String,
    shareEmail: MutableState<String>,
    shareRole: MutableState<String>,
) {
    GoogleDriveService.share(
        accessToken = accessToken.value,
        itemId = targetId,
        email = shareEmail.value,
        role = shareRole.value,
    )
}
