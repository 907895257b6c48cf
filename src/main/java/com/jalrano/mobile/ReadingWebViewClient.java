/*
 * WebViewClient wrapper that passes page, error, request-interception and URL-override callbacks
 * straight to the delegate. It handles renderer loss itself. When the render process goes away, it
 * logs whether the process crashed, then detaches and destroys the WebView. If the activity is
 * still alive, it also shows a non-cancelable dialog whose only button is handled by
 * ActionDialogClickListener. Callbacks not overridden here reach WebViewClient's defaults, not the
 * delegate.
 */
package com.jalrano.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import runtime.KotlinIntrinsics;

public final class ReadingWebViewClient extends WebViewClient {
    public static final int stability = 0;
    public final Activity activity;
    public final WebViewClient delegate;

    public ReadingWebViewClient(WebViewClient webViewClient, Activity activity) {
        this.delegate = webViewClient;
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        KotlinIntrinsics.checkNotNullParameter("view", view);
        KotlinIntrinsics.checkNotNullParameter("url", url);
        this.delegate.onPageFinished(view, url);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap bitmap) {
        KotlinIntrinsics.checkNotNullParameter("view", view);
        KotlinIntrinsics.checkNotNullParameter("url", url);
        this.delegate.onPageStarted(view, url, bitmap);
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        KotlinIntrinsics.checkNotNullParameter("view", view);
        KotlinIntrinsics.checkNotNullParameter("request", webResourceRequest);
        KotlinIntrinsics.checkNotNullParameter("error", webResourceError);
        this.delegate.onReceivedError(view, webResourceRequest, webResourceError);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest) {
        KotlinIntrinsics.checkNotNullParameter("view", view);
        KotlinIntrinsics.checkNotNullParameter("request", webResourceRequest);
        return this.delegate.shouldInterceptRequest(view, webResourceRequest);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest) {
        KotlinIntrinsics.checkNotNullParameter("view", view);
        KotlinIntrinsics.checkNotNullParameter("request", webResourceRequest);
        return this.delegate.shouldOverrideUrlLoading(view, webResourceRequest);
    }

    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        KotlinIntrinsics.checkNotNullParameter("view", webView);
        KotlinIntrinsics.checkNotNullParameter("detail", renderProcessGoneDetail);
        Log.e("JalraNoReading", "Renderer stopped; crashed=" + renderProcessGoneDetail.didCrash());
        // The dead WebView is removed from its parent and then destroyed, because it cannot be
        // used again after renderer loss. The instanceof check allows a view that is detached or
        // sits under a parent that is not a ViewGroup.
        ViewParent parent = webView.getParent();
        ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (viewGroup != null) {
            viewGroup.removeView(webView);
        }
        webView.destroy();
        Activity activity2 = this.activity;
        // The dialog needs a live activity window, so it is skipped while the activity is
        // finishing or destroyed. It says the page stopped, that saved notes stay on the device
        // and that the user should close and reopen the app. It can only be left through its
        // "关闭应用" button.
        if (!activity2.isFinishing() && !activity2.isDestroyed()) {
            new AlertDialog.Builder(activity2).setTitle("阅读页面已停止")
                .setMessage("页面渲染异常或内存不足。已保存的笔记仍在本机；最后尚未保存的编辑可能需要检查。请关闭后重新打开 JalraNo。")
                .setCancelable(false)
                .setPositiveButton("关闭应用", 
                    new ActionDialogClickListener(0, this))
                .show();
        }
        // Returning true reports the loss as handled. Returning false would let the system end the
        // app process.
        return true;
    }
}
