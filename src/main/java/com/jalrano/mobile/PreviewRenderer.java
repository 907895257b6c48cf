/*
 * Writes the export's image files and reports the outcome. The recorded Picture goes to page-1.png
 * through LongNotePng.write, a scaled-down copy goes to preview.png, and images.json describing
 * the result is written last. The outcome is posted back with runOnUiThread: an
 * ExportResultNotifier for success or ordinary exceptions, and an ExportFailureReporter for
 * running out of memory.
 */
package com.jalrano.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Ref;
import kotlin.math.MathKt;
import kotlin.text.Charsets;

public final class PreviewRenderer implements Runnable {
  public final File directory;
  public final Picture picture;
  public final int width;
  public final float scale;
  public final String token;
  public final String title;
  public final LocalExportBridge bridge;
  public final AtomicBoolean cancelled;
  public final Ref.BooleanRef settled;
  public final String id;
  public final Ref.ObjectRef view;

  public PreviewRenderer(File directory, Picture picture, int width, float scale, String token, String title, LocalExportBridge bridge, AtomicBoolean cancelled, Ref.BooleanRef settled, String id, Ref.ObjectRef view) {
    this.directory = directory;
    this.picture = picture;
    this.width = width;
    this.scale = scale;
    this.token = token;
    this.title = title;
    this.bridge = bridge;
    this.cancelled = cancelled;
    this.settled = settled;
    this.id = id;
    this.view = view;
  }

  @Override
  public final void run() {
    File directory = this.directory;
    Picture picture = this.picture;
    int width = this.width;
    float scale = this.scale;
    String token = this.token;
    String title = this.title;
    AtomicBoolean cancelled = this.cancelled;
    Ref.BooleanRef settled = this.settled;
    String id = this.id;
    Ref.ObjectRef view = this.view;
    Activity activity = this.bridge.activity;
    try {
      LongNotePng.write(new File(directory, "page-1.png"), picture, width, scale, new LocalExportBridge$render$3$onPageFinished$poll$1$4$onComplete$3$1(this.bridge, cancelled));
      // The preview is drawn at half size at most, and never taller than 4800 px.
      float previewScaleFor = Math.min(0.5F, 4800.0F / ((float) width));
      // The value named width is used as the image height, both here and in images.json, while the
      // image width is always 1080. For example, width 12000 gives min(0.5, 0.4) = 0.4 and a 432 x
      // 4800 preview; width 3000 gives 0.5 and 540 x 1500. Math.max(1, …) keeps each side at least
      // 1 px.
      Bitmap createBitmap = Bitmap.createBitmap(Math.max(1, MathKt.roundToInt(1080 * previewScaleFor)), Math.max(1, MathKt.roundToInt(width * previewScaleFor)), Bitmap.Config.ARGB_8888);
      try {
        Canvas canvas = new Canvas(createBitmap);
        // -1 is opaque white, so transparent parts of the picture come out white in the PNG.
        canvas.drawColor(-1);
        // scale maps picture units to the 1080-wide output and previewScaleFor shrinks that, so
        // the two are multiplied.
        canvas.scale(scale * previewScaleFor, scale * previewScaleFor);
        picture.draw(canvas);
        FileOutputStream stream = new FileOutputStream(new File(directory, "preview.png"));
        try {
          // PNG is lossless, so 100 is only a nominal quality; a false return means encoding
          // failed.
          if (!createBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
            throw new IllegalArgumentException("预览编码失败");
          }
        } catch (Throwable t) {
          // On any failure the stream is closed and the original throwable is rethrown; on success
          // the stream is closed just after.
          CloseableKt.closeFinally(stream, t);
          throw t;
        }
        stream.close();
      } finally {
        // Frees the bitmap's pixels whether or not the preview was written.
        createBitmap.recycle();
      }
      // Written after both PNGs, so images.json exists only when both image writes succeeded.
      JSONObject result = new JSONObject().put("token", token).put("title", title).put("count", 1).put("width", 1080).put("height", width);
      FilesKt.writeText(new File(directory, "images.json"), result.toString(), Charsets.UTF_8);
      activity.runOnUiThread(new ExportResultNotifier(settled, this.bridge, id, result, cancelled, view, directory));
    } catch (OutOfMemoryError error) {
      activity.runOnUiThread(new ExportFailureReporter(settled, this.bridge, cancelled, view, id, directory, 1));
    } catch (Exception e) {
      activity.runOnUiThread(new ExportResultNotifier(e, settled, this.bridge, cancelled, view, id, directory));
    }
  }
}
