/*
 * Renders the FotoYu login card in Compose: a logo, a title, identifier and password fields, a
 * login button and a status line. Every form value lives in a MutableState that the caller passes
 * in, and this class reads and writes it through delegated properties, so the caller owns the
 * state. Pressing the button marks the form busy and launches performLogin in the given scope. It
 * passes the typed credentials along with a setter for every piece of state, including the MFA
 * fields that this card never shows. Padding, spacing, logo size and the compact flag are fixed
 * when the object is built.
 */
package com.mimevex.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import com.mimevex.android.data.FotoYuApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The MutableState parameters are not kept as fields. Each one is only used to back one of the
 * delegated properties below.
 */
internal class LoginCardContent(
    private val cardPadding: Dp,
    private val compact: Boolean,
    private val fieldSpacing: Dp,
    private val logoSize: Dp,
    identifierState: MutableState<String>,
    passwordState: MutableState<String>,
    private val scope: CoroutineScope,
    private val apiStore: ApiConfigStore,
    private val auth: AuthStore,
    private val onLoggedIn: (FotoYuApi.Result) -> Unit,
    pendingIdentifierState: MutableState<String>,
    pendingPasswordState: MutableState<String>,
    mfaCodeState: MutableState<String>,
    showMfaDialogState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    apiBaseState: MutableState<String>,
    messageState: MutableState<String>,
) {
    /**
     * Reading or writing one of these properties goes straight to the caller's MutableState, so a
     * write here recomposes every composable that reads the same state.
     */
    private var identifier by identifierState
    private var password by passwordState
    /**
     * The pending credentials, the MFA code and the dialog flag are never read in this class. They
     * are only written through the setters handed to performLogin.
     */
    private var pendingIdentifier by pendingIdentifierState
    private var pendingPassword by pendingPasswordState
    private var mfaCode by mfaCodeState
    private var showMfaDialog by showMfaDialogState
    private var busy by busyState
    private var apiBase by apiBaseState
    private var message by messageState

    @Composable
    fun ColumnScope.Content() {
        // verticalScroll lets the logo, fields and message scroll instead of being clipped when
        // the card is taller than its space. Vertical padding is 18 dp in compact mode and 22 dp
        // otherwise.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = cardPadding, vertical = if (compact) 18.dp else 22.dp)
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(fieldSpacing),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ContentScale.Fit keeps the icon's aspect ratio inside the logoSize square.
            Image(
                painter = painterResource(R.drawable.mimevex_app_icon),
                contentDescription = "Logo Aplikasi MimeVex",
                modifier = Modifier.size(logoSize),
                contentScale = ContentScale.Fit,
            )
            Text(
                text = "Login FotoYu",
                style = if (compact) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            OutlinedTextField(
                value = identifier,
                onValueChange = { identifier = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Email, username, atau WhatsApp") },
                textStyle = MaterialTheme.typography.bodyLarge,
            )
            // PasswordVisualTransformation only masks what is drawn. The password property still
            // holds the plain text that performLogin receives.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Password") },
                textStyle = MaterialTheme.typography.bodyLarge,
                visualTransformation = PasswordVisualTransformation(),
            )
            // busy is set before the coroutine starts, so on recomposition the button is disabled
            // and shows a spinner, which blocks a second login while one is running. Apart from
            // this line, busy changes only through the setter passed to performLogin. The button
            // also stays disabled while either field is blank, and a field holding only spaces
            // counts as blank.
            Button(
                onClick = {
                    busy = true
                    scope.launch {
                        // performLogin gets the typed values and setters, so it can update the form's
                        // state from inside the coroutine.
                        performLogin(apiStore, auth, onLoggedIn, identifier, password, null, { apiBase = it }, { message = it }, { busy = it }, { identifier = it }, { password = it }, { pendingIdentifier = it }, { pendingPassword = it }, { mfaCode = it }, { showMfaDialog = it })
                    }
                },
                enabled = !busy && identifier.isNotBlank() && password.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The spinner replaces the Login label for as long as busy stays true.
                if (busy) CircularProgressIndicator(strokeWidth = 2.dp) else Text("Login")
            }
            // An empty or whitespace-only message hides the status line completely.
            if (message.isNotBlank()) {
                // Success messages are shown in green, everything else in the error color
                val isError = !message.contains("HTTP 200") && !message.contains("berhasil", ignoreCase = true)
                // For example, "HTTP 200 OK" or "Login BERHASIL" gives isError false and green
                // text, while "HTTP 401" gives the theme's error color.
                Text(
                    text = message,
                    color = if (isError) MaterialTheme.colorScheme.error else Color(0xFF16803C),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
