/*
 * Page bridge registered as JalraNoPrivacy. It forwards the protected flag to a
 * DeferredActivityAction on the UI thread and reports whether onStop ran since the previous query.
 */
package com.jalrano.mobile;

import android.webkit.JavascriptInterface;

public final class MainActivity$onWebViewCreate$6 {
  public final MainActivity activity;

  public MainActivity$onWebViewCreate$6(MainActivity mainActivity) {
    this.activity = mainActivity;
  }

  @JavascriptInterface
  public final void setProtected(boolean z) {
    MainActivity mainActivity = this.activity;
    mainActivity.runOnUiThread(new DeferredActivityAction(z, mainActivity));
  }

  @JavascriptInterface
  public final boolean takeBackgrounded() {
    // Returns true at most once per onStop, because getAndSet clears the flag as it reads it.
    return this.activity.backgrounded.getAndSet(false);
  }
}
