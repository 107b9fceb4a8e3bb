/*
 * Draws the file button's icon and label, wording the label by the chosen media type.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.ChooseFilesButtonContent(media: MutableState<String>) {
    // The icon has no content description; the text label beside it names the action.
    Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(5.dp))
    // Media "photo" gives "Tambah Foto" and any other value gives "Tambah Video", kept to one
    // line.
    Text("Tambah " + if (media.value == "photo") "Foto" else "Video", maxLines = 1)
}
