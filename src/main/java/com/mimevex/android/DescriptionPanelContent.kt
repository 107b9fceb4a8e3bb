/*
 * Heading plus multi-line description field, with edits written straight back into the caller's
 * description state.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

@Composable
fun ColumnScope.DescriptionPanelContent(media: MutableState<String>, description: MutableState<String>) {
    // Only the exact value "photo" picks the photo heading; any other value shows the video
    // heading.
    Text("Deskripsi ${if (media.value == "photo") "Foto" else "Video"}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(description.value, { description.value = it }, Modifier.fillMaxWidth(), label = { Text("Deskripsi") }, minLines = 3, maxLines = 5)
}
