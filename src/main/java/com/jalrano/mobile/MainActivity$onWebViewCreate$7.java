/*
 * Page bridge registered as JalraNoSyncTransfer that starts SyncTransferService when a sync
 * begins and stops it when the sync ends. begin reports whether the start call went through, so
 * the page can carry on without the service when it returns false.
 */
package com.jalrano.mobile;

import android.content.Intent;
import android.os.Build;
import android.webkit.JavascriptInterface;

import compat.WidgetPinHelper;

public final class MainActivity$onWebViewCreate$7 {
  public final MainActivity activity;

  public MainActivity$onWebViewCreate$7(MainActivity mainActivity) {
    this.activity = mainActivity;
  }

  @JavascriptInterface
  public final boolean begin() {
    MainActivity mainActivity = this.activity;
    try {
      Intent intent = new Intent(mainActivity, SyncTransferService.class);
      // API 26 and above starts the service through WidgetPinHelper.startSyncService; older
      // releases use plain startService.
      if (Build.VERSION.SDK_INT >= 26) {
        WidgetPinHelper.startSyncService(mainActivity, intent);
      } else {
        mainActivity.startService(intent);
      }
      return true;
    } catch (Exception unused) {
      return false;
    }
  }

  @JavascriptInterface
  public final void end() {
    MainActivity mainActivity = this.activity;
    mainActivity.stopService(new Intent(mainActivity, SyncTransferService.class));
  }
}
