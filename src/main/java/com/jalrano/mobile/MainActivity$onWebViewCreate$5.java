/*
 * Reports the system font scale from the current configuration to the page, for example 1.3 when
 * the user has enlarged text.
 */
package com.jalrano.mobile;

import android.webkit.JavascriptInterface;

public final class MainActivity$onWebViewCreate$5 {

  public final MainActivity activity;

  public MainActivity$onWebViewCreate$5(MainActivity mainActivity) {
    this.activity = mainActivity;
  }

  @JavascriptInterface
  public final float fontScale() {
    return this.activity.getResources().getConfiguration().fontScale;
  }
}
