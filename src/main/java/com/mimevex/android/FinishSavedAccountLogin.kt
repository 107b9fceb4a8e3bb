package com.mimevex.android

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FotoYuApi

/**
 * Completes the re-authentication of a saved account: the new session is saved for that account
 * (with its authenticator requirement now known), the dialogs close and Dashboard opens.
 */
@Suppress("UNUSED_PARAMETER")
internal fun finishSavedAccountLogin(
    auth: AuthStore,
    context: Context,
    savedLoginTargetKey: MutableState<String>,
    savedLoginMessage: MutableState<String>,
    apiStore: ApiConfigStore,
    account: MutableState<FotoYuApi.Account?>,
    page: MutableState<String>,
    loginPrefill: MutableState<String>,
    logged: MutableState<Boolean>,
    showSavedPasswordDialog: MutableState<Boolean>,
    showSavedMfaDialog: MutableState<Boolean>,
    savedLoginPassword: MutableState<String>,
    savedLoginMfaCode: MutableState<String>,
    result: FotoYuApi.Result,
    viaMfa: Boolean,
) {
    val token = result.token ?: return
    // The saved profile fills in when the login reply carries none.
    val profile = result.account ?: auth.accountForOwner(savedLoginTargetKey.value)
    auth.save(token, result.refreshToken, profile, requiresAuthenticator = viaMfa)
    account.value = auth.account()
    logged.value = true
    page.value = "Dashboard"
    showSavedPasswordDialog.value = false
    showSavedMfaDialog.value = false
    savedLoginPassword.value = ""
    savedLoginMfaCode.value = ""
    savedLoginMessage.value = ""
    savedLoginTargetKey.value = ""
    loginPrefill.value = ""
}
