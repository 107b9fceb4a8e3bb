/*
 * Draws the header row of an upload list, with a tinted media icon beside a bold title and a short
 * hint. Each choice reads the shared media state on recomposition. The value "photo" gives photo
 * styling, and any other value, including empty, gives video styling. The wide-layout flag only
 * enlarges the icon box.
 */
package com.mimevex.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * This class reads media but never writes it, so whoever owns that state sets the mode.
 */
internal class UploadItemContent(
    private val wideUploadLayout: Boolean,
    private val media: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(Modifier.fillMaxWidth().padding(bottom = 2.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(if (wideUploadLayout) 54.dp else 46.dp).clip(RoundedCornerShape(15.dp)).background(if (media.value == "photo") Color(0xFFEAF3FF) else Color(0xFFF1EAFE)), contentAlignment = Alignment.Center) {
                Icon(if (media.value == "photo") Icons.Default.Image else Icons.Default.Movie, null, Modifier.size(26.dp), tint = if (media.value == "photo") Blue else Color(0xFF7C3AED))
            }
            // With weight(1f), the text column takes all the width left after the icon and the 12
            // dp gap, so long hints wrap and don't push the icon aside.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The title reads "Upload Foto" for photo and "Upload Video" for anything else.
                Text("Upload ${if (media.value == "photo") "Foto" else "Video"}", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text(if (media.value == "photo") "Pilih foto, atur FotoTree, lalu upload ke FotoYu." else "Pilih video, atur FotoTree, lalu upload ke FotoYu.", color = Color(0xFF697386), style = MaterialTheme.typography.bodySmall)
            }
        }
    }

}
