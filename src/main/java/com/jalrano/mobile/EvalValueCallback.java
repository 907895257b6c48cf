/*
 * Passes the result of a JavaScript evaluation in a RustWebView to Rust.onEval. The result is
 * tagged with the view's viewId and the callbackId captured when the script was submitted, so the
 * native side can match it to its request.
 */
package com.jalrano.mobile;

import android.webkit.ValueCallback;

import runtime.KotlinIntrinsics;

public final class EvalValueCallback implements ValueCallback {

    public final RustWebView webView;

    public final int callbackId;

    public EvalValueCallback(RustWebView webView, int callbackId) {
        this.webView = webView;
        this.callbackId = callbackId;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String value = (String) obj;
        RustWebView rustWebView = this.webView;
        KotlinIntrinsics.checkNotNullParameter("this$0", rustWebView);
        String viewId = rustWebView.viewId;
        KotlinIntrinsics.checkNotNull(value);
        Rust.onEval(viewId, this.callbackId, value);
    }
}
