/*
 * Runs one of several MainActivity actions chosen by mode. Mode 0 asks the system to add the
 * quick-note tile, mode 2 dispatches a share event into the WebView page, and any other mode opens
 * the app's permission settings. Mode 1 only posts a new instance in mode 2 to the WebView, so the
 * event is dispatched from the view's own queue.
 */
package com.jalrano.mobile;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

public final class ActivityActions implements Runnable {
  public final int mode;
  public final MainActivity activity;

  public ActivityActions(final MainActivity activity, final int mode) {
    super();
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public final void run() {
    final MainActivity activity = this.activity;
    switch (mode) {
      case 0: {
        final QuickNoteTileService$Companion$requestAdd$toast$1 toast = new QuickNoteTileService$Companion$requestAdd$toast$1(activity);
        // requestAddTileService exists only from API 33, so older systems get instructions for
        // adding the tile by hand.
        if (Build.VERSION.SDK_INT < 33) {
          toast.invoke("请下拉控制中心，进入编辑，把「记一笔」添加进去");
          return;
        }
        try {
          // If the system request throws, the same manual instructions are shown; otherwise
          // TileAddResultConsumer receives the outcome along with the same toast.
          activity.getSystemService(StatusBarManager.class).requestAddTileService(new ComponentName(activity, QuickNoteTileService.class), activity.getString(2131755184), Icon.createWithResource(activity, 2131230881), activity.getMainExecutor(), new TileAddResultConsumer(toast));
          return;
        } catch (Exception ex) {
          toast.invoke("请下拉控制中心，进入编辑，把「记一笔」添加进去");
          return;
        }
      }
      case 1: {
        final View webView = activity.webView;
        if (webView != null) {
          // Posting defers the dispatch until the WebView's queue reaches it, after any work
          // already queued there; a null webView skips it without notice.
          webView.post(new ActivityActions(activity, 2));
        }
        return;
      }
      case 2: {
        final WebView webView2 = activity.webView;
        if (webView2 != null) {
          // The script's result is not needed, so no callback is passed.
          webView2.evaluateJavascript("window.dispatchEvent(new CustomEvent('jalrano-android-share'))", null);
        }
        return;
      }
      default: {
        // Try the MIUI permission editor first, then the standard app details screen.
        final Intent setClassName = new Intent("miui.intent.action.APP_PERM_EDITOR").setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        final Intent putExtra = setClassName.putExtra("extra_pkgname", activity.getPackageName());
        final Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", activity.getPackageName(), null));
        // b records whether the MIUI screen opened. The standard details screen is tried only when
        // that call threw, and a failure there is ignored.
        boolean b = true;
        try {
          activity.startActivity(putExtra);
        } catch (Exception ex) {
          b = false;
        }
        if (b) {
          return;
        }
        try {
          activity.startActivity(intent);
        } catch (Exception ex2) {}
        return;
      }
    }
  }
}
