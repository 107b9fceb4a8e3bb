/*
 * Renders the body of a watermark settings card in Jetpack Compose: a title, an explanation, three
 * on/off switches and a closing note. Each switch shows one boolean of the WatermarkSettings held
 * in settingsState. When a switch is flipped, it hands updateWatermarkSettings the context, that
 * state and a function that copies the old settings with only that boolean changed. The compact
 * flag sets the padding and decides whether the switches stack or share a row. Both layouts repeat
 * the same three switches with the same texts and callbacks, so a change to one branch must be
 * mirrored in the other.
 */
package com.mimevex.android

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mimevex.android.data.WatermarkSettings

/**
 * Holds the inputs the composable body needs. The caller owns settingsState; here its value is
 * only read and passed on, so the switches redraw whenever the value in that state is replaced.
 */
internal class WatermarkCardContent(
    private val compact: Boolean,
    private val context: Context,
    private val settingsState: MutableState<WatermarkSettings>
) {
    // Compact layout stacks the three toggles; otherwise they sit side by side in a row.
    @Composable
    operator fun ColumnScope.invoke() {
                // Outer container with 14 dp padding in compact mode and 18 dp otherwise. It puts
                // 12 dp between children, which in the compact branch includes the gaps between
                // each switch and its divider.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(if (compact) 14.dp else 18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Card heading, bold at the theme's titleMedium size.
                    Text(
                        text = "Terapkan Watermark",
                        color = Color(0xFF20242A),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Tells the user that the three switches work independently and that videos
                    // get no watermark.
                    Text(
                        text = "Atur watermark secara terpisah untuk upload FotoYu, Google Drive, dan Hi-Res. Video tidak diproses watermark.",
                        color = Color(0xFF626B76),
                        style = MaterialTheme.typography.bodySmall
                    )

                    if (compact) {
                        // The callback is wrapped in remember keyed on context, so the same lambda
                        // instance survives recompositions until the context changes. It reads
                        // only its checked argument, context and settingsState. Flipping the
                        // switch on with checked true sets only applyDuringUpload, and copy leaves
                        // every other field as it was in oldValue.
                        WatermarkToggleRow(
                            "Aktifkan saat upload",
                            "Watermark diterapkan ke foto sebelum upload FotoYu.",
                            settingsState.value.applyDuringUpload,
                            remember(context) {
                                { checked: Boolean ->
                                    updateWatermarkSettings(context, settingsState) { oldValue ->
                                        oldValue.copy(applyDuringUpload = checked)
                                    }
                                }
                            }
                        )
                        // Thin grey rule between stacked switches; the side-by-side layout relies
                        // on row spacing instead of dividers.
                        HorizontalDivider(color = Color(0xFFE5E7EB))
                        WatermarkToggleRow(
                            "Aktifkan saat kirim Hi-Res",
                            "Watermark diterapkan ke foto original sebelum dikirim.",
                            settingsState.value.applyDuringHiRes,
                            remember(context) {
                                { checked: Boolean ->
                                    updateWatermarkSettings(context, settingsState) { oldValue ->
                                        oldValue.copy(applyDuringHiRes = checked)
                                    }
                                }
                            }
                        )
                        HorizontalDivider(color = Color(0xFFE5E7EB))
                        WatermarkToggleRow(
                            "Aktifkan Saat Upload Drive",
                            "Watermark diterapkan pada foto sebelum dikirim ke Google Drive.",
                            settingsState.value.applyDuringDriveUpload,
                            remember(context) {
                                { checked: Boolean ->
                                    updateWatermarkSettings(context, settingsState) { oldValue ->
                                        oldValue.copy(applyDuringDriveUpload = checked)
                                    }
                                }
                            }
                        )
                    } else {
                        // Wide layout; the Row scope is what makes Modifier.weight available to
                        // the three columns below.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Weight 1f on each of the three columns splits the width left after
                            // the two 16 dp gaps into equal thirds. For example, a 360 dp row
                            // gives each switch column (360 − 32) / 3 ≈ 109 dp.
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top
                            ) {
                                WatermarkToggleRow(
                                    "Aktifkan saat upload",
                                    "Watermark diterapkan ke foto sebelum upload FotoYu.",
                                    settingsState.value.applyDuringUpload,
                                    remember(context) {
                                        { checked: Boolean ->
                                            updateWatermarkSettings(context, settingsState) { oldValue ->
                                                oldValue.copy(applyDuringUpload = checked)
                                            }
                                        }
                                    }
                                )
                            }
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top
                            ) {
                                // Hi-Res switch; like the other two, its checked value comes from
                                // settingsState on every recomposition rather than from local
                                // state.
                                WatermarkToggleRow(
                                    "Aktifkan saat kirim Hi-Res",
                                    "Watermark diterapkan ke foto original sebelum dikirim.",
                                    settingsState.value.applyDuringHiRes,
                                    remember(context) {
                                        { checked: Boolean ->
                                            updateWatermarkSettings(context, settingsState) { oldValue ->
                                                oldValue.copy(applyDuringHiRes = checked)
                                            }
                                        }
                                    }
                                )
                            }
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top
                            ) {
                                // Drive switch, bound to applyDuringDriveUpload with the same
                                // remember and copy pattern as its compact twin.
                                WatermarkToggleRow(
                                    "Aktifkan Saat Upload Drive",
                                    "Watermark diterapkan pada foto sebelum dikirim ke Google Drive.",
                                    settingsState.value.applyDuringDriveUpload,
                                    remember(context) {
                                        { checked: Boolean ->
                                            updateWatermarkSettings(context, settingsState) { oldValue ->
                                                oldValue.copy(applyDuringDriveUpload = checked)
                                            }
                                        }
                                    }
                                )
                            }
                        }
                    }

                    // Shown in amber under both layouts. It warns that while Hi-Res watermarking
                    // is on, the original is re-encoded at its full size, and that turning the
                    // Hi-Res switch off sends the untouched original instead.
                    Text(
                        text = "Catatan: Hi-Res akan di-encode ulang tanpa resize saat watermark aktif. Matikan pengaturan Hi-Res untuk mengirim original tanpa watermark.",
                        color = Color(0xFF946200),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
    }
}
