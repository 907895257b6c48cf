/*
 * Serves as the WebViewClient of the offscreen WebView used for image export. After the first page
 * load finishes, it schedules a ReadinessCheck on the bridge's main-thread handler, and that check
 * carries the render's shared state onward. A crash of the render process ends the render with an
 * error. Every navigation is cancelled, and every resource other than a data: URL is answered with
 * an empty body, so the page can show only what it was loaded with.
 */
package com.jalrano.mobile;

import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Ref;
import runtime.KotlinIntrinsics;

public final class LocalExportBridge$render$3 extends WebViewClient {
    public static final int $stable = 0;

    public final Ref.BooleanRef finished;

    public final LocalExportBridge bridge;

    public final AtomicBoolean cancelled;

    public final Ref.ObjectRef webViewRef;

    public final String requestId;

    public final File exportFile;

    public final Ref.BooleanRef pageLoaded;

    public final WebView webView;

    public final String fileName;

    public final String mimeType;

    public LocalExportBridge$render$3(Ref.BooleanRef finished, LocalExportBridge localExportBridge, AtomicBoolean atomicBoolean, Ref.ObjectRef webViewRef, String requestId, File file, Ref.BooleanRef pageLoaded, WebView webView, String fileName, String mimeType) {
        this.finished = finished;
        this.bridge = localExportBridge;
        this.cancelled = atomicBoolean;
        this.webViewRef = webViewRef;
        this.requestId = requestId;
        this.exportFile = file;
        this.pageLoaded = pageLoaded;
        this.webView = webView;
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    @Override
    public final void onPageFinished(WebView view, String str) {
        Ref.BooleanRef loaded = this.pageLoaded;
        // onPageFinished may fire more than once. The pageLoaded flag lets only the first call
        // start a readiness chain, and no chain starts once the render has finished.
        if (loaded.element || this.finished.element) {
            return;
        }
        loaded.element = true;
        // The check is posted on mainHandler, so if finishRender runs within the 150 ms delay, its
        // removeCallbacksAndMessages(null) drops the check before it runs.
        this.bridge.mainHandler.postDelayed(new ReadinessCheck(this.finished, this.bridge, this.webView, new Ref.IntRef(), this.cancelled, this.webViewRef, this.requestId, this.exportFile, this.fileName, this.mimeType, 0), 150L);
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        KotlinIntrinsics.checkNotNullParameter("", view);
        KotlinIntrinsics.checkNotNullParameter("detail", detail);
        LocalExportBridge.finishRender(this.finished, this.bridge, this.cancelled, this.webViewRef, this.requestId, this.exportFile, "图片导出页面已停止，请重新打开应用后重试；原笔记未修改");
        // Returning true tells WebView that the app handled the renderer's death, so the app
        // process keeps running after the render ends with an error.
        return true;
    }

    /** Only inline data: resources may load; everything else gets an empty response. */
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url;
        String scheme;
        // A null request or URL leaves the scheme null, which counts as non-data and gets the
        // empty response.
        if (request != null && (url = request.getUrl()) != null) {
            scheme = url.getScheme();
        } else {
            scheme = null;
        }
        if (KotlinIntrinsics.areEqual(scheme, "data")) {
            // Returning null lets WebView load the data: URL itself.
            return null;
        }
        // An empty text response stands in for any other URL, so WebView gets an answer without
        // loading anything.
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels every navigation, so the WebView stays on the content it was
        // given.
        return true;
    }
}
