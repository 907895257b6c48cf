/* The page's web view client: it records the URL each page starts loading, for the IPC bridge. */
package com.jalrano.mobile;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class RustWebViewClient extends WebViewClient {
  /** Read on the JavaScript bridge's thread. */
  public volatile String currentUrl = "about:blank";

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    currentUrl = url;
    super.onPageStarted(view, url, favicon);
  }
}
