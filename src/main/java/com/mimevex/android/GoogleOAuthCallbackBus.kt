/*
 * Holds one latest callback Uri process-wide: publish replaces it, and collectors read the
 * read-only StateFlow.
 */
package com.mimevex.android

import android.net.Uri

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object GoogleOAuthCallbackBus {
    private val _callback = MutableStateFlow<Uri?>(null)
    val callback: StateFlow<Uri?> = _callback.asStateFlow()

    fun publish(uri: Uri) {
        _callback.value = uri
    }

    /**
     * Setting null means later collectors see null rather than the previous Uri.
     */
    fun consume() {
        _callback.value = null
    }
}
