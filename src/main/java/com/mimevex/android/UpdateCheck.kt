/*
 * Checks the manifest URL for an update against a fixed current version.
 */
package com.mimevex.android

import com.mimevex.android.data.UpdateManager

private suspend fun checkForUpdate(manifestUrl: String): UpdateManager.CheckResult {
    return UpdateManager.check(manifestUrl, "2.9.10")
}
