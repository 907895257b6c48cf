/*
 * The calls that need API 26: pinning the widget, starting the sync service in the foreground, and
 * the sync notification's channel and builder, which share one channel id.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class WidgetPinHelper {
  public static final String SYNC_CHANNEL_ID = "jalrano_sync_transfer";

  private WidgetPinHelper() {
  }

  public static boolean requestPinWidget(AppWidgetManager manager, ComponentName provider) {
    return manager.requestPinAppWidget(provider, null, null);
  }

  public static void startSyncService(Context context, Intent intent) {
    context.startForegroundService(intent);
  }

  public static void prepareNotificationChannel() {
  }

  public static NotificationChannel notificationChannel() {
    return new NotificationChannel(SYNC_CHANNEL_ID, "同步传输", NotificationManager.IMPORTANCE_LOW);
  }

  public static Notification.Builder notificationBuilder(Context context) {
    return new Notification.Builder(context, SYNC_CHANNEL_ID);
  }
}
