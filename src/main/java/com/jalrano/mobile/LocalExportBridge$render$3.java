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

public final class LocalExportBridge$render$3 extends WebViewClient {
    public static final int $stable = 0;

    public final E1.h finished;

    public final LocalExportBridge bridge;

    public final AtomicBoolean cancelled;

    public final E1.j_2 webViewRef;

    public final String requestId;

    public final File exportFile;

    public final E1.h pageLoaded;

    public final WebView webView;

    public final String fileName;

    public final String mimeType;

    public LocalExportBridge$render$3(E1.h finished, LocalExportBridge localExportBridge, AtomicBoolean atomicBoolean, E1.j_2 webViewRef, String requestId, File file, E1.h pageLoaded, WebView webView, String fileName, String mimeType) {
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
        E1.h loaded = this.pageLoaded;
        if (loaded.i || this.finished.i) {
            return;
        }
        loaded.i = true;
        this.bridge.mainHandler.postDelayed(new ReadinessCheck(this.finished, this.bridge, this.webView, new E1.i(), this.cancelled, this.webViewRef, this.requestId, this.exportFile, this.fileName, this.mimeType, 0), 150L);
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        E1.e_2.e("", view);
        E1.e_2.e("detail", detail);
        LocalExportBridge.finishRender(this.finished, this.bridge, this.cancelled, this.webViewRef, this.requestId, this.exportFile, "图片导出页面已停止，请重新打开应用后重试；原笔记未修改");
        return true;
    }

    /** Only inline data: resources may load; everything else gets an empty response. */
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url;
        String scheme;
        if (request != null && (url = request.getUrl()) != null) {
            scheme = url.getScheme();
        } else {
            scheme = null;
        }
        if (E1.e_2.a(scheme, "data")) {
            return null;
        }
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return true;
    }
}
