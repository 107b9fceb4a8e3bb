/*
 * Runs a foreground service that, while any owner is registered, repeatedly checks each enabled
 * owner's Hi-Res requests and resends originals, then waits for a timer or an early wake signal.
 * onStartCommand reads the owner registry and starts at most one 30-second heartbeat and one
 * monitorLoop coroutine. monitorLoop calls runOwnerCycle for each owner, and runOwnerCycle calls
 * HiResManager.discover and checkAndResend. A conflated channel, fed by the network callback, the
 * screen-wake receiver and repeated start commands, cuts waits short. Running state and cycle
 * results go into per-owner SharedPreferences, while the companion's configureOwner edits the
 * registry and starts or stops the service.
 */
package com.mimevex.android.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.mimevex.android.MainActivity
import com.mimevex.android.loadLocalHiResEventLookup
import com.mimevex.android.recordHiResEventRequests

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Started service with no binding. onCreate promotes it to the foreground and registers callbacks
 * once, onStartCommand may run many times for the same instance, and onDestroy undoes everything.
 */
class HiResBackgroundService : Service() {
    /**
     * SupervisorJob keeps a failure in the heartbeat from cancelling the monitor loop and the
     * reverse. Dispatchers.IO suits the blocking preference commits and network calls.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * CONFLATED collapses any burst of trySend calls into one pending element, so trySend never
     * fails while the channel is open and many network changes wake the loop only once.
     */
    private val networkSignals = Channel<Unit>(Channel.CONFLATED)
    /**
     * Kept so onStartCommand can tell whether a loop is already running and launch at most one.
     */
    private var loopJob: Job? = null
    private var heartbeatJob: Job? = null
    /**
     * Non-null only between acquireWakeLock and releaseWakeLock.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var screenWakeReceiver: BroadcastReceiver? = null
    /**
     * Replaced by markServiceState on every running update and emptied on every stopped update. It
     * is the default owner list, so stop records reach the owners last reported as running.
     */
    private var trackedOwners: Set<String> = emptySet()

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // Read before the first notification is built, so the startup text already says whether
        // battery optimization may delay work.
        val batteryOptimizationIgnored = isBatteryOptimizationIgnored()
        val startupText = if (batteryOptimizationIgnored) {
            "Menyiapkan pemeriksaan Hi-Res di background…"
        } else {
            "Optimasi baterai aktif — pengiriman saat layar terkunci dapat tertunda"
        }
        // Called first in onCreate because a service started with startForegroundService must call
        // startForeground promptly or the system ends it.
        startForegroundCompat(buildNotification(startupText))
        val initialOwners = registeredOwners(this)
        // This call fills trackedOwners; the monitor flag is then set false until monitorLoop
        // reports that it has started.
        markServiceState(true, "foreground-service-created", initialOwners)
        markMonitorLoopState(false, "service-starting", initialOwners)
        val appNotificationsVisible = NotificationManagerCompat.from(this).areNotificationsEnabled()
        val systemChannel = (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)
            ?.getNotificationChannel(CHANNEL_ID)
        val channelImportance = systemChannel?.importance
        // A missing channel gives null importance, which is not IMPORTANCE_NONE, so it counts as
        // visible.
        val channelNotificationsVisible = channelImportance != NotificationManager.IMPORTANCE_NONE
        val notificationsVisible = appNotificationsVisible && channelNotificationsVisible
        MimeVexLog.write(
            this,
            "INFO",
            "HIRES_BACKGROUND_SERVICE_CREATE " +
                "batteryOptimizationIgnored=$batteryOptimizationIgnored " +
                "notificationsVisible=$notificationsVisible owners=${initialOwners.size}",
        )
        // Registered here rather than in onStartCommand so repeated start commands never add
        // duplicate callbacks.
        registerNetworkCallback()
        registerScreenWakeReceiver()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val owners = registeredOwners(applicationContext)
        // With an empty registry the service records itself stopped and stops only if this is the
        // latest start. START_NOT_STICKY keeps the system from recreating it.
        if (owners.isEmpty()) {
            markServiceState(false, "no-configured-owner")
            stopSelf(startId)
            return START_NOT_STICKY
        }
        markServiceState(true, "foreground-service-started", owners)
        // `!= true` treats both a never-launched job and a finished job as absent.
        if (heartbeatJob?.isActive != true) {
            heartbeatJob = serviceScope.launch {
                while (isActive) {
                    val heartbeatOwners = registeredOwners(applicationContext)
                    // Skipped while no owner is registered, so an empty registry is never marked
                    // running and trackedOwners is not cleared by an empty running update.
                    if (heartbeatOwners.isNotEmpty()) {
                        markServiceState(true, "foreground-service-heartbeat", heartbeatOwners)
                    }
                    delay(30_000)
                }
            }
        }
        // When a loop already exists, the signal ends its current timed wait so a new pass starts
        // at once instead of launching a second loop.
        if (loopJob?.isActive == true) {
            val text = if (isBatteryOptimizationIgnored()) {
                "Pemantauan Hi-Res aktif saat layar terkunci"
            } else {
                "Pemantauan aktif; optimasi baterai dapat menunda jaringan saat layar terkunci"
            }
            updateNotification(text)
            networkSignals.trySend(Unit)
        } else {
            loopJob = serviceScope.launch { monitorLoop() }
        }
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then reads the registry again.
        return START_STICKY
    }

    private suspend fun monitorLoop() {
        MimeVexLog.write(this, "INFO", "HIRES_BACKGROUND_SERVICE_START")
        try {
            markMonitorLoopState(true, "monitor-loop-start")
            while (currentCoroutineContext().isActive) {
                // Signals that arrived before this pass are dropped because the pass serves them.
                // Signals sent during the pass stay queued and end the following wait immediately.
                drainNetworkSignals()
                val owners = registeredOwners(this)
                markServiceState(true, "monitor-loop-running", owners)
                // An owner takes part only if its "enabled" flag (default true) is set and at
                // least one original URI is stored.
                val activeOwners = owners.filter { owner ->
                    getSharedPreferences("mimevex_hires_$owner", MODE_PRIVATE).getBoolean("enabled", true) &&
                        hasOriginalSource(this, owner)
                }
                if (activeOwners.isEmpty()) {
                    // Same lock as configureOwner, and the registry is cleared only while it still
                    // holds the owners read above, so an owner added concurrently is not lost; the
                    // pass then runs again. commit writes synchronously before the service stops.
                    val registryUnchanged = synchronized(registryLock) {
                        (registeredOwners(this) == owners).also { unchanged ->
                            if (unchanged) getSharedPreferences(REGISTRY_PREFS, MODE_PRIVATE).edit()
                                .putStringSet(OWNERS_KEY, emptySet())
                                .commit()
                        }
                    }
                    if (!registryUnchanged) continue
                    MimeVexLog.write(this, "INFO", "HIRES_BACKGROUND_SERVICE_STOP_NO_CONFIG")
                    // Must come before markServiceState(false), which empties trackedOwners.
                    markMonitorLoopState(false, "no-enabled-owner", trackedOwners)
                    markServiceState(false, "no-enabled-owner")
                    stopSelf()
                    break
                }
                markServiceState(
                    true,
                    if (hasUsableNetwork()) "monitor-cycle-start" else "waiting-for-network",
                    activeOwners,
                )
                // Without a validated network, the wake lock is released so the device can sleep.
                // The loop then waits up to 60 s or until a network or screen signal arrives.
                if (!hasUsableNetwork()) {
                    releaseWakeLock()
                    updateNotification("Menunggu koneksi internet untuk Hi-Res…")
                    // Draining right before the wait means only signals sent after this point can
                    // end it early.
                    drainNetworkSignals()
                    withTimeoutOrNull(60_000) { networkSignals.receive() }
                    continue
                }
                acquireWakeLock()
                // The wait is the smallest owner interval, starting from the 900 s cap. For
                // example, owners set to 30 and 120 give a 30 s wait. A stored 5 becomes 15 and a
                // stored 3600 becomes 900, and a missing value means 15.
                var intervalSeconds = 900
                for (owner in activeOwners) {
                    // Checked between owners so cancellation of loopJob ends the pass without
                    // starting another owner.
                    if (!currentCoroutineContext().isActive) break
                    val prefs = getSharedPreferences("mimevex_hires_$owner", MODE_PRIVATE)
                    val ownerInterval = prefs.getInt("intervalSeconds", 15).coerceIn(15, 900)
                    intervalSeconds = minOf(intervalSeconds, ownerInterval)
                    try {
                        val summary = runOwnerCycle(owner)
                        updateNotification(summary)
                    } catch (cancellation: kotlinx.coroutines.CancellationException) {
                        throw cancellation
                    } catch (error: Exception) {
                        MimeVexLog.write(this, "ERROR", "HIRES_BACKGROUND_CYCLE_ERROR owner=$owner error=${error.message ?: error.javaClass.simpleName}")
                        updateNotification("Hi-Res $owner: pemeriksaan gagal, akan mencoba lagi")
                    }
                    // Remaining owners are left for the next pass once the network drops.
                    if (!hasUsableNetwork()) break
                }
                markServiceState(
                    true,
                    if (hasUsableNetwork()) "monitor-cycle-complete" else "waiting-for-network",
                    activeOwners,
                )
                if (hasUsableNetwork()) {
                    // Waits the interval in milliseconds; a network, screen or start-command
                    // signal ends it sooner.
                    withTimeoutOrNull(intervalSeconds * 1_000L) { networkSignals.receive() }
                } else {
                    releaseWakeLock()
                    updateNotification("Menunggu koneksi internet untuk Hi-Res…")
                    drainNetworkSignals()
                    withTimeoutOrNull(60_000) { networkSignals.receive() }
                }
            }
        } catch (cancellation: kotlinx.coroutines.CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            MimeVexLog.write(this, "ERROR", "HIRES_BACKGROUND_SERVICE_FATAL error=${error.message ?: error.javaClass.simpleName}")
        } finally {
            // Runs on normal exit, cancellation and errors. The monitor state is written before
            // markServiceState(false) clears trackedOwners.
            releaseWakeLock()
            markMonitorLoopState(false, "monitor-loop-ended", trackedOwners)
            markServiceState(false, "monitor-loop-ended")
            MimeVexLog.write(this, "INFO", "HIRES_BACKGROUND_SERVICE_LOOP_END")
        }
    }

    /**
     * Returns the text shown in the notification. Each early return skips all network calls for
     * this owner.
     */
    private suspend fun runOwnerCycle(owner: String): String {
        val prefs = getSharedPreferences("mimevex_hires_$owner", MODE_PRIVATE)
        if (!prefs.getBoolean("enabled", true) || !hasOriginalSource(this, owner)) {
            return "Hi-Res $owner nonaktif atau folder original belum dipilih"
        }
        // Work is allowed with an active license or at least one remaining trial unit.
        val licenseOrTrialReady = LicenseEntitlement.isActive(this) || TrialQuotaStore(this).remaining() > 0
        if (!licenseOrTrialReady) {
            MimeVexLog.write(this, "WARN", "HIRES_BACKGROUND_SKIP_ACCESS owner=$owner")
            return "Hi-Res menunggu aktivasi lisensi/trial"
        }
        val authStore = AuthStore(this)
        val token = authStore.tokenForOwner(owner)
        val user = authStore.accountForOwner(owner)
        // Both a non-blank token and a stored account are required.
        if (token.isNullOrBlank() || user == null) {
            MimeVexLog.write(this, "WARN", "HIRES_BACKGROUND_SKIP_AUTH owner=$owner")
            return "Hi-Res $owner menunggu login ulang FotoYu"
        }
        // Written before discovery, so a cycle that throws leaves a started time newer than the
        // finished time.
        prefs.edit().putLong("background_last_check_started_at", System.currentTimeMillis()).apply()
        updateNotification("Memeriksa permintaan Hi-Res untuk $owner…")
        val baseUrl = ApiConfigStore(this).baseUrl()
        val discovered = HiResManager.discover(baseUrl, token, owner)
        // New requests are announced before they are recorded, using the per-owner known-id set in
        // notifyNewRequests.
        notifyNewRequests(discovered, owner)
        val localHiResLookup = loadLocalHiResEventLookup(this, owner)
        recordHiResEventRequests(prefs, discovered, localHiResLookup)
        val originalUri = prefs.getString("original_photo_uri", "").orEmpty()
        val originalFolderUri = prefs.getString("original_folder_uri", "").orEmpty()
        val manualSendIds = prefs.getStringSet("manual_send_ids", emptySet()).orEmpty().toSet()
        // Blank stored URIs become null, so checkAndResend receives either a usable string or
        // nothing.
        val resolvedOriginalUri = originalUri.takeIf { it.isNotBlank() }
        val resolvedOriginalFolderUri = originalFolderUri.takeIf { it.isNotBlank() }
        MimeVexLog.write(
            this,
            "INFO",
            "HIRES_BACKGROUND_SOURCE owner=$owner photo=${resolvedOriginalUri != null} folder=${resolvedOriginalFolderUri != null} found=${discovered.size}",
        )
        val result = HiResManager.checkAndResend(
            this,
            baseUrl,
            token,
            owner,
            resolvedOriginalUri,
            resolvedOriginalFolderUri,
            manualSendIds,
        )
        // The status message is cut to 240 characters before it is stored.
        prefs.edit()
            .putLong("background_last_check_finished_at", System.currentTimeMillis())
            .putInt("background_last_processed", result.processed)
            .putString("background_last_status", result.message.take(240))
            .apply()
        MimeVexLog.write(this, "INFO", "HIRES_BACKGROUND_CYCLE_FINISH owner=$owner discovered=${result.discovered} processed=${result.processed}")
        return "Hi-Res $owner: ${result.processed} terkirim/diproses • ${result.discovered} permintaan"
    }

    /**
     * The ConnectivityManager is cached on first use. Usable means the active network has the
     * INTERNET capability and is VALIDATED; no active network or no capabilities gives false.
     */
    private fun hasUsableNetwork(): Boolean {
        val manager = connectivityManager ?: (getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager)
            .also { connectivityManager = it }
        val network = manager?.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun isBatteryOptimizationIgnored(): Boolean {
        // A missing PowerManager or a thrown call counts as not ignored, so callers take the
        // battery-optimization path.
        val powerManager = getSystemService(POWER_SERVICE) as? PowerManager ?: return false
        return runCatching { powerManager.isIgnoringBatteryOptimizations(packageName) }.getOrDefault(false)
    }

    /**
     * Screen-on and unlock broadcasts wake the loop so a pending check runs when the user returns
     * to the device.
     */
    private fun registerScreenWakeReceiver() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent?.action ?: return
                if (action != Intent.ACTION_SCREEN_ON && action != Intent.ACTION_USER_PRESENT) return
                MimeVexLog.write(this@HiResBackgroundService, "INFO", "HIRES_SCREEN_WAKE_TRIGGER action=$action")
                networkSignals.trySend(Unit)
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        try {
            // Android 13 and later take an export flag; this receiver only needs system
            // broadcasts, so it is registered not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                registerReceiver(receiver, filter)
            }
            // Stored only after registration succeeds, so onDestroy never unregisters a receiver
            // that was never registered.
            screenWakeReceiver = receiver
        } catch (error: Exception) {
            MimeVexLog.write(this, "WARN", "HIRES_SCREEN_WAKE_RECEIVER_FAILED error=${error.message ?: error.javaClass.simpleName}")
        }
    }

    private fun registerNetworkCallback() {
        val manager = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        connectivityManager = manager
        // Every availability, loss or capability change just signals the loop, which decides for
        // itself through hasUsableNetwork.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                networkSignals.trySend(Unit)
            }

            override fun onLost(network: Network) {
                networkSignals.trySend(Unit)
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                networkSignals.trySend(Unit)
            }
        }
        // Stored even if registration fails; the unregister in onDestroy is wrapped in runCatching
        // for that case.
        networkCallback = callback
        runCatching {
            manager.registerDefaultNetworkCallback(callback)
        }.onFailure { error ->
            MimeVexLog.write(this, "WARN", "HIRES_NETWORK_CALLBACK_FAILED error=${error.message ?: error.javaClass.simpleName}")
        }
    }

    private fun drainNetworkSignals() {
        // tryReceive never suspends; with a conflated channel at most one element is pending.
        while (networkSignals.tryReceive().isSuccess) {
            // Discard any pending signal.
        }
    }

    private fun acquireWakeLock() {
        // Returns early while the lock is already held, so repeated passes keep a single lock.
        if (wakeLock?.isHeld == true) return
        val powerManager = getSystemService(POWER_SERVICE) as? PowerManager ?: return
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG).apply {
            // Not reference counted, so one release frees it however many times acquire ran. With
            // no timeout it stays held until releaseWakeLock.
            setReferenceCounted(false)
            acquire()
        }
    }

    private fun releaseWakeLock() {
        // The field is cleared even if release throws, so the next acquire creates a fresh lock.
        val lock = wakeLock ?: return
        runCatching {
            if (lock.isHeld) lock.release()
        }
        wakeLock = null
    }

    private fun createNotificationChannel() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left untouched, so settings the user changed on it are kept.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "MimeVex Hi-Res background",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Status pemantauan dan pengiriman Hi-Res saat layar terkunci"
            setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(text: String): Notification {
        // Every status update rebuilds the whole notification; the expanded text is a fixed
        // sentence followed by the current status.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("MimeVex — Hi-Res Otomatis")
            .setContentText(text)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    "Pemantauan Hi-Res berjalan di background. Pastikan sumber original masih dapat diakses. $text",
                ),
            )
        val openIntent = Intent(this, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent and updates its extras.
        val pendingIntent = PendingIntent.getActivity(
            this,
            NOTIFICATION_ID,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return builder
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun startForegroundCompat(notification: Notification) {
        // Android 10 and later take an explicit foreground service type; older releases use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun updateNotification(text: String) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Reusing NOTIFICATION_ID replaces the foreground notification instead of adding a new
        // one.
        manager.notify(NOTIFICATION_ID, buildNotification(text))
    }

    private fun notifyNewRequests(items: List<HiResManager.Item>, owner: String) {
        // Only content ids not seen before trigger an alert, and blank ids are ignored. One alert
        // reports the count of fresh items.
        if (items.isEmpty()) return
        val prefs = getSharedPreferences("mimevex_hires_notifications_$owner", MODE_PRIVATE)
        val known = prefs.getStringSet("known_content_ids", emptySet()).orEmpty().toMutableSet()
        val fresh = items.filter { it.contentId.isNotBlank() && it.contentId !in known }
        if (fresh.isEmpty()) return
        MimeVexLog.write(this, "INFO", "HIRES_BACKGROUND_NEW_REQUEST owner=$owner count=${fresh.size}")
        MimeVexNotificationHelper.notifyHiResRequest(this, fresh.size)
        known += fresh.map { it.contentId }
        // The stored id set is capped at 500. For example, 498 known plus 5 fresh gives 503, and
        // 500 are kept.
        prefs.edit().putStringSet("known_content_ids", known.toList().takeLast(500).toSet()).apply()
    }

    /**
     * System callback when the foreground service exceeds its allowed running time. It stops the
     * loop and the service so the system does not have to end it.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        MimeVexLog.write(this, "WARN", "HIRES_BACKGROUND_SERVICE_SYSTEM_TIMEOUT startId=$startId type=$fgsType")
        loopJob?.cancel()
        releaseWakeLock()
        stopSelf(startId)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Recorded first, while trackedOwners still lists the owners to mark stopped.
        markServiceState(false, "service-destroyed")
        heartbeatJob?.cancel()
        loopJob?.cancel()
        // Cancelling the scope's parent job also stops any coroutine launched in it besides the
        // two tracked jobs.
        serviceScope.coroutineContext[Job]?.cancel()
        releaseWakeLock()
        networkCallback?.let { callback ->
            connectivityManager?.let { manager ->
                runCatching { manager.unregisterNetworkCallback(callback) }
            }
        }
        screenWakeReceiver?.let { receiver ->
            runCatching { unregisterReceiver(receiver) }
        }
        screenWakeReceiver = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        // After close, trySend from a late network or screen callback fails without effect.
        networkSignals.close()
        MimeVexLog.write(this, "INFO", "HIRES_BACKGROUND_SERVICE_DESTROY")
        super.onDestroy()
    }

    /**
     * Owners are trimmed, lowercased, and "default" and blank names are dropped. A running update
     * writes only those owners and makes them the tracked set. A stopped update writes the union
     * of tracked and given owners and then clears the tracked set. For example, tracked {a, b} and
     * a stop with the default list writes a and b.
     */
    @Synchronized
    private fun markServiceState(running: Boolean, reason: String, owners: Collection<String> = trackedOwners) {
        val normalizedOwners = owners.map { it.trim().lowercase(Locale.US) }.filter { it.isNotBlank() && it != "default" }.distinct()
        val now = System.currentTimeMillis()
        if (running) trackedOwners = normalizedOwners.toSet()
        val affectedOwners = if (running) normalizedOwners else (trackedOwners + normalizedOwners).distinct()
        affectedOwners.forEach { owner ->
            getSharedPreferences("mimevex_hires_$owner", MODE_PRIVATE).edit().apply {
                putBoolean("background_service_running", running)
                putString("background_service_state_reason", reason.take(120))
                putLong("background_service_state_updated_at", now)
                if (running) {
                    putLong("background_service_heartbeat_at", now)
                } else {
                    putLong("background_service_stopped_at", now)
                    // A stopped service also forces the monitor flag off, so no owner shows a
                    // running loop without a running service.
                    putBoolean("background_service_monitor_running", false)
                }
            }.apply()
        }
        if (!running) trackedOwners = emptySet()
    }

    /**
     * Writes only the given owners and never changes trackedOwners.
     */
    private fun markMonitorLoopState(running: Boolean, reason: String, owners: Collection<String> = trackedOwners) {
        val normalizedOwners = owners.map { it.trim().lowercase(Locale.US) }.filter { it.isNotBlank() && it != "default" }.distinct()
        val now = System.currentTimeMillis()
        normalizedOwners.forEach { owner ->
            getSharedPreferences("mimevex_hires_$owner", MODE_PRIVATE).edit()
                .putBoolean("background_service_monitor_running", running)
                .putString("background_service_monitor_reason", reason.take(120))
                .putLong("background_service_monitor_state_at", now)
                .apply()
        }
    }

    companion object {
        const val ACTION_REFRESH = "com.mimevex.android.hires.REFRESH"
        private const val NOTIFICATION_ID = 24160
        private const val CHANNEL_ID = "mimevex_hires_background_service"
        private const val WAKE_LOCK_TAG = "MimeVex:HiResBackground"
        private const val REGISTRY_PREFS = "mimevex_hires_background_service"
        private const val OWNERS_KEY = "owners"
        /**
         * Process-wide lock shared by configureOwner and monitorLoop for read-modify-write of the
         * owner registry.
         */
        private val registryLock = Any()

        /**
         * The owner is normalized, so " Alice " and "alice" are the same entry, and "default" or
         * blank names are ignored. The registry is updated under the lock, then the service is
         * stopped if no owner remains or started otherwise.
         */
        fun configureOwner(context: Context, owner: String, enabled: Boolean) {
            val normalizedOwner = owner.trim().lowercase(Locale.US)
            if (normalizedOwner.isBlank() || normalizedOwner == "default") return
            val app = context.applicationContext
            val registry = app.getSharedPreferences(REGISTRY_PREFS, MODE_PRIVATE)
            val ownersAfterUpdate = synchronized(registryLock) {
                val updated = registry.getStringSet(OWNERS_KEY, emptySet()).orEmpty().toMutableSet()
                if (enabled) {
                    updated.add(normalizedOwner)
                } else {
                    updated.remove(normalizedOwner)
                }
                val snapshot = updated.toSet()
                registry.edit().putStringSet(OWNERS_KEY, snapshot).commit()
                snapshot
            }
            val intent = Intent(context, HiResBackgroundService::class.java)
                .setAction(ACTION_REFRESH)
            if (ownersAfterUpdate.isEmpty()) {
                context.stopService(intent)
            } else {
                try {
                    // On a running instance this only triggers onStartCommand, which refreshes the
                    // loop. A failed start, such as one refused from the background, is logged and
                    // not retried.
                    ContextCompat.startForegroundService(context, intent)
                } catch (error: Exception) {
                    MimeVexLog.write(
                        context,
                        "ERROR",
                        "HIRES_SERVICE_START_FAILED owner=$normalizedOwner error=${error.message ?: error.javaClass.simpleName}",
                    )
                }
            }
        }

        /**
         * Returns at most three normalized owners in sorted order. take(3) runs before sorting, so
         * which three are kept depends on the stored set's iteration order.
         */
        private fun registeredOwners(context: Context): List<String> {
            val prefs = context.getSharedPreferences(REGISTRY_PREFS, MODE_PRIVATE)
            return prefs.getStringSet(OWNERS_KEY, emptySet()).orEmpty()
                .map { it.trim().lowercase(Locale.US) }
                .filter { it.isNotBlank() && it != "default" }
                .distinct()
                .take(3)
                .sorted()
        }

        /**
         * True only when the owner is enabled, is among the registered owners and has an original
         * photo or folder URI.
         */
        fun isOwnerConfigured(context: Context, owner: String): Boolean {
            val normalizedOwner = owner.trim().lowercase(Locale.US)
            if (normalizedOwner.isBlank() || normalizedOwner == "default") return false
            val ownerPrefs = context.getSharedPreferences("mimevex_hires_$normalizedOwner", MODE_PRIVATE)
            return ownerPrefs.getBoolean("enabled", true) &&
                normalizedOwner in registeredOwners(context) &&
                hasOriginalSource(context, normalizedOwner)
        }

        /**
         * Either a non-blank photo URI or a non-blank folder URI is enough.
         */
        private fun hasOriginalSource(context: Context, owner: String): Boolean {
            val prefs = context.getSharedPreferences("mimevex_hires_$owner", MODE_PRIVATE)
            return prefs.getString("original_photo_uri", "").isNullOrBlank().not() ||
                prefs.getString("original_folder_uri", "").isNullOrBlank().not()
        }
    }
}
