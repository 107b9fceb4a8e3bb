package com.mimevex.android

import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FotoYuApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Signs in with the typed identifier and password (and the authenticator code from the code
 * dialog, if any). When the server asks for a code, the credentials are kept as pending and the
 * code dialog opens; on success the session is saved and onLoggedIn is called.
 */
internal suspend fun performLogin(
    apiStore: ApiConfigStore,
    auth: AuthStore,
    onLoggedIn: (FotoYuApi.Result) -> Unit,
    identifier: String,
    password: String,
    mfaCode: String?,
    setApiBase: (String) -> Unit,
    setMessage: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
    setIdentifier: (String) -> Unit,
    setPassword: (String) -> Unit,
    setPendingIdentifier: (String) -> Unit,
    setPendingPassword: (String) -> Unit,
    setMfaCode: (String) -> Unit,
    setShowMfaDialog: (Boolean) -> Unit,
) {
    val base = apiStore.baseUrl()
    setApiBase(base)
    val result = withContext(Dispatchers.IO) {
        val login = FotoYuApi.login(base, identifier, password, mfaCode)
        // A login reply without profile fields is completed from the profile endpoint.
        if (login.ok && login.account == null && !login.token.isNullOrBlank()) {
            login.copy(account = FotoYuApi.getProfile(base, login.token).account)
        } else {
            login
        }
    }
    setMessage(result.message)
    if (result.ok && !result.token.isNullOrBlank()) {
        auth.save(result.token, result.refreshToken, result.account, requiresAuthenticator = !mfaCode.isNullOrBlank())
        setIdentifier("")
        setPassword("")
        setPendingIdentifier("")
        setPendingPassword("")
        setMfaCode("")
        setShowMfaDialog(false)
        onLoggedIn(result)
    } else if (result.requiresMfa) {
        setPendingIdentifier(identifier)
        setPendingPassword(password)
        setMfaCode("")
        setShowMfaDialog(true)
    }
    setBusy(false)
}
