/*
 * Tests the "JalraNoSyncTransfer" bridge that starts and stops SyncTransferService, and the
 * service's foreground notification, wake lock and timeout handling. Robolectric only records
 * started services, so each test builds the service itself and feeds it start commands. The first
 * test follows begin, the shown notification, the held lock, end and destroy. The second checks
 * that repeated starts reuse one lock that expires after six hours, and that onTimeout makes the
 * service stop itself.
 */
package com.jalrano.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SyncTransferServiceTest {
  @Test
  public void beginStartsTheForegroundServiceAndEndStopsIt() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    MainActivity$onWebViewCreate$7 bridge =
        (MainActivity$onWebViewCreate$7) shadowOf(activity.webView).getJavascriptInterface("JalraNoSyncTransfer");

    // begin() returns true and asks the system to start the service; the recorded intent is then
    // used to build it.
    assertTrue(bridge.begin());
    Intent started = shadowOf(activity).getNextStartedService();
    assertEquals(SyncTransferService.class.getName(), started.getComponent().getClassName());
    // Robolectric records startService calls without creating the service, so the test creates it
    // from the recorded intent and delivers start id 1.
    ServiceController<SyncTransferService> service =
        Robolectric.buildService(SyncTransferService.class, started).create().startCommand(0, 1);
    assertEquals(12017, shadowOf(service.get()).getLastForegroundNotificationId());
    Notification shown = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("JalraNo 正在同步", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("锁屏后继续传输，点击查看进度", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // An ongoing notification cannot be swiped away by the user while the transfer runs.
    assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    NotificationChannel channel =
        activity.getSystemService(NotificationManager.class).getNotificationChannel(shown.getChannelId());
    assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    // Tapping the notification opens MainActivity through its content PendingIntent.
    assertEquals(MainActivity.class.getName(),
        shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    assertEquals("JalraNo:SyncTransfer", shadowOf(lock).getTag());

    bridge.end();
    assertEquals(started.getComponent(), shadowOf(activity).getNextStoppedService().getComponent());
    service.destroy(); // what the system does once stopService has stopped it
    // The wake lock is released only once the service is destroyed, not by end() alone.
    assertFalse(lock.isHeld());
  }

  @Test
  public void repeatedStartsKeepOneSixHourLockAndTimeoutStopsTheService() {
    ServiceController<SyncTransferService> service =
        Robolectric.buildService(SyncTransferService.class).create().startCommand(0, 1);
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    // A second start command with start id 2 must not create a new lock.
    service.startCommand(0, 2);
    assertSame(lock, ShadowPowerManager.getLatestWakeLock());
    // A non-reference-counted lock is freed by one release however many times it was acquired.
    assertFalse(shadowOf(lock).isReferenceCounted());
    // The lock was taken with a six-hour timeout: it is still held one second before, and gone one
    // second after.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(6).minusSeconds(1));
    assertTrue(lock.isHeld());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertFalse(lock.isHeld());

    // Service.onTimeout(startId, fgsType) is the callback the system makes when a data-sync
    // foreground service runs out of allowed time; here the service answers by stopping itself.
    service.get().onTimeout(2, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }
}
