/*
 * Reports an app-close presence event to the cloud license service and returns its Boolean result.
 */
package com.mimevex.android

import android.content.Context
import com.mimevex.android.data.CloudLicenseService

internal suspend fun appClosePresence(context: Context): Boolean {
        return CloudLicenseService.sendPresence(context, "APP_CLOSE")
    }
