/*
 * Creates a Drive folder inside the open folder and selects it. The busy flag is set,
 * CreateFolderStep runs on the IO dispatcher, then the name field is cleared, the new folder is
 * selected and the listing is refreshed. Success or error text goes to status.
 */
package com.mimevex.android

import androidx.compose.runtime.MutableState
import com.mimevex.android.data.DriveFolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CreateFolderFlow(
    private val scope: CoroutineScope,
    private val accessToken: MutableState<String>,
    private val preparing: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val currentFolderId: MutableState<String?>,
    private val newFolderName: MutableState<String>,
    private val selectedFolder: MutableState<DriveFolder?>,
    private val folders: MutableState<List<DriveFolder>>,
    private val name: String,
) {
    suspend operator fun invoke() {
        preparing.value = true
        try {
            val created = withContext(Dispatchers.IO) {
                // The parent id is read from currentFolderId when the step runs, but the name was
                // fixed when this flow was built.
                CreateFolderStep(accessToken, name, currentFolderId)()
            }
            newFolderName.value = ""
            selectedFolder.value = created
            refreshFolders(scope, accessToken, status, preparing, folders, currentFolderId.value)
            status.value = "Folder '${created.name}' berhasil dibuat dan dipilih."
        } catch (e: Exception) {
            status.value = explainDriveApiError("Gagal membuat folder", e)
        } finally {
            // Runs after success and failure alike, so the busy flag is cleared at the end of each
            // call.
            preparing.value = false
        }
    }
}
