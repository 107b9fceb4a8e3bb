/*
 * Renders the Google account row of a Drive upload screen: the signed-in email (or a placeholder),
 * then a login or logout button chosen by whether the access token is blank, followed by a note on
 * Drive access. All state lives in MutableState holders supplied by the caller, so this class
 * reads and writes values shared with the rest of the screen. Login hands those holders, the
 * launcher and the coroutine scope to startGoogleDriveLogin. Logout clears the token, email and
 * every folder-navigation holder, then calls GoogleDriveService.clearSession and
 * GoogleDriveOAuthBroker.clear.
 */
package com.mimevex.android

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mimevex.android.data.DriveFolder
import com.mimevex.android.data.GoogleDriveOAuthBroker
import com.mimevex.android.data.GoogleDriveService
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own; each MutableState is owned by the caller and may be read or changed
 * elsewhere between recompositions.
 */
internal class GoogleDriveUploadColumnContent(
    private val context: Context,
    private val googleAuthorizationLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val scope: CoroutineScope,
    private val googleEmail: MutableState<String>,
    private val accessToken: MutableState<String>,
    private val preparing: MutableState<Boolean>,
    private val uploading: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val folders: MutableState<List<DriveFolder>>,
    private val currentFolderId: MutableState<String?>,
    private val currentFolderName: MutableState<String>,
    private val folderStack: MutableState<List<Pair<String, String>>>,
    private val selectedFolder: MutableState<DriveFolder?>,
    private val selectedSubfolders: MutableState<List<DriveFolder>>,
    private val loadingSelectedSubfolders: MutableState<Boolean>
) {
    /**
     * Property delegation reads and writes the shared holder directly, so reads inside invoke
     * subscribe to recomposition and writes reach every other reader.
     */
    private var googleEmailValue by googleEmail
    private var accessTokenValue by accessToken
    /**
     * Only read here, as the guard for both buttons; nothing in this class sets them.
     */
    private val preparingValue by preparing
    private val uploadingValue by uploading
    private var statusValue by status

    /**
     * Must run inside composition, since it emits Compose UI and reads state through the
     * delegates.
     */
    @Composable
    fun invoke() {
        Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Default.AccountCircle,
                        contentDescription = null,
                        tint = Blue,
                        modifier = Modifier.size(30.dp)
                    )
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) lets the text column take the remaining width, which pushes the
                    // login or logout button to the row's end.
                    Column(Modifier.weight(1f)) {
                        Text("Akun Gmail", fontWeight = FontWeight.Bold)
                        // ifBlank shows the placeholder for both an empty and a whitespace-only
                        // email.
                        Text(
                            googleEmailValue.ifBlank { "Belum login" },
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.Gray
                        )
                    }
                    // Login status is inferred from the token alone, so a stored email with a
                    // blank token still shows the login button.
                    if (accessTokenValue.isBlank()) {
                        // Passes the MutableState holders themselves rather than their current
                        // values, giving the login routine the same state this UI reads.
                        Button(
                            onClick = {
                                startGoogleDriveLogin(
                                    context, preparing, uploading, status, googleAuthorizationLauncher, scope,
                                    accessToken, googleEmail, folders, currentFolderId, currentFolderName,
                                    folderStack, selectedFolder
                                )
                            }, enabled = !preparingValue && !uploadingValue
                        ) {
                            // Shows the preparing label only while preparing is true; the button
                            // is disabled in that state anyway.
                            Text(if (preparingValue) "Menyiapkan..." else "Login Gmail")
                        }
                    } else {
                        // Disabled while preparing or uploading so the session cannot be cleared
                        // in the middle of either.
                        OutlinedButton(
                            onClick = {
                                // Reset the Drive session together with the folder navigation state.
                                accessTokenValue = ""
                                googleEmailValue = ""
                                folders.value = emptyList(); selectedFolder.value = null; selectedSubfolders.value = emptyList(); loadingSelectedSubfolders.value = false; currentFolderId.value = null; currentFolderName.value = "Drive Saya"; folderStack.value = emptyList(); GoogleDriveService.clearSession(); GoogleDriveOAuthBroker.clear(context)
                                statusValue = "Logout Google Drive berhasil. Untuk menghubungkan kembali, tekan Login Gmail."
                            }, enabled = !preparingValue && !uploadingValue
                        ) { Text("Logout") }
                    }
                }
                Text(
                    "Akses Google Drive digunakan untuk menampilkan folder, membuat folder, upload, dan mengatur berbagi.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )
            }
    }
}
