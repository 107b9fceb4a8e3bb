/*
 * Posts the app's event notifications for finished uploads, new Hi-Res requests and a sound test,
 * all on one high-importance channel. Each public entry point first makes sure the channel exists,
 * then builds its text and passes it to the private notify. That method adds a tap intent back to
 * MainActivity, logs the permission and channel state, then posts. Each kind has its own fixed id,
 * so a repeat replaces the earlier notification of that kind instead of stacking.
 */
package com.mimevex.android.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.mimevex.android.MainActivity

object MimeVexNotificationHelper {
    private const val EVENT_CHANNEL_ID = "mimevex_events_v3"
    /**
     * The ids are distinct per kind because posting again with the same id updates the shown
     * notification. Each id also serves as the PendingIntent request code.
     */
    private const val UPLOAD_DONE_ID = 24082
    private const val HIRES_REQUEST_ID = 24083
    private const val TEST_SOUND_ID = 24084

    /**
     * Creates the channel up front and logs whether app notifications are switched on, so a later
     * silent post can be traced to a disabled app.
     */
    fun initialize(context: Context) {
        createEventChannel(context)
        MimeVexLog.write(
            context,
            "INFO",
            "NOTIFICATION_CHANNEL_READY id=$EVENT_CHANNEL_ID enabled=${NotificationManagerCompat.from(context).areNotificationsEnabled()}"
        )
    }

    fun notifyUploadCompleted(context: Context, completedCount: Int? = null) {
        createEventChannel(context)
        // A null, zero or negative count falls back to the generic text. For example, a count of 3
        // gives the message naming 3 files.
        val text = if (completedCount != null && completedCount > 0) {
            "Upload selesai — $completedCount file sudah tidak dalam proses Uploading."
        } else {
            "Upload selesai — sudah tidak ada proses Uploading."
        }
        notify(context, UPLOAD_DONE_ID, "MimeVex — Upload selesai", text)
    }

    fun notifyHiResRequest(context: Context, count: Int) {
        // Returns before touching the channel, so a count of 0 posts and logs nothing.
        if (count <= 0) return
        createEventChannel(context)
        val text = if (count == 1) {
            "Ada 1 permintaan Hi-Res baru dari FotoYu."
        } else {
            "Ada $count permintaan Hi-Res baru dari FotoYu."
        }
        notify(context, HIRES_REQUEST_ID, "MimeVex — Permintaan Hi-Res", text)
    }

    fun notifyTestSound(context: Context) {
        createEventChannel(context)
        notify(
            context,
            TEST_SOUND_ID,
            "MimeVex — Tes Notifikasi Suara",
            "Jika suara tidak terdengar, periksa volume dan pengaturan notifikasi MimeVex."
        )
        MimeVexLog.write(
            context,
            "INFO",
            "NOTIFICATION_SOUND_TEST enabled=${NotificationManagerCompat.from(context).areNotificationsEnabled()}"
        )
    }

    private fun notify(context: Context, id: Int, title: String, text: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent(context, MainActivity::class.java).apply {
            // When a MainActivity is already on top, these flags reuse that instance rather than
            // pushing a second copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pending = PendingIntent.getActivity(
            context,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, EVENT_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build()

        // State is logged before posting, at WARN when notifications are off because the post will
        // not be shown then. A missing channel logs as legacy with importance -1.
        val appEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        val channel = manager.getNotificationChannel(EVENT_CHANNEL_ID)
        MimeVexLog.write(
            context,
            if (appEnabled) "INFO" else "WARN",
            "NOTIFICATION_POST id=$id enabled=$appEnabled channel=${channel?.id ?: "legacy"} importance=${channel?.importance ?: -1} sound=${channel?.sound != null} title=$title"
        )
        manager.notify(id, notification)
    }

    private fun createEventChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Android keeps a channel's sound and importance once it has been created. An existing
        // channel is therefore left untouched, and the settings below apply only the first time.
        if (manager.getNotificationChannel(EVENT_CHANNEL_ID) != null) return

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val channel = NotificationChannel(
            EVENT_CHANNEL_ID,
            "MimeVex Pemberitahuan Penting",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Suara untuk upload selesai, tes suara, dan permintaan Hi-Res MimeVex"
            setSound(soundUri, audioAttributes)
            enableVibration(true)
            setShowBadge(true)
        }
        manager.createNotificationChannel(channel)
    }
}
