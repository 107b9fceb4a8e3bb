/*
 * Takes persistable read permission for each URI, wrapping each attempt in runCatching so one
 * failing URI does not stop the others.
 */
package com.mimevex.android

import android.content.Context
import android.content.Intent
import android.net.Uri

fun persistUriPermissions(uris: List<Uri>, context: Context) {
    uris.forEach { uri ->
        runCatching {
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        runCatching { fileDisplayName(context, uri) }
    }
}
