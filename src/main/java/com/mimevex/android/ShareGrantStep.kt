/*
 * Sends one share request for targetId, taking the email and role from Compose state as they stand
 * when invoked; failures propagate to the caller.
 */
package com.mimevex.android

import androidx.compose.runtime.MutableState
import com.mimevex.android.data.GoogleDriveService

internal class ShareGrantStep(
    private val targetId: String,
    private val accessToken: MutableState<String>,
    private val shareEmail: MutableState<String>,
    private val shareRole: MutableState<String>,
) {
    suspend operator fun invoke() {
        GoogleDriveService.shareFolder(accessToken.value, targetId, shareEmail.value, shareRole.value)
    }
}
