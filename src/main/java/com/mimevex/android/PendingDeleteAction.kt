/*
 * A no-argument callback that writes the captured saved account into shared mutable state,
 * replacing any earlier value.
 */
package com.mimevex.android

import androidx.compose.runtime.MutableState
import com.mimevex.android.data.AuthStore

class PendingDeleteAction(
    private val saved: AuthStore.SavedAccount,
    private val pendingDeleteAccount: MutableState<AuthStore.SavedAccount?>
) : () -> Unit {
    override fun invoke() {
        pendingDeleteAccount.value = saved
    }
}
