/*
 * Packages clearPreviewPhoto as a no-argument function value. The preferences, context, cleanup
 * scope and six preview states are captured at construction. A caller can then clear the preview
 * without holding those objects.
 */
package com.mimevex.android

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class WatermarkClearPreviewHandler(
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
     * Every call forwards the captured instances unchanged. State objects replaced after
     * construction are therefore never the ones cleared.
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
