/*
 * Renders a media-type selector as two filter chips bound to state holders owned by the caller, so
 * the choice and its side effects are seen by anything else reading those holders. The choice is
 * stored as the string "photo" or "video" in media, and a chip shows as selected only when media
 * holds exactly its string; any other value leaves both unselected. Narrow screens stack
 * full-width chips without icons, while wider ones place them side by side with icons.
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
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Panel jenis media: pilihan foto/video; memilih jenis baru mengosongkan daftar file. */
internal class MediaKindPanelContent(
    private val screenConfiguration: Configuration,
    private val media: MutableState<String>,
    private val files: MutableState<List<Uri>>,
    private val filesPage: MutableIntState,
) {
    /**
     * As a ColumnScope extension it can only be called inside a Column's content, and its children
     * go straight into that caller's Column.
     */
    @Composable
    fun ColumnScope.Content() {
                                Text("Jenis Upload", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                                Text(
                                    "Pilih jenis media. Pengaturan resize, metadata, dan daftar file mengikuti pilihan ini.",
                                    color = Color.Gray,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // The width comes from the Configuration given at construction: a
                                // 360 dp wide screen gets the stacked layout, a 411 dp one gets
                                // the row.
                                if (screenConfiguration.screenWidthDp < 390) {
                                    Column(
                                        Modifier.fillMaxWidth(),
                                        verticalArrangement = Arrangement.spacedBy(6.dp),
                                        horizontalAlignment = Alignment.Start,
                                    ) {
                                        // Each click sets media, empties files and resets
                                        // filesPage to 0, so a stale page number such as 3 is not
                                        // kept for an empty list. Clicking the chip that is
                                        // already selected still clears the list.
                                        FilterChip(
                                            selected = media.value == "photo",
                                            onClick = {
                                                media.value = "photo"
                                                files.value = emptyList()
                                                filesPage.intValue = 0
                                            },
                                            label = { Text("Foto") },
                                            modifier = Modifier.fillMaxWidth()
                                        )
                                        // Same handler as the photo chip but with "video". The
                                        // handlers are repeated in the Row branch, so a change
                                        // must be made in all four chips.
                                        FilterChip(
                                            selected = media.value == "video",
                                            onClick = {
                                                media.value = "video"
                                                files.value = emptyList()
                                                filesPage.intValue = 0
                                            },
                                            label = { Text("Video") },
                                            modifier = Modifier.fillMaxWidth()
                                        )
                                    }
                                } else {
                                    // Each chip takes weight 1f, so the width left after the 8 dp
                                    // gap is split evenly: a 400 dp row gives each chip 196 dp.
                                    Row(
                                        Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        // The null contentDescription marks the icon as
                                        // decorative, so the label text alone names the chip for
                                        // accessibility.
                                        FilterChip(
                                            selected = media.value == "photo",
                                            onClick = {
                                                media.value = "photo"
                                                files.value = emptyList()
                                                filesPage.intValue = 0
                                            },
                                            label = { Text("Foto") },
                                            modifier = Modifier.weight(1f),
                                            leadingIcon = { Icon(Icons.Filled.CameraAlt, contentDescription = null) }
                                        )
                                        // Mirrors the photo chip in this row, differing only in
                                        // the "video" value, its label and the Videocam icon.
                                        FilterChip(
                                            selected = media.value == "video",
                                            onClick = {
                                                media.value = "video"
                                                files.value = emptyList()
                                                filesPage.intValue = 0
                                            },
                                            label = { Text("Video") },
                                            modifier = Modifier.weight(1f),
                                            leadingIcon = { Icon(Icons.Filled.Videocam, contentDescription = null) }
                                        )
                                    }
                                }
    }
}
