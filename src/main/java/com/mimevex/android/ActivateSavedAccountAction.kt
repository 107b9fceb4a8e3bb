/*
 * A no-argument callback that hands the saved account's key to the activation handler.
 */
package com.mimevex.android

import com.mimevex.android.data.AuthStore

class ActivateSavedAccountAction(
    private val onActivateSavedAccount: (String) -> Unit,
    private val saved: AuthStore.SavedAccount
) : () -> Unit {
    override fun invoke() {
        onActivateSavedAccount(saved.key)
    }
}
