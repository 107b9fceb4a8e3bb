/*
 * Runs the first step of a saved-account login on the IO dispatcher, sending the identifier and
 * password with an empty verification code. The result picks one of three paths. If a code is
 * required, the password dialog is swapped for the code dialog. An ok result with a non-blank
 * token goes to finishSavedAccountLogin with its last flag set to false. Anything else shows the
 * server message. The busy flag is reset on each normal exit.
 */
package com.mimevex.android

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FotoYuApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savedLoginSubmit(apiStore: ApiConfigStore, savedLoginTargetKey: MutableState<String>, savedLoginIdentifier: MutableState<String>, savedLoginPassword: MutableState<String>, savedLoginMfaCode: MutableState<String>, savedLoginMessage: MutableState<String>, logged: MutableState<Boolean>, page: MutableState<String>, account: MutableState<FotoYuApi.Account?>, loginPrefill: MutableState<String>, auth: AuthStore, context: Context, showSavedPasswordDialog: MutableState<Boolean>, showSavedMfaDialog: MutableState<Boolean>, savedLoginBusy: MutableState<Boolean>) {
    val result = withContext(Dispatchers.IO) {
        FotoYuApi.login(
            apiStore.baseUrl(),
            savedLoginIdentifier.value,
            savedLoginPassword.value,
            ""
        )
    }
    // This is checked before success, so a code request wins even when the result also reports ok.
    if (result.requiresMfa) {
        // The account needs a verification code; switch to the code dialog.
        savedLoginMfaCode.value = ""
        showSavedPasswordDialog.value = false
        showSavedMfaDialog.value = true
        // Clears any earlier error so the code dialog opens without stale text.
        savedLoginMessage.value = ""
    } else if (result.ok && !result.token.isNullOrBlank()) {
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
            false
        )
    } else {
        // Covers plain failures and an ok result whose token is null or blank.
        savedLoginMessage.value = result.message
    }
    savedLoginBusy.value = false
}
