/*
 * Runs one readiness poll of the export page. Unless the export has already settled or the bridge
 * was cancelled, it evaluates a script in the WebView and hands the reply to a ReadinessCallback
 * built from the same fields. That callback posts a fresh ReadinessCheck while images are still
 * loading, so the two classes form the polling loop and share one ReadinessState counter.
 */
package com.jalrano.mobile;

import android.webkit.WebView;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import runtime.ExportState;
import runtime.ExportWebView;
import runtime.ReadinessState;

public final class ReadinessCheck implements Runnable {
  public final int mode;
  public final ExportState settled;
  public final LocalExportBridge bridge;
  public final WebView webView;
  public final ReadinessState state;
  public final AtomicBoolean cancelled;
  public final ExportWebView view;
  public final String id;
  public final File directory;
  public final String title;
  public final String token;

  public ReadinessCheck(ExportState settled, LocalExportBridge bridge, WebView webView, ReadinessState state, AtomicBoolean cancelled, ExportWebView view, String id, File directory, String title, String token, int mode) {
    this.mode = mode;
    this.settled = settled;
    this.bridge = bridge;
    this.webView = webView;
    this.state = state;
    this.cancelled = cancelled;
    this.view = view;
    this.id = id;
    this.directory = directory;
    this.title = title;
    this.token = token;
  }

  @Override
  public final void run() {
    // Both modes poll the page the same way.
    if (this.settled.settled || this.bridge.cancelled) return;
    // ready is true when every image is complete, and also when there are no images. bad flags a
    // complete image whose naturalWidth is 0, which is how a failed decode shows. height is the
    // body's laid-out height.
    String script = "({ready:[...document.images].every(i=>i.complete),bad:[...document.images].some(i=>i.complete&&!i.naturalWidth),width:innerWidth,height:document.body.getBoundingClientRect().height})";
    this.webView.evaluateJavascript(script, new ReadinessCallback(this.state, this.bridge, this.webView, this.settled, this.cancelled, this.view, this.id, this.directory, this.title, this.token));
  }
}
