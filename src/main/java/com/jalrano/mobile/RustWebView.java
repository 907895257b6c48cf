/* The page's web view, named by the id the native core gives it, with scripts and storage on. */
package com.jalrano.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

public final class RustWebView extends WebView {
  public final String viewId;

  @SuppressLint("SetJavaScriptEnabled")
  public RustWebView(Context context, String viewId) {
    super(context);
    this.viewId = viewId;
    WebSettings settings = getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
  }

  public String getWebViewId() {
    return viewId;
  }
}
