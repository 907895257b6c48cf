/*
 * Runs as a started foreground service. Each start makes sure the notification channel exists,
 * posts an ongoing notification that reopens MainActivity, and takes the wake lock if it is not
 * already held. Stopping the service, including on a foreground-service timeout, releases the lock
 * in onDestroy.
 */
package com.jalrano.mobile

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import compat.WidgetPinHelper

/**
 * Foreground service holding a partial wake lock so sync transfers continue while the screen is locked.
 */
class SyncTransferService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)!!
        // Notification channels exist only from Android O, so the channel and its builder are used
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WidgetPinHelper.prepareNotificationChannel()
            manager.createNotificationChannel(WidgetPinHelper.notificationChannel())
        }
        // Tapping the notification launches MainActivity. The intent is immutable, and an existing
        // PendingIntent is updated.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WidgetPinHelper.notificationBuilder(this)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        startForeground(
            12_017,
            builder
                .setContentTitle("JalraNo 正在同步")
                .setContentText("锁屏后继续传输，点击查看进度")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentIntent(open)
                .setOngoing(true)
                .build(),
        )
        // Repeated starts reuse one lock. Because it is not reference-counted, a single release
        // frees it.
        if (wakeLock == null) {
            wakeLock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "JalraNo:SyncTransfer",
            ).apply {
                setReferenceCounted(false)
                // 6 × 60 × 60 × 1000 = 21,600,000 ms, so the lock releases itself after six hours
                // even if the service is still running.
                acquire(6L * 60L * 60L * 1_000L)
            }
        }
        // If the process is killed, the system does not restart the service.
        return START_NOT_STICKY
    }

    @SuppressLint("MissingSuperCall")
    override fun onTimeout(startId: Int, fgsType: Int) {
        // Stopping leads to onDestroy, which releases the wake lock.
        stopSelf()
    }

    override fun onDestroy() {
        wakeLock?.let {
            // The timed acquire may already have expired, so release is called only while the lock
            // is still held.
            if (it.isHeld) it.release()
        }
        wakeLock = null
        super.onDestroy()
    }

    private var wakeLock: PowerManager.WakeLock? = null
}
