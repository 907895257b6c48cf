/*
 * Page bridge registered as JalraNoSystemBars. Color strings and the dark flag pass to
 * ApplyThemeColors on the UI thread, and setStyle is setBands with no separate top color. Quick-note
 * appearance changes are checked against the allowed styles and modes and reach the widgets only
 * when the stored values differ.
 */
package com.jalrano.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import java.util.Set;

import runtime.KotlinIntrinsics;

public final class MainActivity$onWebViewCreate$4 {
  public final MainActivity activity;

  public MainActivity$onWebViewCreate$4(MainActivity mainActivity) {
    this.activity = mainActivity;
  }

  @JavascriptInterface
  public final void setBands(boolean dark, String ground, String top) {
    KotlinIntrinsics.checkNotNullParameter("ground", ground);
    KotlinIntrinsics.checkNotNullParameter("top", top);
    MainActivity mainActivity = this.activity;
    // The colors arrive as strings and are handed to ApplyThemeColors unchanged on the UI thread.
    mainActivity.runOnUiThread(new ApplyThemeColors(mainActivity, ground, top, dark));
  }

  @JavascriptInterface
  public final void setDark(boolean dark) {
    Activity activity = this.activity;
    activity.runOnUiThread(new DeferredActivityAction(activity, dark, 0));
  }

  @JavascriptInterface
  public final void setQuickNoteAppearance(String style, String mode) {
    KotlinIntrinsics.checkNotNullParameter("style", style);
    KotlinIntrinsics.checkNotNullParameter("mode", mode);
    Set styles = QuickNoteAppearance.STYLES;
    Context context = this.activity;
    Context applicationContext = context.getApplicationContext();
    KotlinIntrinsics.checkNotNullExpressionValue("getApplicationContext(...)", applicationContext);
    // A style or mode outside the allowed sets is ignored without an error.
    if (QuickNoteAppearance.STYLES.contains(style) && QuickNoteAppearance.MODES.contains(mode)) {
      SharedPreferences prefs = applicationContext.getSharedPreferences("jalrano_quick_note_appearance", 0);
      // only refresh the widgets when the stored appearance actually changes
      if (!KotlinIntrinsics.areEqual(prefs.getString("style", null), style)
          || !KotlinIntrinsics.areEqual(prefs.getString("mode", null), mode)) {
        prefs.edit().putString("style", style).putString("mode", mode).apply();
        QuickNoteWidget.Companion companion = QuickNoteWidget.Companion;
        Context applicationContext2 = context.getApplicationContext();
        KotlinIntrinsics.checkNotNullExpressionValue("getApplicationContext(...)", applicationContext2);
        companion.updateAll(applicationContext2);
      }
    }
  }

  @JavascriptInterface
  public final void setStyle(boolean dark, String ground) {
    KotlinIntrinsics.checkNotNullParameter("ground", ground);
    // Passing ground as top makes the band the same color as the ground, so none is drawn.
    setBands(dark, ground, ground);
  }
}
