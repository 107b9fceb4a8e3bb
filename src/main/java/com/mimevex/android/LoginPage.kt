/*
 * Holds the sign-in screen and the saved-account flows around it. LoginPage keeps the form and the
 * authenticator step in remembered state and hands it to LoginCardContent and performLogin. A
 * successful login writes the account into shell state and switches the page to "Dashboard".
 * SavedAccountCards lists the other saved accounts, refreshes their profiles in the background,
 * and re-enters them through activateSaved. activateSaved either activates at once or opens
 * password and code dialogs whose state lives in SavedLoginState on the shell.
 */
package com.mimevex.android

import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import kotlinx.coroutines.launch

/** Signs the active account out; AuthStore.clear keeps it as a saved (inactive) account. */
internal fun logoutShell(shell: MimeVexShellState) {
    // The store is cleared first, then the account is nulled, and the logged flag is dropped last.
    shell.auth.clear()
    shell.account.value = null
    shell.logged.value = false
}

/**
 * The page the shell shows while no FotoYu account is signed in: the login card, its
 * authenticator-code dialog, and the saved accounts that can be activated again or removed.
 */
@Composable
internal fun LoginPage(shell: MimeVexShellState) {
    val context = shell.context
    val auth = shell.auth
    val apiStore = remember { ApiConfigStore(context) }
    // This is the shared SavedLoginState field, so activateSaved can prefill this form's
    // identifier.
    val identifier = shell.savedLogin.loginPrefill
    val password = remember { mutableStateOf("") }
    // Identifier and password kept from the first login step, so the code dialog can send them
    // again together with the code.
    val pendingIdentifier = remember { mutableStateOf("") }
    val pendingPassword = remember { mutableStateOf("") }
    val mfaCode = remember { mutableStateOf("") }
    val showMfaDialog = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // Seeded from the stored base URL; performLogin can replace it through its callback.
    val apiBase = remember { mutableStateOf(apiStore.baseUrl()) }
    val message = remember { mutableStateOf("") }
    // The Result is ignored; the account is read back from the auth store before the shell is
    // marked logged in.
    val onLoggedIn: (com.mimevex.android.data.FotoYuApi.Result) -> Unit = {
        shell.account.value = auth.account()
        shell.logged.value = true
        shell.page.value = "Dashboard"
    }
    // On tablets the larger value of each size pair is passed and the compact flag is off.
    val card = LoginCardContent(
        if (shell.tablet) 28.dp else 20.dp, !shell.tablet, 12.dp, if (shell.tablet) 96.dp else 72.dp,
        identifier, password, shell.scope, apiStore, auth, onLoggedIn,
        pendingIdentifier, pendingPassword, mfaCode, showMfaDialog, busy, apiBase, message,
    )

    Column(
        Modifier.fillMaxSize().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The card and the saved-accounts column both take weight 1 without fill. Each is allotted
        // half the leftover height and may use less; the saved list scrolls within its share.
        Card(Modifier.widthIn(max = 480.dp).fillMaxWidth().weight(1f, fill = false)) {
            with(card) { Content() }
        }
        Column(
            Modifier.widthIn(max = 480.dp).fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState()),
        ) { SavedAccountCards(shell) }
    }

    if (showMfaDialog.value) {
        // busy is raised synchronously in onConfirm before the coroutine starts, so the Verifikasi
        // button is disabled from the next frame.
        CodeDialog(
            title = "Kode Authenticator",
            code = mfaCode,
            message = message.value,
            busy = busy.value,
            onDismiss = { showMfaDialog.value = false },
            onConfirm = {
                busy.value = true
                shell.scope.launch {
                    // Sends the kept identifier and password with the entered code. The callbacks
                    // let performLogin write back the base URL, message, busy flag, form fields,
                    // pending values and whether the dialog stays open.
                    performLogin(
                        apiStore, auth, onLoggedIn, pendingIdentifier.value, pendingPassword.value, mfaCode.value,
                        { apiBase.value = it }, { message.value = it }, { busy.value = it }, { identifier.value = it },
                        { password.value = it }, { pendingIdentifier.value = it }, { pendingPassword.value = it },
                        { mfaCode.value = it }, { showMfaDialog.value = it },
                    )
                }
            },
        )
    }
    // Rendered here too, so the re-login dialogs started from a saved account appear over the
    // login page; their state lives on the shell.
    SavedLoginDialogs(shell, apiStore, shell.savedLogin)
}

/**
 * The saved accounts other than the active one, each with "Aktifkan lagi" and "Hapus akun" (after
 * a confirmation). Shown on the login page; the settings page can show it too.
 */
@Composable
internal fun SavedAccountCards(shell: MimeVexShellState) {
    val auth = shell.auth
    val apiStore = remember { ApiConfigStore(shell.context) }
    // Counter that is bumped to force the saved list to be rebuilt after a profile refresh or a
    // deletion.
    val savedVersion = remember { mutableStateOf(0) }
    val pendingDeleteAccount = remember { mutableStateOf<AuthStore.SavedAccount?>(null) }
    // The active account is excluded both from the list and from the background refresh.
    val activeKey = auth.accountKey(shell.account.value)
    // Rebuilt from the store when the counter, the logged flag or the active key changes.
    val saved = remember(savedVersion.value, shell.logged.value, activeKey) {
        auth.savedAccounts().filter { it.key != activeKey }
    }
    // Refreshes the saved accounts' names and photos from FotoYu, each with its own token.
    LaunchedEffect(activeKey, shell.logged.value) {
        // Runs on the IO dispatcher. Each non-active saved account with a non-blank token fetches
        // its profile, and runCatching turns a failed request into null. count then gives how many
        // profiles were actually stored.
        val updated = withContext(Dispatchers.IO) {
            auth.savedAccounts().filter { it.key != activeKey && it.token.isNotBlank() }.count { item ->
                val profile = runCatching { profileResult(apiStore, item) }.getOrNull()
                // An account counts only when the response is ok, carries an account and the store
                // reports that it applied the update.
                profile?.ok == true && profile.account != null && auth.updateSavedAccountProfile(item.key, profile.account)
            }
        }
        // The list is rebuilt only after at least one real update, so a refresh where every
        // request fails changes nothing.
        if (updated > 0) savedVersion.value += 1
    }
    // When no other saved account exists, nothing is drawn, not even the heading.
    if (saved.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Akun tersimpan", style = MaterialTheme.typography.titleSmall)
        saved.forEach { item ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Activation goes through activateSaved with the shell's shared state; delete
                    // only marks the account for the dialog below.
                    with(SavedAccountCardContent(item, apiStore, { key -> activateSaved(shell, shell.savedLogin, key) }, pendingDeleteAccount)) { invoke() }
                }
            }
        }
    }
    // Confirming removes the account from the store and bumps the counter, so the rebuilt list
    // drops it.
    pendingDeleteAccount.value?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingDeleteAccount.value = null },
            title = { Text("Hapus akun?") },
            text = { Text("Akun ${target.account.username.ifBlank { target.account.email }} dihapus dari perangkat ini.") },
            confirmButton = {
                TextButton(onClick = {
                    auth.removeSavedAccount(target.key)
                    pendingDeleteAccount.value = null
                    savedVersion.value += 1
                }) { Text("Hapus") }
            },
            dismissButton = { TextButton(onClick = { pendingDeleteAccount.value = null }) { Text("Batal") } },
        )
    }
}

/**
 * State of the saved-account re-login dialogs, kept by the shell so it outlives the page that
 * started the re-login; loginPrefill is the login form's identifier.
 */
internal class SavedLoginState(val loginPrefill: MutableState<String>) {
    /**
     * Key of the account being re-authenticated; set by activateSaved and passed to both submit
     * paths.
     */
    val targetKey = mutableStateOf("")
    val identifier = mutableStateOf("")
    val password = mutableStateOf("")
    /**
     * Digits typed in the code dialog; CodeDialog keeps it to at most six.
     */
    val mfaCode = mutableStateOf("")
    /**
     * Text shown under the password field or the code field.
     */
    val message = mutableStateOf("")
    val busy = mutableStateOf(false)
    /**
     * The two flags open the password dialog and the code dialog; the submit and retry paths
     * switch them.
     */
    val showPasswordDialog = mutableStateOf(false)
    val showMfaDialog = mutableStateOf(false)
}

/**
 * Activates a saved account directly when its session needs no authenticator; otherwise starts
 * re-authentication and asks for its password.
 */
internal fun activateSaved(shell: MimeVexShellState, state: SavedLoginState, key: String) {
    // A non-null result means the account became active without asking for credentials again.
    if (shell.auth.activateSavedAccount(key) != null) {
        shell.account.value = shell.auth.account()
        shell.logged.value = true
        shell.page.value = "Dashboard"
        return
    }
    // A null result ends here, and no shell or dialog state has changed.
    val saved = shell.auth.beginSavedAccountReauthentication(key) ?: return
    shell.account.value = shell.auth.account()
    // The shell stays logged in only if the auth store still holds a token after re-authentication
    // has started.
    shell.logged.value = !shell.auth.token().isNullOrBlank()
    state.targetKey.value = saved.key
    // Uses the username, or the email when the username is blank, and the login form is prefilled
    // with the same value.
    state.identifier.value = saved.account.username.ifBlank { saved.account.email }
    state.loginPrefill.value = state.identifier.value
    // Clears the password, code and message left from an earlier attempt before the password
    // dialog opens.
    state.password.value = ""
    state.mfaCode.value = ""
    state.message.value = ""
    state.showPasswordDialog.value = true
}

@Composable
private fun SavedLoginDialogs(shell: MimeVexShellState, apiStore: ApiConfigStore, s: SavedLoginState) {
    // withCode picks the retry path, which sends the authenticator code. busy is raised before
    // launching, so both dialogs' buttons disable.
    val submit: (Boolean) -> Unit = { withCode ->
        s.busy.value = true
        shell.scope.launch {
            if (withCode) {
                savedLoginRetry(apiStore, s.targetKey, s.identifier, s.password, s.mfaCode, s.message, shell.logged, shell.page, shell.account, s.loginPrefill, shell.auth, shell.context, s.showPasswordDialog, s.showMfaDialog, s.busy)
            } else {
                savedLoginSubmit(apiStore, s.targetKey, s.identifier, s.password, s.mfaCode, s.message, shell.logged, shell.page, shell.account, s.loginPrefill, shell.auth, shell.context, s.showPasswordDialog, s.showMfaDialog, s.busy)
            }
        }
    }
    if (s.showPasswordDialog.value) {
        AlertDialog(
            onDismissRequest = { s.showPasswordDialog.value = false },
            modifier = textFieldDialogModifier,
            properties = textFieldDialogProperties,
            title = { Text("Login ${s.identifier.value}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = s.password.value,
                        onValueChange = { s.password.value = it },
                        singleLine = true,
                        label = { Text("Password") },
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    // Any message from the last attempt appears below the field in the error
                    // colour.
                    if (s.message.value.isNotBlank()) Text(s.message.value, color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                TextButton(onClick = { submit(false) }, enabled = !s.busy.value && s.password.value.isNotBlank()) { Text("Login") }
            },
            dismissButton = { TextButton(onClick = { s.showPasswordDialog.value = false }) { Text("Batal") } },
        )
    }
    if (s.showMfaDialog.value) {
        // Confirming resubmits through the code path; dismissing only hides the dialog and keeps
        // the target and typed values.
        CodeDialog("Kode Authenticator", s.mfaCode, s.message.value, s.busy.value, { s.showMfaDialog.value = false }) { submit(true) }
    }
}

/**
 * Dialogs with a text field span the window, kept off its edges by the modifier. A dialog window of
 * the platform's width is measured at several widths in one layout pass (its preferred dialog width
 * first); the field's text layout changes with each, so at phone widths the window never settles.
 */
private val textFieldDialogProperties = DialogProperties(usePlatformDefaultWidth = false)
private val textFieldDialogModifier = Modifier.padding(horizontal = 24.dp)

/** Asks for the 6-digit authenticator code. */
@Composable
private fun CodeDialog(
    title: String,
    code: MutableState<String>,
    message: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = textFieldDialogModifier,
        properties = textFieldDialogProperties,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Masukkan 6 digit kode dari aplikasi Authenticator.")
                // Keeps only digits and at most the first six, so pasting "12 34-5678" leaves
                // "123456".
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { value -> code.value = value.filter { it.isDigit() }.take(6) },
                    singleLine = true,
                    label = { Text("Kode 6 digit") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                // The message is shown below the field, in a smaller style.
                if (message.isNotBlank()) Text(message, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !busy && code.value.length == 6) { Text("Verifikasi") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } },
    )
}
