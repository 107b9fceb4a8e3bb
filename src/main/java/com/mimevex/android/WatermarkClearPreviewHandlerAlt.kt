/*
 * Exposes clearPreviewPhoto as a plain () -> Unit by capturing its nine arguments once:
 * preferences, context, cleanup scope and six preview states. Each call then repeats the clearing
 * with those same objects.
 */
package com.mimevex.android

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class WatermarkClearPreviewHandlerAlt(
    private val previewPrefs: SharedPreferences,
    private val context: Context,
    private val previewCleanupScope: CoroutineScope,
    private val previewPhotoState: MutableState<String>,
    private val previewBitmapState: MutableState<Bitmap?>,
    private val previewAspectState: MutableState<Float>,
    private val renderedPreviewPhotoState: MutableState<String>,
    private val previewWarningState: MutableState<String>,
    private val previewRenderingState: MutableState<Boolean>
) : () -> Unit {
    /**
     * Nothing is read at call time except the captured references. A handler built before a state
     * object is swapped keeps clearing the old one.
     */
    override fun invoke() {
        clearPreviewPhoto(
            previewPrefs,
            context,
            previewCleanupScope,
            previewPhotoState,
            previewBitmapState,
            previewAspectState,
            renderedPreviewPhotoState,
            previewWarningState,
            previewRenderingState
        )
    }
}
