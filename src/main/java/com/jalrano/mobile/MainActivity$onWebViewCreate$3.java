/*
 * Page bridge registered as JalraNoWidget for the quick-note widget. It counts placed widgets,
 * requests pinning a new one, stores the connection JSON the widgets use, and opens settings or a
 * tile request. JavaScript interface methods are called off the UI thread, so the UI actions are
 * handed to runOnUiThread as ActivityActions.
 */
package com.jalrano.mobile;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;

import runtime.KotlinIntrinsics;
import compat.WidgetPinHelper;

public final class MainActivity$onWebViewCreate$3 {
  public final MainActivity activity;

  public MainActivity$onWebViewCreate$3(MainActivity mainActivity) {
    this.activity = mainActivity;
  }

  @JavascriptInterface
  public final int count() {
    try {
      QuickNoteWidget.Companion companion = QuickNoteWidget.Companion;
      Context applicationContext = this.activity.getApplicationContext();
      KotlinIntrinsics.checkNotNullExpressionValue("getApplicationContext(...)", applicationContext);
      // Counts the placed widget instances of QuickNoteWidget; any exception reports 0 instead of
      // reaching the page.
      return AppWidgetManager.getInstance(applicationContext).getAppWidgetIds(new ComponentName(applicationContext, (Class<?>) QuickNoteWidget.class)).length;
    } catch (Exception unused) {
      return 0;
    }
  }

  @JavascriptInterface
  public final void openPermissionSettings() {
    MainActivity mainActivity = this.activity;
    mainActivity.runOnUiThread(new ActivityActions(mainActivity, 3));
  }

  @JavascriptInterface
  public final void requestAddTile() {
    MainActivity mainActivity = this.activity;
    mainActivity.runOnUiThread(new ActivityActions(mainActivity, 0));
  }

  @JavascriptInterface
  public final boolean requestPin() {
    try {
      QuickNoteWidget.Companion companion = QuickNoteWidget.Companion;
      Context applicationContext = this.activity.getApplicationContext();
      KotlinIntrinsics.checkNotNullExpressionValue("getApplicationContext(...)", applicationContext);
      // Pinning needs API 26 and launcher support. Below that, when unsupported, or on any
      // exception, the result is false; otherwise the result comes from WidgetPinHelper.
      if (Build.VERSION.SDK_INT < 26) {
        return false;
      }
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(applicationContext);
      if (appWidgetManager.isRequestPinAppWidgetSupported()) {
        return WidgetPinHelper.requestPinWidget(appWidgetManager, new ComponentName(applicationContext, (Class<?>) QuickNoteWidget.class));
      }
      return false;
    } catch (Exception unused) {
      return false;
    }
  }

  @JavascriptInterface
  public final void setConnection(String json) {
    KotlinIntrinsics.checkNotNullParameter("json", json);
    QuickNoteWidget.Companion companion = QuickNoteWidget.Companion;
    Context applicationContext = this.activity.getApplicationContext();
    KotlinIntrinsics.checkNotNullExpressionValue("getApplicationContext(...)", applicationContext);
    // The JSON is stored as given, without parsing, then every widget is updated to read it.
    applicationContext.getSharedPreferences("jalrano_widget", 0).edit().putString("connection", json).apply();
    companion.updateAll(applicationContext);
  }
}
