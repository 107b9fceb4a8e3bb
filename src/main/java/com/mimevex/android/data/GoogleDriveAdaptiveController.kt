/*
 * Adapts the number of parallel upload workers from each batch's outcome and keeps it within a
 * device limit derived from CPU cores, available RAM, thermal status and whether watermarking is
 * on. The caller reports every batch through recordBatch and calls refreshDeviceLimit when device
 * conditions change between batches. Both methods are synchronized because they share the sample
 * counters and the concurrency value.
 */
package com.mimevex.android.data

class GoogleDriveAdaptiveController(
    availableRamBytes: Long,
    cpuCores: Int,
    private val watermarkEnabled: Boolean
) {
    private companion object {
        const val MIB = 1024L * 1024L
    }

    private val cpuCap = cpuCores.coerceAtLeast(1).coerceAtMost(4)
    private val absoluteCap = if (watermarkEnabled) 2 else 4
    private var fastSamples = 0
    private var slowSamples = 0

    /**
     * Declared after cpuCap and absoluteCap because calculateCap reads them, and property
     * initializers run in order.
     */
    var concurrency: Int = calculateCap(availableRamBytes, thermalStatus = 0).coerceAtLeast(1)
        private set

    var averageBytesPerSecond: Double = 0.0
        private set

    @Synchronized
    fun recordBatch(
        transferredBytes: Long,
        elapsedMillis: Long,
        failures: Int,
        rateLimited: Boolean,
        availableRamBytes: Long,
        thermalStatus: Int
    ): Int {
        val cap = calculateCap(availableRamBytes, thermalStatus)
        when {
            // Rate limiting halves the count, for example 4 to 2, with 1 as the floor, and clears
            // both streaks.
            rateLimited -> {
                concurrency = (concurrency / 2).coerceAtLeast(1)
                fastSamples = 0
                slowSamples = 0
            }
            failures > 0 -> {
                concurrency = (concurrency - 1).coerceAtLeast(1)
                fastSamples = 0
                slowSamples += 1
            }
            transferredBytes > 0L && elapsedMillis > 0L -> {
                val measured = transferredBytes.toDouble() * 1000.0 / elapsedMillis.toDouble()
                averageBytesPerSecond = if (averageBytesPerSecond <= 0.0) {
                    measured
                } else {
                    // Exponential moving average, for example a 4 MiB/s average and a 10 MiB/s
                    // sample give 2.8 + 3.0 = 5.8 MiB/s, which stays under the 6 MiB/s threshold.
                    averageBytesPerSecond * 0.7 + measured * 0.3
                }

                when {
                    averageBytesPerSecond >= 6.0 * MIB -> {
                        fastSamples += 1
                        slowSamples = 0
                        // A worker is added only after two consecutive fast batches, so one burst
                        // cannot raise concurrency.
                        if (fastSamples >= 2) {
                            concurrency += 1
                            fastSamples = 0
                        }
                    }
                    averageBytesPerSecond < 768.0 * 1024.0 -> {
                        slowSamples += 1
                        fastSamples = 0
                        if (slowSamples >= 2) {
                            concurrency = (concurrency - 1).coerceAtLeast(1)
                            slowSamples = 0
                        }
                    }
                    else -> {
                        fastSamples = 0
                        slowSamples = 0
                    }
                }
            }
        }
        // Every branch ends with this clamp, so a lower device cap applies even when the batch
        // carried no samples.
        concurrency = concurrency.coerceIn(1, cap)
        return concurrency
    }

    @Synchronized
    fun refreshDeviceLimit(availableRamBytes: Long, thermalStatus: Int): Int {
        concurrency = concurrency.coerceIn(1, calculateCap(availableRamBytes, thermalStatus))
        return concurrency
    }

    private fun calculateCap(availableRamBytes: Long, thermalStatus: Int): Int {
        // Watermarking needs a larger memory budget per parallel worker.
        val bytesPerWorker = if (watermarkEnabled) 768L * MIB else 384L * MIB
        // For example, 2 GiB free gives 2048 / 384 = 5 workers, clamped to 4, or 2048 / 768 = 2
        // with watermarking.
        val ramCap = (availableRamBytes / bytesPerWorker).toInt().coerceIn(1, absoluteCap)
        var cap = minOf(absoluteCap, minOf(cpuCap, ramCap))
        when {
            // Thermal status 4 or higher forces a single worker, and status 3 allows at most two.
            thermalStatus >= 4 -> cap = 1
            thermalStatus == 3 -> cap = minOf(cap, 2)
        }
        return cap.coerceAtLeast(1)
    }
}
