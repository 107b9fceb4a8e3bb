package com.mimevex.android

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mimevex.android.data.WatermarkSettings

/**
 * Wraps updateWatermarkSettings as a function value, so a caller can pass one callback that applies a settings
 * transform and writes it through context and state.
 */
private class WatermarkUpdateHandler(
    private val context: Context,
    private val settingsState: MutableState<WatermarkSettings>
) : (((WatermarkSettings) -> WatermarkSettings) -> Unit) {
    override fun invoke(transform: (WatermarkSettings) -> WatermarkSettings) {
        updateWatermarkSettings(context, settingsState, transform)
    }
}
