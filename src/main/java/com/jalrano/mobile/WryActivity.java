/*
 * Base activity of the wry shell. onCreate ties the Rust and Tauri lifecycle observers to this
 * activity and registers the chrome client's launchers, then posts the step the native core takes
 * once the activity exists: the RustWebView with its clients and the "ipc" bridge becomes the
 * content view, onWebViewCreate lets the subclass add its own bridges, and the start page loads.
 */
package com.jalrano.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

public abstract class WryActivity extends AppCompatActivity {
  public static final String START_URL = "https://tauri.localhost/";

  /** Whether back navigates the page's history; TauriActivity turns it off. */
  public boolean handleBackNavigation() {
    return true;
  }

  public void onWebViewCreate(RustWebView webView) {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getLifecycle().addObserver(WryLifecycleObserver.INSTANCE);
    getLifecycle().addObserver(new TauriLifecycleObserver());
    RustWebChromeClient chromeClient = new RustWebChromeClient(this);
    new Handler(Looper.getMainLooper()).post(() -> {
      if (isFinishing() || isDestroyed()) {
        return;
      }
      RustWebView webView = new RustWebView(this, "main");
      RustWebViewClient client = new RustWebViewClient();
      webView.setWebViewClient(client);
      webView.setWebChromeClient(chromeClient);
      webView.addJavascriptInterface(new Ipc(webView, client), "ipc");
      setContentView(webView);
      onWebViewCreate(webView);
      webView.post(new RustWebViewLoadRunnable(webView, START_URL, 1));
    });
  }
}
