/*
 * Runs when the offscreen WebView reports that its visual state is ready. It captures the page as
 * a Picture and checks that the capture covers the expected page height at 1080 px width. If it
 * does, it hands the Picture to a PreviewRenderer on the bridge's single-thread executor.
 * Otherwise, or on any exception or out-of-memory error, it ends the render through
 * LocalExportBridge.finishRender with a message. The finished flag, cancel flag and WebView
 * reference are shared with the other render callbacks, so whichever path ends the render first
 * wins.
 */
package com.jalrano.mobile;

import android.graphics.Picture;
import android.webkit.WebView;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import kotlin.jvm.internal.Ref;

public final class LocalExportBridge$render$3$onPageFinished$poll$1$4 extends WebView.VisualStateCallback {
    public static final int $stable = 0;

    public final Ref.BooleanRef finished;

    public final LocalExportBridge bridge;

    public final WebView webView;

    public final JSONObject layout;

    public final double contentHeight;

    public final File exportFile;

    public final String fileName;

    public final String mimeType;

    public final AtomicBoolean cancelled;

    public final String requestId;

    public final Ref.ObjectRef webViewRef;

    public LocalExportBridge$render$3$onPageFinished$poll$1$4(Ref.BooleanRef finished, LocalExportBridge localExportBridge, WebView webView, JSONObject jSONObject, double contentHeight, File file, String fileName, String mimeType, AtomicBoolean atomicBoolean, String requestId, Ref.ObjectRef webViewRef) {
        this.finished = finished;
        this.bridge = localExportBridge;
        this.webView = webView;
        this.layout = jSONObject;
        this.contentHeight = contentHeight;
        this.exportFile = file;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.cancelled = atomicBoolean;
        this.requestId = requestId;
        this.webViewRef = webViewRef;
    }

    @Override
    public final void onComplete(long callbackId) {
        // The callback can arrive after the render was already ended or the bridge torn down, and
        // in that case nothing is captured.
        if (this.finished.element || this.bridge.destroyed) {
            return;
        }
        try {
            Picture picture = this.webView.capturePicture();
            // A zero-sized capture means the page drew nothing, which is reported as an error
            // instead of producing an empty image.
            if (picture.getWidth() <= 0 || picture.getHeight() <= 0) {
                throw new IllegalArgumentException("未能绘制笔记内容，请重试");
            }
            // The image is always 1080 px wide; the page height is scaled to match.
            float scale = 1080.0f / picture.getWidth();
            // Converts the page's content height from layout width units to 1080 px output rows,
            // rounding up. For example, a width of 360 and a contentHeight of 2000 give 2000 × 3 =
            // 6000 rows.
            int height = (int) Math.ceil(this.contentHeight * (1080.0d / this.layout.getDouble("width")));
            // Accepts 1 to 120000 rows, and only if the scaled capture reaches the target height
            // within 2 px. For example, a 720 px wide capture gives scale 1.5, so a capture height
            // of 3999 yields 5998.5 + 2 = 6000.5 ≥ 6000 and passes.
            if (height >= 1 && height < 120001 && (picture.getHeight() * scale) + 2 >= height) {
                LocalExportBridge localExportBridge = this.bridge;
                // Encoding moves off the main thread, and the render's shared state goes with it
                // so that the renderer can finish or cancel the same render.
                localExportBridge.executor.execute(new PreviewRenderer(this.exportFile, picture, height, scale, this.fileName, this.mimeType, localExportBridge, this.cancelled, this.finished, this.requestId, this.webViewRef));
                return;
            }
            throw new IllegalArgumentException("全文绘制未完成，请重试或拆分笔记");
        } catch (OutOfMemoryError unused) {
            LocalExportBridge.finishRender(this.finished, this.bridge, this.cancelled, this.webViewRef, this.requestId, this.exportFile, "全文绘制时内存不足，请拆分笔记后重试");
        } catch (Exception e2) {
            // An exception without a message falls back to a fixed generic error text.
            LocalExportBridge.finishRender(this.finished, this.bridge, this.cancelled, this.webViewRef, this.requestId, this.exportFile, e2.getMessage() == null ? "生成图片失败" : e2.getMessage());
        }
    }
}
