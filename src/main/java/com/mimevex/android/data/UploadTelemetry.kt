/*
 * Tracks live upload speed in memory as a rate per transferId, and reports their sum only while
 * the active flag is set. Turning the flag off clears all rates. Every method except formatSpeed
 * first makes sure an old telemetry preference file has been deleted, which happens once per
 * process.
 */
package com.mimevex.android.data

import android.content.Context
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * In-memory upload speed telemetry.
 */
object UploadTelemetry {
    @Volatile
    private var active: Boolean = false
    private val transferRates = ConcurrentHashMap<String, Double>()
    private val legacyCacheCleared = AtomicBoolean(false)

    /**
     * Deletes the legacy on-disk telemetry preference file once, on first use.
     */
    private fun clearLegacyDiskCache(context: Context) {
        // compareAndSet lets only the first caller attempt the deletion, even under concurrent
        // calls. A failed deletion is swallowed and not retried.
        if (!legacyCacheCleared.compareAndSet(false, true)) return
        runCatching {
            context.applicationContext.deleteSharedPreferences("mimevex_upload_telemetry")
        }
    }

    fun setActive(context: Context, active: Boolean) {
        clearLegacyDiskCache(context)
        this.active = active
        if (!active) transferRates.clear()
    }

    fun updateSpeed(context: Context, transferId: String, bytesPerSecond: Double) {
        clearLegacyDiskCache(context)
        // Negative rates are stored as 0 so they cannot lower the total.
        transferRates[transferId] = bytesPerSecond.coerceAtLeast(0.0)
    }

    fun finishTransfer(context: Context, transferId: String) {
        clearLegacyDiskCache(context)
        transferRates.remove(transferId)
    }

    fun speedBps(context: Context): Double {
        clearLegacyDiskCache(context)
        // Adds up all transfers that have not been finished, giving the combined speed.
        return transferRates.values.sum().coerceAtLeast(0.0)
    }

    fun isActive(context: Context): Boolean {
        clearLegacyDiskCache(context)
        return active
    }

    fun label(context: Context): String {
        if (!isActive(context)) return "Menunggu upload"
        val bps = speedBps(context)
        return formatSpeed(bps)
    }

    /**
     * Uses binary units. For example, 1,572,864 gives "1.50 MB/s" and 1,536 gives "2 KB/s", while
     * 0 or below gives the measuring placeholder.
     */
    fun formatSpeed(bps: Double): String = when {
        bps >= 1_048_576.0 -> String.format(Locale.US, "%.2f MB/s", bps / 1_048_576.0)
        bps >= 1024.0 -> String.format(Locale.US, "%.0f KB/s", bps / 1024.0)
        bps > 0.0 -> String.format(Locale.US, "%.0f B/s", bps)
        else -> "Mengukur…"
    }
}
