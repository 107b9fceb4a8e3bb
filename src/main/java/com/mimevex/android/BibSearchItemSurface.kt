/*
 * Renders the placeholder card shown in a lazy list item when no BIB result is listed, reading two
 * shared states: the search text and the indexed records. The icon and headline switch on whether
 * the search text is blank, and the hint line below switches on whether the record list is empty,
 * so the two lines are chosen independently. Nothing is written back to either state.
 */
package com.mimevex.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.mimevex.android.data.BibRecord

// Empty-result card; its wording depends on the search text and on whether anything is indexed.
@Composable
internal fun LazyItemScope.BibSearchItemSurface(
    search: MutableState<String>,
    records: MutableState<List<BibRecord>>
) {
    // Full-width white card with 18 dp rounded corners holds the whole message.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Color.White
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Whitespace-only search text counts as blank, so it shows the image icon just like an
            // empty search.
            Icon(
                if (search.value.isBlank()) {
                    Icons.Default.Image
                } else {
                    Icons.Default.Search
                },
                contentDescription = null,
                modifier = Modifier.size(38.dp),
                tint = Color.Gray
            )
            // Order matters: a non-blank search wins even when nothing is indexed, so search "123"
            // with an empty list still gives the not-found headline.
            Text(
                when {
                    search.value.isNotBlank() ->
                        "Nomor BIB tidak ditemukan"
                    // Reached only with a blank search; a blank search over a non-empty list falls
                    // through to the last case.
                    records.value.isEmpty() ->
                        "Belum ada foto yang terindeks"
                    else -> "Tidak ada foto berhasil upload pada periode ini"
                },
                fontWeight = FontWeight.SemiBold
            )
            // Ignores the search text, so search "123" over an empty list pairs the not-found
            // headline with the indexing hint shown here.
            Text(
                when {
                    records.value.isEmpty() ->
                        "Setelah upload foto ke FotoYu berhasil, " +
                            "OCR akan berjalan otomatis di latar belakang. " +
                            "Anda juga dapat menekan Indeks Ulang."
                    else ->
                        "Pencarian BIB mencari seluruh indeks tersimpan. " +
                            "Hapus filter event atau ubah nomor BIB untuk mencoba lagi."
                },
                style = MaterialTheme.typography.bodySmall,
                color = Color.Gray,
                textAlign = TextAlign.Center
            )
        }
    }
}
