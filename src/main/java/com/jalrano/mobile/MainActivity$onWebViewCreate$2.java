/*
 * Response sink given to LocalExportBridge. Each JSON response is wrapped in a BridgeTask and
 * posted to the web view's message queue, so the page receives it on the UI thread whichever
 * thread produced it.
 */
package com.jalrano.mobile;

import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import runtime.KotlinIntrinsics;

final class MainActivity$onWebViewCreate$2 extends Lambda implements Function1 {
    public final WebView webView;
    public final MainActivity activity;

    MainActivity$onWebViewCreate$2(WebView webView, MainActivity mainActivity) {
        super(1);
        this.webView = webView;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        JSONObject jSONObject = (JSONObject) obj;
        // A null response fails here, before anything is posted.
        KotlinIntrinsics.checkNotNullParameter("response", jSONObject);
        MainActivity mainActivity = this.activity;
        View view = this.webView;
        view.post(new BridgeTask(mainActivity, view, jSONObject, 5));
        return Unit.INSTANCE;
    }
}
