package com.mimevex.android

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mimevex.android.data.WatermarkSettings

/**
 * Same adapter as WatermarkUpdateHandler: each call passes the transform to updateWatermarkSettings with the
 * captured context and state.
 */
private class WatermarkUpdateHandlerAlt(
    private val context: Context,
    private val settingsState: MutableState<WatermarkSettings>
) : (((WatermarkSettings) -> WatermarkSettings) -> Unit) {
    override fun invoke(transform: (WatermarkSettings) -> WatermarkSettings) {
        updateWatermarkSettings(context, settingsState, transform)
    }
}
