/*
 * Reports the end of an image export on the UI thread. The constructor used sets mode: the
 * JSONObject one gives mode 0 (success) and the Exception one gives mode 1 (failure). payload
 * holds whichever object was passed, and run casts it back according to mode.
 */
package com.jalrano.mobile;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import kotlin.jvm.internal.Ref;

public final class ExportResultNotifier implements Runnable {
  public final int mode;
  public final Ref.BooleanRef settled;
  public final LocalExportBridge bridge;
  public final String id;
  public final Object payload;
  public final AtomicBoolean cancelled;
  public final Ref.ObjectRef view;
  public final File directory;

  public ExportResultNotifier(final Ref.BooleanRef settled, final LocalExportBridge bridge, String id, JSONObject payload, AtomicBoolean cancelled, Ref.ObjectRef view, File directory) {
    super();
    this.mode = 0;
    this.settled = settled;
    this.bridge = bridge;
    this.id = id;
    this.payload = payload;
    this.cancelled = cancelled;
    this.view = view;
    this.directory = directory;
  }

  public ExportResultNotifier(Exception payload, Ref.BooleanRef settled, LocalExportBridge bridge, AtomicBoolean cancelled, Ref.ObjectRef view, String id, File directory) {
    super();
    this.mode = 1;
    this.payload = payload;
    this.settled = settled;
    this.bridge = bridge;
    this.cancelled = cancelled;
    this.view = view;
    this.id = id;
    this.directory = directory;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        JSONObject result = (JSONObject) payload;
        final Ref.BooleanRef settled = this.settled;
        // A success that arrives after the export has already settled is dropped, so no result is
        // posted for an export that has ended.
        if (!settled.element) {
          final LocalExportBridge bridge = this.bridge;
          final AtomicBoolean cancelled = this.cancelled;
          final Ref.ObjectRef view = this.view;
          String id = this.id;
          // Settles first with no message, then posts the result JSON under the export id.
          LocalExportBridge.finishRender(settled, bridge, cancelled, view, id, this.directory, null);
          LocalExportBridge.respond(bridge, id, result, null, 4);
        }
        return;
      }
      default: {
        Exception e = (Exception) payload;
        // The failure path does not test settled itself; it passes the fixed prefix followed by
        // the exception's message straight to settle.
        LocalExportBridge.finishRender(this.settled, this.bridge, this.cancelled, this.view, this.id, this.directory, "生成图片失败：" + e.getMessage());
        return;
      }
    }
  }
}
