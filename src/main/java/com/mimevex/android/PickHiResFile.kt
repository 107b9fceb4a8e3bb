package com.mimevex.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private class PickHiResFile(
    private val comparison: HiResComparisonEntry,
    private val photoLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val manualPickForId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Remember which request the picked file belongs to before opening the picker.
        manualPickForId.value = comparison.contentId
        // Accepts any image MIME type. The launcher yields a nullable Uri, which is null when no
        // file is chosen.
        photoLauncher.launch(arrayOf("image/*"))
    }
}
