/*
 * When disposed, recycles whatever bitmap the state holds at that moment, skipping null and
 * already-recycled bitmaps.
 */
package com.mimevex.android

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class PreviewBitmapDisposable(
    private val currentPreviewBitmapState: State<Bitmap?>
) : DisposableEffectResult {
    override fun dispose() {
        currentPreviewBitmapState.value?.let { bitmap ->
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
    }
}
