/*
 * Exposes postMessage to the page's JavaScript and forwards each non-null message to Rust.ipc,
 * together with the view's id and the client's URL as read at call time; null messages are
 * dropped.
 */
package com.jalrano.mobile;

import android.webkit.JavascriptInterface;

import runtime.KotlinIntrinsics;

public final class Ipc {
    public final RustWebView webView;
    public final RustWebViewClient webViewClient;

    public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
        KotlinIntrinsics.checkNotNullParameter("webView", webView);
        KotlinIntrinsics.checkNotNullParameter("webViewClient", webViewClient);
        this.webView = webView;
        this.webViewClient = webViewClient;
    }

    @JavascriptInterface
    public final void postMessage(String message) {
        if (message != null) {
            Rust.ipc(this.webView.getWebViewId(), this.webViewClient.currentUrl, message);
        }
    }
}
