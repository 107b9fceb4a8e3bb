/*
 * Completes a saved-account login by sending the saved identifier, the password and the entered
 * verification code together. The login call runs on the IO dispatcher. Success hands the shared
 * states to finishSavedAccountLogin with its last flag set to true. Failure writes a message for
 * the dialog instead. The busy flag is set back to false on every normal exit.
 */
package com.mimevex.android

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FotoYuApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savedLoginRetry(apiStore: ApiConfigStore, savedLoginTargetKey: MutableState<String>, savedLoginIdentifier: MutableState<String>, savedLoginPassword: MutableState<String>, savedLoginMfaCode: MutableState<String>, savedLoginMessage: MutableState<String>, logged: MutableState<Boolean>, page: MutableState<String>, account: MutableState<FotoYuApi.Account?>, loginPrefill: MutableState<String>, auth: AuthStore, context: Context, showSavedPasswordDialog: MutableState<Boolean>, showSavedMfaDialog: MutableState<Boolean>, savedLoginBusy: MutableState<Boolean>) {
    val result = withContext(Dispatchers.IO) {
        FotoYuApi.login(
            apiStore.baseUrl(),
            savedLoginIdentifier.value,
            savedLoginPassword.value,
            savedLoginMfaCode.value
        )
    }
    // Success needs both an ok result and a non-blank token. An ok result without a token falls
    // through to the message branch.
    if (result.ok && !result.token.isNullOrBlank()) {
        finishSavedAccountLogin(
            auth,
            context,
            savedLoginTargetKey,
            savedLoginMessage,
            apiStore,
            account,
            page,
            loginPrefill,
            logged,
            showSavedPasswordDialog,
            showSavedMfaDialog,
            savedLoginPassword,
            savedLoginMfaCode,
            result,
            true
        )
    } else {
        // While the server still asks for a code, this fixed Indonesian hint replaces the server
        // text. It tells the user the code was not accepted and to check the latest six-digit
        // code.
        savedLoginMessage.value = if (result.requiresMfa) {
            "Kode tidak diterima atau verifikasi masih diperlukan. Periksa 6 digit kode terbaru."
        } else {
            result.message
        }
    }
    // A rejected attempt clears the entered code so a fresh one can be typed.
    if (!result.ok) {
        savedLoginMfaCode.value = ""
    }
    // This runs after both branches. An exception from the login call or from the finish step
    // skips it, so the flag stays true.
    savedLoginBusy.value = false
}
