/*
 * Renders a heading, a grey hint and two filter chips that choose between a photo and a video
 * upload kind, writing the choice into mutable state owned by the caller. A chip is shown selected
 * when its string equals media.value. Tapping either chip, even the one already selected,
 * overwrites media, empties files and sets filesPage to 0. The layout depends on
 * configuration.screenWidthDp.
 */
package com.mimevex.android

import android.content.res.Configuration
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Declared as an extension on ColumnScope so the texts and chips go straight into the caller's
 * column, and other readers of the three states see the changes on recomposition.
 */
@Composable
internal fun ColumnScope.UploadMediaKindPanel(
    configuration: Configuration,
    media: MutableState<String>,
    files: MutableState<List<Uri>>,
    filesPage: MutableState<Int>,
) {
    Text(
        "Jenis Upload",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
    Text(
        "Pilih jenis media. Pengaturan resize, metadata, dan daftar file mengikuti pilihan ini.",
        color = Color.Gray,
        style = MaterialTheme.typography.bodySmall
    )
    // Switching the media kind clears the current file selection and resets paging.
    val selectPhoto = {
        media.value = "photo"
        files.value = emptyList()
        filesPage.value = 0
    }
    // The strings "photo" and "video" must match the selected checks below, or neither chip shows
    // as selected.
    val selectVideo = {
        media.value = "video"
        files.value = emptyList()
        filesPage.value = 0
    }
    // Narrow screens stack the chips vertically.
    if (configuration.screenWidthDp < 390) {
        // For example, a width of 360 dp takes this branch, while 390 dp or more takes the Row.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Both chips fill the full width, and this layout leaves out the leading icons.
            FilterChip(
                selected = media.value == "photo",
                onClick = selectPhoto,
                label = { Text("Foto") },
                modifier = Modifier.fillMaxWidth()
            )
            FilterChip(
                selected = media.value == "video",
                onClick = selectVideo,
                label = { Text("Video") },
                modifier = Modifier.fillMaxWidth()
            )
        }
    } else {
        // Modifier.weight(1f) on both chips splits the row equally after the 8 dp gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The icon's contentDescription is null because the label text already names the chip.
            FilterChip(
                selected = media.value == "photo",
                onClick = selectPhoto,
                label = { Text("Foto") },
                modifier = Modifier.weight(1f),
                leadingIcon = { Icon(Icons.Default.Face, contentDescription = null) }
            )
            FilterChip(
                selected = media.value == "video",
                onClick = selectVideo,
                label = { Text("Video") },
                modifier = Modifier.weight(1f),
                leadingIcon = { Icon(Icons.Default.PlayArrow, contentDescription = null) }
            )
        }
    }
}
