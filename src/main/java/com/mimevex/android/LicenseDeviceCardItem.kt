/*
 * Shows this device's licence details in a white, bordered, rounded card, the same style as the
 * delete card. Every constructor value is passed unchanged to LicenseDeviceCardContent, which
 * draws the inner content. The class itself holds only these references and adds no logic or state
 * of its own.
 */
package com.mimevex.android

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the eleven values that LicenseDeviceCardContent takes, including a CoroutineScope, a
 * Context, the LicenseStore and several shared MutableStates, so the list item can be composed
 * with a single argument.
 */
internal class LicenseDeviceCardItem(
    private val deviceId: String,
    private val licenseKeyState: MutableState<String>,
    private val scope: CoroutineScope,
    private val licenseStore: LicenseStore,
    private val onLicenseStateChange: (Boolean) -> Unit,
    private val activeState: MutableState<Boolean>,
    private val context: Context,
    private val busyState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
    private val messageSuccessState: MutableState<Boolean>,
    private val expiryAtState: MutableLongState
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors =
            CardDefaults.cardColors(
                containerColor = Color.White
            ),
        border = BorderStroke(1.dp, Color(0xFFE3E7EC))
    ) {
        // The states passed here are the same objects the caller holds, so any change the content
        // makes to them is seen wherever they are read.
        LicenseDeviceCardContent(
            deviceId = deviceId,
            licenseKeyState = licenseKeyState,
            scope = scope,
            licenseStore = licenseStore,
            onLicenseStateChange = onLicenseStateChange,
            activeState = activeState,
            context = context,
            busyState = busyState,
            messageState = messageState,
            messageSuccessState = messageSuccessState,
            expiryAtState = expiryAtState
        )
    }
    }
}
