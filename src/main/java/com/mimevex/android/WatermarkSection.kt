/*
 * Holds the state of the watermark settings screen and connects two document pickers to it.
 * Settings come from WatermarkSettingsStore, and the preview photo URI is kept in private
 * preferences so it is found again when the screen is rebuilt. Choosing a preview photo changes
 * previewPhoto. Any change of photo or settings restarts a LaunchedEffect that renders the preview
 * off the main thread into previewBitmap, previewAspect and previewWarning. A picked PNG goes to
 * pickWatermarkPng together with the settings and message state.
 */
package com.mimevex.android

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import com.mimevex.android.data.WatermarkSettingsStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Watermark positions as (key stored in the settings, label). */
private val watermarkPositions = listOf(
    "TOP_LEFT" to "Kiri Atas",
    "TOP_CENTER" to "Tengah Atas",
    "TOP_RIGHT" to "Kanan Atas",
    "CENTER" to "Tengah",
    "BOTTOM_LEFT" to "Kiri Bawah",
    "BOTTOM_CENTER" to "Tengah Bawah",
    "BOTTOM_RIGHT" to "Kanan Bawah",
    "CUSTOM" to "Kustom (X/Y)",
)

/** The watermark part of the "Pengaturan" page: where it applies, its settings and a preview. */
@Composable
internal fun WatermarkSection(shell: MimeVexShellState) {
    val context = shell.context
    val scope = rememberCoroutineScope()
    val settings = remember { mutableStateOf(WatermarkSettingsStore.load(context)) }
    val previewPrefs = remember { context.getSharedPreferences(WATERMARK_PREVIEW_PREFS, Context.MODE_PRIVATE) }
    val previewPhoto = remember { mutableStateOf(previewPrefs.getString(WATERMARK_PREVIEW_KEY, "").orEmpty()) }
    // Holds the URI the shown bitmap was made from. It changes only after a successful render, so
    // during a render or after a failure it can differ from previewPhoto.
    val renderedPreviewPhoto = remember { mutableStateOf("") }
    val previewBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // Used as the preview's aspect ratio until a bitmap has been rendered.
    val previewAspect = remember { mutableStateOf(1.5f) }
    val previewWarning = remember { mutableStateOf("") }
    val previewRendering = remember { mutableStateOf(false) }
    val pngImportMessage = remember { mutableStateOf("") }
    val positionMenu = remember { mutableStateOf(false) }

    val pngPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) scope.launch { pickWatermarkPng(context, uri, settings, pngImportMessage) }
    }
    val previewPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            takePersistableReadPermission(context, uri)
            // The URI is written to preferences before it is put into state, so the stored value
            // is already in place when the state change restarts the render.
            previewPrefs.edit().putString(WATERMARK_PREVIEW_KEY, uri.toString()).apply()
            previewPhoto.value = uri.toString()
        }
    }

    // The preview is drawn again whenever the photo or any setting changes.
    LaunchedEffect(previewPhoto.value, settings.value) {
        val photo = previewPhoto.value
        // With no photo chosen nothing is rendered, and any earlier bitmap stays on screen.
        if (photo.isBlank()) return@LaunchedEffect
        previewRendering.value = true
        try {
            val result = withContext(Dispatchers.IO) { renderWatermarkPreview(context, Uri.parse(photo), settings.value) }
            previewBitmap.value = result.bitmap
            // Height is floored at 1 so a zero-height bitmap cannot divide by zero. A 1200x800
            // bitmap gives 1.5.
            previewAspect.value = result.bitmap.width.toFloat() / result.bitmap.height.coerceAtLeast(1)
            previewWarning.value = result.message
            renderedPreviewPhoto.value = photo
        } catch (e: CancellationException) {
            // A newer photo or settings value cancels the running render. Rethrowing keeps that
            // cancellation from being shown as a warning.
            throw e
        } catch (e: Exception) {
            // On failure the previous bitmap and renderedPreviewPhoto are kept, and only the
            // warning text changes.
            previewWarning.value = e.localizedMessage?.takeIf { it.isNotBlank() } ?: "Foto preview tidak dapat dibuka."
        } finally {
            previewRendering.value = false
        }
    }

    val compact = !shell.tablet
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        WatermarkCard(compact, context, settings)
        // WatermarkItemContent returns a composable lambda, which the trailing () calls right
        // here.
        WatermarkItemContent(
            compact, watermarkPositions, context, pngPicker, pngImportMessage, previewPicker, previewPhoto,
            previewPrefs, previewWarning, previewRendering, scope, settings, positionMenu, previewAspect,
            previewBitmap, renderedPreviewPhoto,
        )()
    }
}
