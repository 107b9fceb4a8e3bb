/*
 * Wraps the license management content in a rounded light-grey card for use as a lazy list item.
 * The coroutine scope, store, callback and state holders are forwarded unchanged into a
 * LicenseManagementCardContent built on each composition, so the content reads and writes the very
 * state objects the caller owns.
 */
package com.mimevex.android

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
 * Holds no state of its own; every field is a reference passed straight through.
 */
internal class LicenseCardItem(
    private val scope: CoroutineScope,
    private val licenseStore: LicenseStore,
    private val onLicenseStateChange: (Boolean) -> Unit,
    private val licenseKey: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val active: MutableState<Boolean>,
    private val expiryAt: MutableLongState,
    private val message: MutableState<String>,
    private val messageSuccess: MutableState<Boolean>
) {
    /**
     * The LazyItemScope receiver is required by the call site but unused here.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Card's content lambda has a ColumnScope receiver, which is the this passed to the nested
        // content.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFF0F2F5)),
            border = BorderStroke(1.dp, Color.White)
        ) {
            // These arguments are positional, so their order must match the parameter order of
            // LicenseManagementCardContent.
            LicenseManagementCardContent(
                scope,
                licenseStore,
                onLicenseStateChange,
                licenseKey,
                busy,
                active,
                expiryAt,
                message,
                messageSuccess
            )(this)
        }
    }
}
