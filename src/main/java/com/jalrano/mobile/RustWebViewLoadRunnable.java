/*
 * Deferred load for a RustWebView, meant to be posted as a Runnable. Kind 0 loads content as an
 * HTML string, and any other kind treats it as a URL.
 */
package com.jalrano.mobile;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import runtime.KotlinIntrinsics;

public final class RustWebViewLoadRunnable implements Runnable {

    public final int kind;

    public final RustWebView webView;

    public final String content;

    /**
     * content holds HTML or a URL depending on kind, and nothing checks that it matches.
     */
    public RustWebViewLoadRunnable(RustWebView webView, String content, int kind) {
        this.kind = kind;
        this.webView = webView;
        this.content = content;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                KotlinIntrinsics.checkNotNullParameter("this$0", this.webView);
                KotlinIntrinsics.checkNotNullParameter("$html", this.content);
                // Base64 keeps a "#" or "%" in the HTML from being read as part of a URL.
                this.webView.loadData(Base64.encodeToString(this.content.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
                return;
            default:
                KotlinIntrinsics.checkNotNullParameter("this$0", this.webView);
                KotlinIntrinsics.checkNotNullParameter("$url", this.content);
                this.webView.loadUrl(this.content);
                return;
        }
    }
}
