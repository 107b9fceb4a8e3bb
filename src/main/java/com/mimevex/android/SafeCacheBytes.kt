/*
 * Returns the cache size in bytes that AppStorageCleanup estimates for the given context.
 */
package com.mimevex.android

import android.content.Context
import com.mimevex.android.data.AppStorageCleanup

fun safeCacheBytes(context: Context): Long {
    return AppStorageCleanup.estimateSafeCacheBytes(context)
}
