/*
 * Renders a button that opens the file picker, filtered by the chosen media type.
 */
package com.mimevex.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun ChooseFilesButton(
    buttonModifier: Modifier,
    launcher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    media: MutableState<String>,
    method: MutableState<String>
) {
    // Keyed only on launcher, but the lambda reads media.value at click time, so a media change
    // still applies.
    val chooseFilesButtonOnClick = remember(launcher) {
    {
        // Any media value other than "photo" asks for video MIME types.
        launcher.launch(arrayOf(if (media.value == "photo") "image/*" else "video/*"))
    }
    }
    Button(
        onClick = chooseFilesButtonOnClick,
        modifier = buttonModifier,
        enabled = method.value == "File Memori"
    ) { ChooseFilesButtonContent(media) }
}
