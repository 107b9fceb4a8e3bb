/*
 * Sends an app-open presence event, first syncing the license when the caller-held timestamp is
 * unset or a minute old.
 */
package com.mimevex.android

import android.content.Context
import com.mimevex.android.data.CloudLicenseService
import kotlin.jvm.internal.Ref

internal suspend fun appOpenPresence(lastLicenseSyncAt: Ref.LongRef, context: Context): Boolean {
        val now = System.currentTimeMillis()
        // Sync the license at most once a minute.
        if (lastLicenseSyncAt.element == 0L || now - lastLicenseSyncAt.element >= 60_000L) {
            CloudLicenseService.sync(context)
            // Stamped only after sync returns, so a throwing sync leaves the next call to try
            // again.
            lastLicenseSyncAt.element = now
        }
        return CloudLicenseService.sendPresence(context, "APP_OPEN")
    }
