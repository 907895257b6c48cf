/*
 * Back-press handler for MainActivity, enabled from construction. Without a web view the task
 * moves to the background; otherwise the page gets a cancelable back event, and MoveToBackCallback
 * receives true when the page cancelled it and handled the press itself.
 */
package com.jalrano.mobile;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

public final class MainActivity$onCreate$3 extends OnBackPressedCallback {
    public final MainActivity activity;

    public MainActivity$onCreate$3(MainActivity mainActivity) {
        super(true);
        this.activity = mainActivity;
    }

    @Override
    public final void handleOnBackPressed() {
        MainActivity mainActivity = this.activity;
        WebView webView = mainActivity.webView;
        if (webView == null) {
            mainActivity.moveTaskToBack(true);
            return;
        }
        // the page cancels the event when it handles the back press itself
        webView.evaluateJavascript("!window.dispatchEvent(new Event('jalrano-mobile-back', {cancelable:true}))",
                new MoveToBackCallback(mainActivity));
    }
}
