/*
 * Draws one card that compares a hi-res request photo with the original file the user picked, then
 * offers buttons to pick, replace or send that file. The card only reads the entry, the flags and
 * the colours passed to it. The pick buttons write the entry id into manualPickForId and open the
 * image picker. The send button writes the id into retryingId, runs sendHiResComparison in the
 * caller's coroutine scope with the shared lists and counters, then clears retryingId. While
 * retryingId is non-null, every pick and send button on a card reading it is disabled, so only one
 * single-entry send runs at a time.
 */
package com.mimevex.android

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mimevex.android.data.ApiConfigStore
import com.mimevex.android.data.AuthStore
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The layout is driven by item plus the matched, sent and compact flags. The other parameters are
 * only forwarded to the picker launcher or to sendHiResComparison, or are read to enable buttons.
 * statusBg and statusFg are used as given, so the pill and match label colours are chosen by the
 * caller.
 */
@Composable
internal fun HiResComparisonCardContent(
    item: HiResComparisonEntry,
    matched: Boolean,
    sent: Boolean,
    compact: Boolean,
    statusBg: Color,
    statusFg: Color,
    timeFormat: SimpleDateFormat,
    manualPickForId: MutableState<String>,
    photoLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    scope: CoroutineScope,
    licenseStore: LicenseStore,
    comparisons: MutableState<List<HiResComparisonEntry>>,
    auth: AuthStore,
    folderStatus: MutableState<String>,
    apiStore: ApiConfigStore,
    owner: String,
    context: Context,
    history: MutableState<List<HiResHistoryEntry>>,
    prefs: SharedPreferences,
    processed: MutableIntState,
    pendingCount: MutableIntState,
    retryingId: MutableState<String?>,
    sendingAll: MutableState<Boolean>
) {
    // Compact cards use 12dp padding instead of 16dp, matching the shorter 140dp image boxes used
    // below.
    Column(
        modifier = Modifier.padding(if (compact) 12.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // weight(1f) gives the title column all width the status pill does not take, so a long
            // title wraps at two lines and never pushes the pill off the card.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    "PERMINTAAN HI-RES",
                    color = Color(0xFF89919C),
                    fontSize = 9.sp,
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    item.title,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleSmall
                )
            }
            // The pill shows item.status verbatim, and the send button below compares that same
            // string against "Cocok".
            Surface(
                shape = RoundedCornerShape(30.dp),
                color = statusBg
            ) {
                Text(
                    item.status,
                    color = statusFg,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // Both image columns have weight 1f, so they split the row equally around the arrow glyph
        // whatever the image sizes.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(
                    "FOTO DI FOTOYU",
                    color = Color(0xFF858D98),
                    fontSize = 9.sp,
                    style = MaterialTheme.typography.labelSmall
                )
                // A fixed height keeps both previews the same size. ContentScale.Fit shows the
                // whole image letterboxed inside the grey box rather than cropping it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(if (compact) 140.dp else 210.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFFF1F3F6)),
                    contentAlignment = Alignment.Center
                ) {
                    // requestThumb is passed to Coil as a plain string model. A blank value skips
                    // loading and shows the placeholder icon.
                    if (item.requestThumb.isNotBlank()) {
                        AsyncImage(
                            model = item.requestThumb,
                            contentDescription = "Foto di FotoYu",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        Icon(Icons.Default.Image, contentDescription = null, modifier = Modifier.size(32.dp), tint = Color(0xFFADB4BE))
                    }
                }
                Text(
                    item.title,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Text("\u2194", color = Color(0xFF8B94A0), style = MaterialTheme.typography.titleLarge)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(
                    "FILE ASLI KAMU",
                    color = Color(0xFF858D98),
                    fontSize = 9.sp,
                    style = MaterialTheme.typography.labelSmall
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(if (compact) 140.dp else 210.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFFF1F3F6)),
                    contentAlignment = Alignment.Center
                ) {
                    // originalUri is kept as a string and parsed back into a Uri for Coil. A blank
                    // value means no original is attached yet, and the placeholder is shown.
                    if (item.originalUri.isNotBlank()) {
                        AsyncImage(
                            model = Uri.parse(item.originalUri),
                            contentDescription = "Foto original",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        Icon(Icons.Default.Image, contentDescription = null, modifier = Modifier.size(32.dp), tint = Color(0xFFADB4BE))
                    }
                }
                // The name caption falls back to a fixed "no original file yet" text when
                // originalName is blank.
                Text(
                    item.originalName.ifBlank { "Belum ada file original" },
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // Chosen in order: sent or matched gives "100% cocok"; otherwise a status of exactly
            // "Tidak cocok" gives "0% cocok"; anything else gives "Belum cocok". For example,
            // sent=true with matched=false still reads 100%, while the bar below stays empty
            // because it looks only at matched.
            Text(
                text = if (sent || matched) "100% cocok" else if (item.status == "Tidak cocok") "0% cocok" else "Belum cocok",
                color = statusFg,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )
            // Progress is all or nothing, 1f when matched and 0f otherwise. The lambda is rebuilt
            // only when matched changes, so recompositions for other reasons reuse it.
            val progress = remember(matched) { { if (matched) 1f else 0f } }
            // The bar turns green only when matched; unmatched cards keep a grey bar over an empty
            // track.
            LinearProgressIndicator(
                progress = progress,
                modifier = Modifier.fillMaxWidth().height(5.dp).clip(CircleShape),
                color = if (matched) Color(0xFF22B957) else Color(0xFFD8DDE4),
                trackColor = Color(0xFFEDF0F4)
            )
        }

        // The note box is amber only when the entry is neither sent nor matched, and green in
        // every other case. The text colour follows the same two flags.
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = if (!sent && !matched) Color(0xFFFFF7E8) else Color(0xFFEAF8EF)
        ) {
            Text(
                text = item.compareNote,
                modifier = Modifier.padding(8.dp),
                style = MaterialTheme.typography.labelSmall,
                color = if (matched || sent) Color(0xFF1D4ED8) else Color(0xFFB45309)
            )
        }
        // Date(item.time) reads the value as epoch milliseconds. The caller's formatter decides
        // the visible pattern.
        Text(
            text = timeFormat.format(Date(item.time)),
            color = Color(0xFF858D98),
            style = MaterialTheme.typography.labelSmall
        )

        // Narrow cards share the width between the buttons; wide cards align them to the end.
        if (compact) {
            // Three equally weighted buttons with short labels, so they fit the narrow card.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The entry id is stored before the picker opens, so the shared state says which
                // card the picked image is for. Picking is blocked once the entry is sent or while
                // any single-entry send is running.
                OutlinedButton(
                    onClick = {
                        manualPickForId.value = item.id
                        photoLauncher.launch(arrayOf("image/*"))
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !sent && retryingId.value == null
                ) {
                    Text("Pilih", style = MaterialTheme.typography.labelSmall)
                }
                // Same action as the button above, with a different label.
                OutlinedButton(
                    onClick = {
                        manualPickForId.value = item.id
                        photoLauncher.launch(arrayOf("image/*"))
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !sent && retryingId.value == null
                ) {
                    Text("Ganti", style = MaterialTheme.typography.labelSmall)
                }
                // Enabled only when the status is exactly "Cocok", no single-entry send is
                // running, no send-all is running, and the license is active. Example: status
                // "Cocok" with sendingAll true stays disabled.
                Button(
                    onClick = {
                        retryingId.value = item.id
                        scope.launch {
                            // The send receives the shared comparison and history lists, the
                            // folder status text and both counters, so its results reach the rest
                            // of the screen through those states rather than through a return
                            // value.
                            sendHiResComparison(
                                context = context,
                                prefs = prefs,
                                auth = auth,
                                apiStore = apiStore,
                                licenseStore = licenseStore,
                                owner = owner,
                                entry = item,
                                comparisons = comparisons,
                                history = history,
                                folderStatus = folderStatus,
                                processed = processed,
                                pendingCount = pendingCount
                            )
                            // Runs after the send call returns, which re-enables the pick and send
                            // buttons on every card that reads retryingId.
                            retryingId.value = null
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = item.status == "Cocok" && retryingId.value == null && !sendingAll.value && licenseStore.isActive()
                ) {
                    // Only the card whose id matches retryingId shows the sending label; other
                    // cards keep "Kirim" but are disabled.
                    Text(if (retryingId.value == item.id) "Mengirim..." else "Kirim", style = MaterialTheme.typography.labelSmall)
                }
            }
        } else {
            // On wide cards the buttons keep their natural width with longer labels and sit at the
            // end of the row, separated by 6dp spacers.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Same handler and enable rule as the compact "Pilih" button.
                OutlinedButton(
                    onClick = {
                        manualPickForId.value = item.id
                        photoLauncher.launch(arrayOf("image/*"))
                    },
                    enabled = !sent && retryingId.value == null
                ) { Text("Pilih ulang") }
                Spacer(Modifier.width(6.dp))
                // Same action as "Pilih ulang"; only the label differs.
                OutlinedButton(
                    onClick = {
                        manualPickForId.value = item.id
                        photoLauncher.launch(arrayOf("image/*"))
                    },
                    enabled = !sent && retryingId.value == null
                ) { Text("Ganti file") }
                Spacer(Modifier.width(6.dp))
                // Same enable rule and send sequence as the compact send button.
                Button(
                    onClick = {
                        retryingId.value = item.id
                        scope.launch {
                            sendHiResComparison(
                                context = context,
                                prefs = prefs,
                                auth = auth,
                                apiStore = apiStore,
                                licenseStore = licenseStore,
                                owner = owner,
                                entry = item,
                                comparisons = comparisons,
                                history = history,
                                folderStatus = folderStatus,
                                processed = processed,
                                pendingCount = pendingCount
                            )
                            // Clears the lock set when this send started.
                            retryingId.value = null
                        }
                    },
                    enabled = item.status == "Cocok" && retryingId.value == null && !sendingAll.value && licenseStore.isActive()
                ) {
                    // Shows the sending label only on the card whose send is in flight.
                    Text(if (retryingId.value == item.id) "Mengirim..." else "Kirim")
                }
            }
        }
    }
}
