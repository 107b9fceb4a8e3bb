/*
 * Click callback that asks another app to view the record's photo and, if that fails, tells the
 * user through the shared status message.
 */
package com.mimevex.android

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState

import com.mimevex.android.data.BibRecord

internal class OpenPhoto(
    private val scope: LazyItemScope,
    private val record: BibRecord,
    private val context: Context,
    private val statusMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Any exception from parsing the URI or starting the activity is caught here, for example
        // when no app handles the intent.
        val opened = runCatching {
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(record.uri), "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
        }
        // On success the status message is left unchanged.
        if (opened.isFailure) {
            statusMessage.value =
                "Foto tidak dapat dibuka dari lokasi sumber. " +
                    "BIB yang sudah tersimpan tetap dapat dicari."
        }
    }
}
