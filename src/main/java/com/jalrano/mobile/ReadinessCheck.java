/*
 * Runs one readiness poll of the export page. Unless the export has already settled or the bridge
 * was cancelled, it evaluates a script in the WebView and hands the reply to a ReadinessCallback
 * built from the same fields. That callback posts a fresh ReadinessCheck while images are still
 * loading, so the two classes form the polling loop and share one Ref.IntRef counter.
 */
package com.jalrano.mobile;

import android.webkit.WebView;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Ref;

public final class ReadinessCheck implements Runnable {
  public final int mode;
  public final Ref.BooleanRef settled;
  public final LocalExportBridge bridge;
  public final WebView webView;
  public final Ref.IntRef state;
  public final AtomicBoolean cancelled;
  public final Ref.ObjectRef view;
  public final String id;
  public final File directory;
  public final String title;
  public final String token;

  public ReadinessCheck(Ref.BooleanRef settled, LocalExportBridge bridge, WebView webView, Ref.IntRef state, AtomicBoolean cancelled, Ref.ObjectRef view, String id, File directory, String title, String token, int mode) {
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
    if (this.settled.element || this.bridge.destroyed) return;
    // ready is true when every image is complete, and also when there are no images. bad flags a
    // complete image whose naturalWidth is 0, which is how a failed decode shows. height is the
    // body's laid-out height.
    String script = "({ready:[...document.images].every(i=>i.complete),bad:[...document.images].some(i=>i.complete&&!i.naturalWidth),width:innerWidth,height:document.body.getBoundingClientRect().height})";
    this.webView.evaluateJavascript(script, new ReadinessCallback(this.state, this.bridge, this.webView, this.settled, this.cancelled, this.view, this.id, this.directory, this.title, this.token));
  }
}
