/*
 * Renders the selected-media section of an upload panel inside a caller's column: a header with
 * the file count, an optional folder name and a clear button, then either an empty-state
 * placeholder or a paged list of the chosen URIs. The media type, the file list, the folder name
 * and the current page are all kept in the caller's MutableState holders. They are read through
 * the readMedia, readFiles, readFolderName and readFilesPage helpers and changed through
 * writeFiles and writeFilesPage, so this composable keeps no state of its own. The stored page is
 * clamped every time it is read, and every button that moves the page writes back an index that
 * stays in range.
 */
package com.mimevex.android

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Draws the section from caller-owned state, so the clear, delete and page actions all write back
 * into those holders. The screenConfiguration parameter only decides whether a row shows a status
 * icon or status text, and context is passed through to fileDisplayName for each row's label.
 */
@Composable
private fun ColumnScope.UploadPanelContent(
    media: MutableState<String>,
    files: MutableState<List<Uri>>,
    folderName: MutableState<String>,
    filesPage: MutableState<Int>,
    screenConfiguration: Configuration,
    context: Context
) {
    // Header row: the two stacked texts take all the space left over, so the clear button always
    // sits at the right edge.
    Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // weight(1f) lets this column absorb the free width, so a long folder name
                    // wraps inside it instead of pushing the button out.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Daftar ${if (readMedia(media) == "photo") "Foto" else "Video"}",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )
                        // The folder suffix is added only when the folder name is not blank, so a
                        // list built without a folder shows just the count.
                        Text(
                            text = "${readFiles(files).size} file dipilih${if (readFolderName(folderName).isBlank()) "" else " • Folder: ${readFolderName(folderName)}"}",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.Gray,
                            maxLines = 2
                        )
                    }
                    // Clearing also resets the page to 0, so the next list to be filled starts on
                    // its first page. The button is disabled while the list is already empty.
                    TextButton(
                        onClick = {
                            files.writeFiles(emptyList())
                            filesPage.writeFilesPage(0)
                        },
                        enabled = readFiles(files).isNotEmpty()
                    ) {
                        Text("Bersihkan", style = MaterialTheme.typography.bodySmall)
                    }
                }

                // With no files, a centred placeholder replaces both the list and the pager.
                if (readFiles(files).isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xFFF8FAFC))
                            .padding(horizontal = 16.dp, vertical = 28.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(7.dp)
                        ) {
                            // Every check in this function compares against "photo" only, so any
                            // other media value is treated as video.
                            Icon(
                                imageVector = if (readMedia(media) == "photo") Icons.Default.Image else Icons.Default.Movie,
                                contentDescription = null,
                                modifier = Modifier.size(38.dp),
                                tint = Color(0xFFAFBBC9)
                            )
                            Text(
                                text = "Belum ada ${if (readMedia(media) == "photo") "foto" else "video"}",
                                fontWeight = FontWeight.SemiBold,
                                color = Color(0xFF697386)
                            )
                            Text(
                                text = "Tekan Tambah ${if (readMedia(media) == "photo") "Foto" else "Video"} atau Pilih Folder untuk menambahkan media.",
                                style = MaterialTheme.typography.bodySmall,
                                color = Color.Gray,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                } else {
                    val filesPerPage = 50
                    // Ceiling division: 120 files give (120 + 49) / 50 = 3 pages and 100 files
                    // give 2. coerceAtLeast(1) keeps totalPages - 1 at 0 or more, which the
                    // coerceIn below needs as a valid upper bound.
                    val totalPages = ((readFiles(files).size + filesPerPage - 1) / filesPerPage).coerceAtLeast(1)
                    // A stored page can be out of range after the list shrinks elsewhere. With 120
                    // files, a stored page of 5 is clamped to 2, and the list then shows items 100
                    // to 119.
                    val currentFilesPage = readFilesPage(filesPage).coerceIn(0, totalPages - 1)
                    val pageStart = currentFilesPage * filesPerPage
                    // drop and take give a shorter last page: 120 files on page 2 yield 20 items.
                    val pageItems = readFiles(files).drop(pageStart).take(filesPerPage)

                    Text(
                        text = "Urutan asli dipertahankan • daftar dibagi per 50 file agar ringan di HP/tablet.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.Gray
                    )

                    // index is the position in the whole list rather than on the page, so
                    // numbering and deletion stay correct on later pages.
                    pageItems.forEachIndexed { pageIndex, uri ->
                        val index = pageStart + pageIndex
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(9.dp)
                        ) {
                            // Shows the 1-based position in the full list, so the first row of
                            // page 2 shows 51.
                            Text(
                                text = "${index + 1}",
                                modifier = Modifier.width(24.dp),
                                style = MaterialTheme.typography.labelMedium,
                                color = Color.Gray
                            )
                            // Photos get a thumbnail loaded by Coil's AsyncImage straight from the
                            // URI and cropped to the 42 dp square. Videos get a fixed icon of the
                            // same size, so no video frame is decoded.
                            if (readMedia(media) == "photo") {
                                AsyncImage(
                                    model = uri,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(42.dp)
                                        .clip(RoundedCornerShape(8.dp)),
                                    contentScale = ContentScale.Crop
                                )
                            } else {
                                Box(
                                    modifier = Modifier
                                        .size(42.dp)
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(Color(0xFFEFF4FF)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(Icons.Default.Movie, contentDescription = null, tint = Blue)
                                }
                            }
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = fileDisplayName(context, uri),
                                    style = MaterialTheme.typography.bodySmall,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 1
                                )
                                Text(
                                    text = if (readMedia(media) == "photo") "Foto • menunggu" else "Video • menunggu",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = Color.Gray
                                )
                            }
                            // Screens narrower than 390 dp show a small status icon in place of
                            // the status text, which frees width for the file name.
                            val isCompactScreen = screenConfiguration.screenWidthDp < 390
                            if (isCompactScreen) {
                                Icon(
                                    imageVector = Icons.Default.Schedule,
                                    contentDescription = "Status menunggu",
                                    modifier = Modifier.size(17.dp),
                                    tint = Color(0xFF16803C)
                                )
                            } else {
                                Text(
                                    text = "Menunggu",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = Color(0xFF16803C),
                                    maxLines = 1
                                )
                            }
                            // Removes the file by its position, so another entry with the same URI
                            // stays. The page count is then recomputed from the list read back
                            // after the write. For example, 101 files viewed on page 2 hold only
                            // index 100. Deleting it leaves 100 files and 2 pages, so the page is
                            // clamped to 1 and the view does not land on an empty page.
                            IconButton(
                                onClick = {
                                    files.writeFiles(readFiles(files).filterIndexed { currentIndex, _ -> currentIndex != index })
                                    val maxPageAfterDelete = ((readFiles(files).size + filesPerPage - 1) / filesPerPage).coerceAtLeast(1)
                                    filesPage.writeFilesPage(currentFilesPage.coerceIn(0, maxPageAfterDelete - 1))
                                },
                                modifier = Modifier.size(34.dp)
                            ) {
                                Icon(
                                    Icons.Default.Close,
                                    contentDescription = "Hapus",
                                    tint = BorderGray,
                                    modifier = Modifier.size(18.dp)
                                )
                            }
                        }
                        // Dividers go only between rows, not after the last item of the page.
                        if (pageIndex < pageItems.lastIndex) {
                            Divider(color = Color(0xFFEDF0F4))
                        }
                    }

                    // The pager row appears only when there is more than one page, so 50 files or
                    // fewer show no navigation.
                    if (totalPages > 1) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Text(
                                text = "Halaman ${currentFilesPage + 1} / $totalPages",
                                style = MaterialTheme.typography.bodySmall,
                                color = Color.Gray,
                                modifier = Modifier.weight(1f)
                            )
                            // Each button's enabled flag stops it at its end of the range, so the
                            // page it writes is always between 0 and totalPages - 1.
                            OutlinedButton(
                                onClick = { filesPage.writeFilesPage(currentFilesPage - 1) },
                                enabled = currentFilesPage > 0,
                                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 5.dp)
                            ) {
                                Text("Sebelumnya", style = MaterialTheme.typography.bodySmall)
                            }
                            OutlinedButton(
                                onClick = { filesPage.writeFilesPage(currentFilesPage + 1) },
                                enabled = currentFilesPage < totalPages - 1,
                                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 5.dp)
                            ) {
                                Text("Berikutnya", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
}
