/*
 * Runs an update check against the manifest URL using the app's version name, and writes the
 * outcome into Compose state that the UI observes. It is a suspend function type, so callers
 * invoke an instance like a lambda and get the check result back.
 */
package com.mimevex.android

import androidx.compose.runtime.MutableState
import com.mimevex.android.data.UpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UpdateCheckAction(
    private val updateOperationMessage: MutableState<String>,
    private val updateDownloadProgress: MutableState<Float?>,
    private val manifestUrl: String,
    private val updateManifest: MutableState<UpdateManager.Manifest?>,
    private val updateMessage: MutableState<String>,
    private val showUpdateDialog: MutableState<Boolean>,
) : suspend () -> UpdateManager.CheckResult {
    override suspend fun invoke(): UpdateManager.CheckResult {
        // The previous operation message and download progress are cleared before the check, so
        // values from an earlier run do not stay on screen.
        updateOperationMessage.value = ""
        updateDownloadProgress.value = null
        val result = withContext(Dispatchers.IO) {
            UpdateManager.check(manifestUrl, BuildConfig.VERSION_NAME)
        }
        val manifest = result.manifest
        // The dialog opens only when the check succeeded, reported an update and returned a
        // manifest. In every other case the result's own message is shown.
        if (result.ok && result.updateAvailable && manifest != null) {
            updateManifest.value = manifest
            updateMessage.value = "Update ${manifest.latestVersion} tersedia."
            showUpdateDialog.value = true
        } else {
            updateMessage.value = result.message
        }
        return result
    }
}
