/*
 * Handles the reply of a readiness poll: it parses the reply as JSON and schedules another poll
 * while images are still loading. It rejects undecodable images and unusable page heights, and
 * otherwise hands the parsed reply and height onward once the WebView has drawn its current state.
 * Every failure ends in LocalExportBridge.settle with a message for the user.
 */
package com.jalrano.mobile;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import kotlin.jvm.internal.Ref;

public final class ReadinessCallback implements ValueCallback {
  public final Ref.IntRef state;
  public final LocalExportBridge bridge;
  public final WebView webView;
  public final Ref.BooleanRef settled;
  public final AtomicBoolean cancelled;
  public final Ref.ObjectRef view;
  public final String id;
  public final File directory;
  public final String title;
  public final String token;

  public ReadinessCallback(Ref.IntRef state, LocalExportBridge bridge, WebView webView, Ref.BooleanRef settled, AtomicBoolean cancelled, Ref.ObjectRef view, String id, File directory, String title, String token) {
    this.state = state;
    this.bridge = bridge;
    this.webView = webView;
    this.settled = settled;
    this.cancelled = cancelled;
    this.view = view;
    this.id = id;
    this.directory = directory;
    this.title = title;
    this.token = token;
  }

  @Override
  public final void onReceiveValue(Object value) {
    // evaluateJavascript delivers the script's value JSON-encoded, so the object literal arrives
    // as a JSON string; a parse failure lands in the catch below.
    String result = (String) value;
    try {
      final JSONObject result2 = new JSONObject(result);
      boolean ready = result2.getBoolean("ready");
      if (!ready) {
        // Poll again every 100 ms, up to 150 times, until all images have loaded.
        this.state.element++;
        // attempts is shared by all polls of one export, so the export gives up about 15 s after
        // the first not-ready reply. The reply that raises attempts to 151 settles with the
        // timeout message instead of polling again.
        if (this.state.element <= 150) {
          this.bridge.mainHandler.postDelayed(new ReadinessCheck(this.settled, this.bridge, this.webView, this.state, this.cancelled, this.view, this.id, this.directory, this.title, this.token, 1), 100L);
          return;
        }
        LocalExportBridge.finishRender(this.settled, this.bridge, this.cancelled, this.view, this.id, this.directory, "本地图片加载超时，请重新导出");
        return;
      }
      final boolean bad = result2.getBoolean("bad");
      if (bad) {
        // Thrown rather than settled here, so the catch below turns this text into the settle
        // message.
        throw new IllegalArgumentException("笔记中有图片无法解码，请检查原图");
      }
      double pageHeight = result2.getDouble("height");
      // The comparisons are negated so that NaN also fails. Zero, negative values and anything
      // above 60000 are rejected: 60000 passes, while 60000.5 and 0 do not.
      if (!(pageHeight <= 60000.0) || !(pageHeight > 0.0)) {
        throw new IllegalArgumentException("笔记过长，请拆分后导出图片");
      }
      final String pageTokenFinal = this.token;
      final String titleFinal = this.title;
      final LocalExportBridge self = this.bridge;
      final Ref.BooleanRef stateFinal = this.settled;
      final String idFinal = this.id;
      final File dirFinal = this.directory;
      final Ref.ObjectRef viewFinal = this.view;
      final AtomicBoolean cancelledFinal = this.cancelled;
      final WebView webViewFinal = this.webView;
      final double heightFinal = pageHeight;
      final JSONObject resultFinal = result2;
      // postVisualStateCallback waits until the DOM state current at this call is ready to be
      // drawn, so the next stage sees the loaded layout; 1 is the request id passed back to it.
      webViewFinal.postVisualStateCallback(1L, new LocalExportBridge$render$3$onPageFinished$poll$1$4(stateFinal, self, webViewFinal, resultFinal, heightFinal, dirFinal, titleFinal, pageTokenFinal, cancelledFinal, idFinal, viewFinal));
    } catch (Exception e) {
      String message = e.getMessage();
      if (message == null) message = "读取排版结果失败";
      LocalExportBridge.finishRender(this.settled, this.bridge, this.cancelled, this.view, this.id, this.directory, message);
    }
  }
}
