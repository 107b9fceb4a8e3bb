/*
 * Starts an APK download for the URL, tagged with the manifest's latest version.
 */
package com.mimevex.android

import android.content.Context
import com.mimevex.android.data.UpdateManager

internal fun downloadUpdateApk(context: Context, url: String, manifest: UpdateManager.Manifest): Long {
    return UpdateManager.downloadApk(context, url, manifest.latestVersion)
}
