/*
 * Renders the active session's selected media as a paged list. It shows a header with the file
 * count and a Clear button, an empty-state placeholder, one row per URI with its status and a
 * remove button, and previous/next controls when there is more than one page. List, page index,
 * media type, folder name and name revision are read from caller-owned Compose state, so each
 * write here (clear, remove, page change) recomposes whatever reads them. knownUploadedUris and
 * screenConfiguration are plain values fixed at construction. Duplicate marking is an exact match
 * of a URI's string form against knownUploadedUris.
 */
package com.mimevex.android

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
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Holds references to state owned by the caller; this class only reads and writes them. The set of
 * uploaded URIs and the screen configuration are captured once, so newer values take effect only
 * through a new instance.
 */
internal class FileListPanelContent(
    private val files: MutableState<List<Uri>>,
    private val filesPage: MutableIntState,
    private val filesAccessPreparing: MutableState<Boolean>,
    private val media: MutableState<String>,
    private val folderName: MutableState<String>,
    private val knownUploadedUris: Set<String>,
    private val fileNamesRevision: MutableIntState,
    private val screenConfiguration: Configuration
) {
    /**
     * actualIndex is the absolute position in the whole list, not the position within the page.
     * After the removal the page count is recomputed and the stored page is clamped. Example: with
     * pageSize 50 and 51 files, removing index 50 from page 1 leaves 50 files and one page, so the
     * page becomes 0 instead of an empty page.
     */
    private fun removeFileAt(pageSize: Int, currentPage: Int, actualIndex: Int) {
        // Hapus dari daftar hanya untuk sesi aktif. Ini tidak menyentuh file asli di perangkat.
        files.value = files.value.filterIndexed { index, _ -> index != actualIndex }
        // Ceiling division: 101 files gives (101 + 49) / 50 = 3 pages. The minimum of 1 matters
        // when the list becomes empty, because coerceIn(0, -1) would throw since its minimum
        // exceeds its maximum.
        val newPageCount = ((files.value.size + pageSize - 1) / pageSize).coerceAtLeast(1)
        filesPage.intValue = currentPage.coerceIn(0, newPageCount - 1)
    }

    /**
     * Declared as a member extension on ColumnScope, so a caller needs both this instance and a
     * ColumnScope in scope to invoke it.
     */
    @Composable
    fun ColumnScope.FileListPanelContent() {
        // The title column takes the remaining width through weight(1f), so the Clear button keeps
        // its natural size.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // Any media value other than exactly "photo" is labelled as video, here and in
                // every other photo/video branch below.
                Text(
                    "Daftar ${if (media.value == "photo") "Foto" else "Video"}",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // The folder suffix is added only when the folder name is not blank. Example: 3
                // files in folder "DCIM" gives "3 file dipilih • Folder: DCIM", and a blank name
                // gives "3 file dipilih".
                Text(
                    "${files.value.size} file dipilih${folderName.value.takeIf { it.isNotBlank() }?.let { " • Folder: $it" } ?: ""}",
                    color = Color.Gray,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Resets the list and returns to the first page. The button is disabled while the list
            // is already empty.
            TextButton(
                onClick = {
                    files.value = emptyList()
                    filesPage.intValue = 0
                    // Hapus daftar tanpa mengubah file asli di perangkat.
                    // Tombol ini hanya mengosongkan sesi aktif.
                    filesAccessPreparing.value = false
                },
                enabled = files.value.isNotEmpty()
            ) { Text("Clear Semua") }
        }
        // The empty state replaces the whole list area, so no page index is read in this branch.
        if (files.value.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFFF8FAFC))
                    .padding(horizontal = 16.dp, vertical = 28.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        if (media.value == "photo") Icons.Filled.Image else Icons.Filled.Movie,
                        contentDescription = null,
                        modifier = Modifier.size(38.dp),
                        tint = Color(0xFFAFBBC9)
                    )
                    Text(
                        "Belum ada ${if (media.value == "photo") "foto" else "video"}",
                        color = Color(0xFF697386),
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        "Tekan Tambah ${if (media.value == "photo") "Foto" else "Video"} atau Pilih Folder untuk menambahkan media.",
                        color = Color.Gray,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        } else {
            // List dibagi per halaman agar aman untuk ratusan/ribuan file.
            // Urutan tidak diubah; file tetap mengikuti urutan pemilihan asli.
            val pageSize = 50
            // Same formula as in removeFileAt; the two must stay in sync or a removal could clamp
            // to a page this view never shows.
            val pageCount = ((files.value.size + pageSize - 1) / pageSize).coerceAtLeast(1)
            // The stored page is clamped on every read but is not written back. Example: 120 files
            // give 3 pages, so a stored page of 5 shows page 2, starting at index 100 with 20
            // items.
            val currentPage = filesPage.intValue.coerceIn(0, pageCount - 1)
            val start = currentPage * pageSize
            // drop and take never go out of bounds; the last page simply holds fewer than pageSize
            // items.
            val pageItems = files.value.drop(start).take(pageSize)

            Text(
                "Urutan asli dipertahankan • daftar dibagi per 50 file agar ringan di HP/tablet.",
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall
            )
            // Counts across the whole list, not only the visible page, so this number can exceed
            // the duplicates shown on screen.
            val localDuplicateCount = files.value.count { it.toString() in knownUploadedUris }
            if (localDuplicateCount > 0) {
                Text(
                    "$localDuplicateCount duplikat terdeteksi untuk FotoTree/Event ini. Saat Mulai Upload, file tersebut masuk Rekap Duplikat tanpa di-upload ulang.",
                    color = Color(0xFFB7791F),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Baca revision agar row langsung refresh ketika nama asli file sudah didapat.
            // Bukan reset list; urutan asli tetap sama.
            val displayNameRevision = fileNamesRevision.intValue

            // indexInPage restarts at 0 on each page. actualIndex maps it back to the full list
            // for numbering and removal.
            pageItems.forEachIndexed { indexInPage, uri ->
                val actualIndex = start + indexInPage
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(9.dp)
                ) {
                    // Shows the 1-based absolute position, so the first row of the second page
                    // reads 51.
                    Text(
                        "${actualIndex + 1}",
                        modifier = Modifier.width(24.dp),
                        color = Color.Gray,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (media.value == "photo") Color(0xFFEAF3FF) else Color(0xFFF1EAFE)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            if (media.value == "photo") Icons.Filled.Image else Icons.Filled.Movie,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = if (media.value == "photo") Blue else Color(0xFF7C3AED)
                        )
                    }
                    // Same membership test as the header count, so each row's duplicate flag
                    // matches that total.
                    val uriText = uri.toString()
                    val isKnownDuplicate = uriText in knownUploadedUris
                    Column(modifier = Modifier.weight(1f)) {
                        // The revision is read into displayNameRevision above and passed here,
                        // tying this text to changes in that state.
                        Text(
                            quickFileDisplayName(uri, displayNameRevision),
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(
                            if (isKnownDuplicate) {
                                "${if (media.value == "photo") "Foto" else "Video"} • DUPLIKAT — pernah di-upload ke event ini"
                            } else {
                                "${if (media.value == "photo") "Foto" else "Video"} • menunggu"
                            },
                            color = if (isKnownDuplicate) Color(0xFFB7791F) else Color.Gray,
                            maxLines = 2,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    // On screens narrower than 390 dp the status becomes a small icon instead of a
                    // word. The icon's contentDescription still carries the status for
                    // accessibility.
                    if (screenConfiguration.screenWidthDp < 390) {
                        Icon(
                            if (isKnownDuplicate) Icons.Filled.WarningAmber else Icons.Filled.Schedule,
                            contentDescription = if (isKnownDuplicate) "Duplikat" else "Status menunggu",
                            modifier = Modifier.size(17.dp),
                            tint = if (isKnownDuplicate) Color(0xFFB7791F) else Color(0xFF16803C)
                        )
                    } else {
                        Text(
                            if (isKnownDuplicate) "Duplikat" else "Menunggu",
                            color = if (isKnownDuplicate) Color(0xFFB7791F) else Color(0xFF16803C),
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    // The lambda captures currentPage and actualIndex from the composition that
                    // drew this row, so removal uses the clamped page rather than the raw stored
                    // value.
                    IconButton(
                        onClick = {
                            // Item pilihan boleh dihapus dari daftar sesi aktif.
                            removeFileAt(pageSize, currentPage, actualIndex)
                        },
                        modifier = Modifier.size(34.dp)
                    ) { Icon(Icons.Filled.Close, contentDescription = "Hapus dari daftar") }
                }
                // Dividers go only between rows, never after the last row of a page.
                if (indexInPage < pageItems.lastIndex) {
                    Divider(color = Color(0xFFEDF0F4))
                }
            }

            // With 50 or fewer files there is one page and no pager is shown.
            if (pageCount > 1) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        "Halaman ${currentPage + 1} / $pageCount",
                        modifier = Modifier.weight(1f),
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Steps from the clamped currentPage, not the stored value, so a stale
                    // out-of-range page moves relative to what is visible. The enabled flag stops
                    // the index from going below 0.
                    OutlinedButton(
                        onClick = { filesPage.intValue = currentPage - 1 },
                        enabled = currentPage > 0,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 5.dp)
                    ) { Icon(Icons.Filled.ChevronLeft, contentDescription = null, modifier = Modifier.size(18.dp)) }
                    // Enabled only while a later page exists, which keeps the written index at or
                    // below pageCount - 1.
                    OutlinedButton(
                        onClick = { filesPage.intValue = currentPage + 1 },
                        enabled = currentPage < pageCount - 1,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 5.dp)
                    ) { Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp)) }
                }
            }
        }
    }
}
