/*
 * Renders an outlined button that opens the folder picker, catching launch failures and reporting
 * them through the shared status text and the log.
 */
package com.mimevex.android

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.mimevex.android.data.MimeVexLog

@Composable
internal fun ChooseFolderButton(
    buttonModifier: Modifier,
    folderLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    context: Context,
    status: MutableState<String>,
    method: MutableState<String>
) {
    // Remembered per launcher and context; errors are written to the status state at click time.
    val chooseFolderButtonOnClick: () -> Unit = remember(folderLauncher, context) {
    {
        // Passes null as the picker's input; any exception thrown while launching is caught here.
        runCatching { folderLauncher.launch(null) }
            .onFailure { error ->
                status.value = "Pemilih folder tidak dapat dibuka: ${error.message ?: error.javaClass.simpleName}"
                MimeVexLog.write(context, "ERROR", "FOLDER_PICKER_LAUNCH_ERROR source=UPLOAD error=${error.javaClass.simpleName}:${error.message}")
            }
    }
    }
    OutlinedButton(
        onClick = chooseFolderButtonOnClick,
        modifier = buttonModifier,
        enabled = method.value == "File Memori"
    ) { Text("Pilih Folder") }
}
