/*
 * Lays out the watermark settings card and the preview card, stacked in one column when compact
 * and side by side in two equal columns otherwise. All state holders and pickers are owned by the
 * caller and passed in; this class only reads and writes their values. Reading each .value inside
 * the composable makes Compose recompose when it changes. Settings edits go through update, and
 * preview clearing goes through clearPreviewPhoto. Both layouts pass the same arguments to the
 * same two cards, so any change to one branch must be repeated in the other.
 */
package com.mimevex.android

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimevex.android.data.WatermarkSettings
import kotlinx.coroutines.CoroutineScope

class WatermarkItemContent(
    private val compact: Boolean,
    private val positions: List<Pair<String, String>>,
    private val context: Context,
    private val pngPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val pngImportMessage: MutableState<String>,
    private val previewPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val previewPhoto: MutableState<String>,
    private val previewPrefs: SharedPreferences,
    private val previewWarning: MutableState<String>,
    private val previewRendering: MutableState<Boolean>,
    private val previewCleanupScope: CoroutineScope,
    private val settings: MutableState<WatermarkSettings>,
    private val positionMenu: MutableState<Boolean>,
    private val previewAspect: MutableState<Float>,
    private val previewBitmap: MutableState<Bitmap?>,
    private val renderedPreviewPhoto: MutableState<String>,
) {
    /**
     * Writes the transformed copy back and saves it, so callers pass a copy lambda rather than a
     * whole settings object.
     */
    private fun update(transform: (WatermarkSettings) -> WatermarkSettings) {
        updateWatermarkSettings(context, settings, transform)
    }

    /**
     * Resets every piece of preview state together (and the remembered photo), so no earlier
     * render stays on screen once the photo is cleared and no render is still reported as running.
     */
    private fun clearPreviewPhoto() {
        // The member takes no parameters, so this call with nine arguments resolves to the
        // top-level function of the same name rather than recursing.
        clearPreviewPhoto(
            previewPrefs, context, previewCleanupScope, previewPhoto, previewBitmap, previewAspect,
            renderedPreviewPhoto, previewWarning, previewRendering,
        )
    }

    /**
     * isNotBlank treats a whitespace-only URI the same as none and shows the fixed placeholder.
     * The display name is looked up again through fileDisplayName on every recomposition that
     * calls this.
     */
    private fun pngName(): String =
        if (settings.value.pngUri.isNotBlank()) {
            fileDisplayName(context, Uri.parse(settings.value.pngUri))
        } else {
            "Belum ada PNG"
        }

    /**
     * As operator invoke, the caller renders an instance by calling it like a function, for
     * example content().
     */
    @Composable
    operator fun invoke() {
        // compact only selects the layout; the cards and their arguments are the same in both
        // branches.
        if (compact) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                WatermarkSettingsCard(
                    settings.value,
                    positions,
                    positionMenu.value,
                    { positionMenu.value = it },
                    this@WatermarkItemContent::update,
                    { pngPicker.launch(arrayOf("image/*")) },
                    {
                        // Clearing the PNG also turns off the watermark targets that need it.
                        update {
                            // Clearing pngUri makes isNotBlank false, so on the next recomposition
                            // the card gets false for the PNG flag and the placeholder name.
                            it.copy(
                                applyDuringUpload = false,
                                applyDuringHiRes = false,
                                applyDuringDriveUpload = false,
                                pngUri = "",
                            )
                        }
                        // The message is set after update so it reaches the card through
                        // pngImportMessage.value on the same recomposition that shows the cleared
                        // PNG.
                        pngImportMessage.value =
                            "Pilihan PNG dihapus. Watermark upload FotoYu, Hi-Res, dan Google Drive dinonaktifkan sampai PNG dipilih kembali."
                    },
                    settings.value.pngUri.isNotBlank(),
                    pngName(),
                    pngImportMessage.value,
                )
                // This card only displays the preview state. The only place this class writes that
                // state is clearPreviewPhoto, which resets all of it at once.
                WatermarkPreviewCard(
                    previewPhoto.value,
                    previewAspect.value,
                    previewBitmap.value,
                    previewRendering.value,
                    previewWarning.value,
                    { previewPicker.launch(arrayOf("image/*")) },
                    this@WatermarkItemContent::clearPreviewPhoto,
                )
            }
        } else {
            // With fillMaxWidth and two weight(1f) columns, the width minus the 16dp gap is split
            // evenly. For example, 816dp leaves 400dp per column. Top alignment keeps the cards
            // level when their heights differ.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight comes from RowScope, so it is only available inside this Row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    WatermarkSettingsCard(
                        settings.value,
                        positions,
                        positionMenu.value,
                        { positionMenu.value = it },
                        this@WatermarkItemContent::update,
                        { pngPicker.launch(arrayOf("image/*")) },
                        {
                            // Clearing the PNG also turns off the watermark targets that need it.
                            update {
                                it.copy(
                                    applyDuringUpload = false,
                                    applyDuringHiRes = false,
                                    applyDuringDriveUpload = false,
                                    pngUri = "",
                                )
                            }
                            pngImportMessage.value =
                                "Pilihan PNG dihapus. Watermark upload FotoYu, Hi-Res, dan Google Drive dinonaktifkan sampai PNG dipilih kembali."
                        },
                        settings.value.pngUri.isNotBlank(),
                        pngName(),
                        pngImportMessage.value,
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Same arguments as the compact preview card; keep both in step.
                    WatermarkPreviewCard(
                        previewPhoto.value,
                        previewAspect.value,
                        previewBitmap.value,
                        previewRendering.value,
                        previewWarning.value,
                        { previewPicker.launch(arrayOf("image/*")) },
                        this@WatermarkItemContent::clearPreviewPhoto,
                    )
                }
            }
        }
    }
}
