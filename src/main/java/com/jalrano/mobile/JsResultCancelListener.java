/*
 * Handles a JavaScript dialog being cancelled rather than answered by a button, for example with
 * the back button. It dismisses the dialog and cancels the pending result so the page is not left
 * waiting. Every kind ends in cancel(). Kinds 0 and 1 use the result as a plain JsResult, while
 * larger kinds first cast it to JsPromptResult.
 */
package com.jalrano.mobile;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import runtime.KotlinIntrinsics;

public final class JsResultCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsResult result;

    public JsResultCancelListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                JsResult jsResult = this.result;
                KotlinIntrinsics.checkNotNullParameter("$result", jsResult);
                KotlinIntrinsics.checkNotNullParameter("dialog", dialogInterface);
                dialogInterface.dismiss();
                jsResult.cancel();
                return;
            case 1:
                JsResult jsResult2 = this.result;
                KotlinIntrinsics.checkNotNullParameter("$result", jsResult2);
                KotlinIntrinsics.checkNotNullParameter("dialog", dialogInterface);
                dialogInterface.dismiss();
                jsResult2.cancel();
                return;
            default:
                // A plain JsResult passed with a kind above 1 throws ClassCastException here.
                JsPromptResult jsPromptResult = (JsPromptResult) this.result;
                KotlinIntrinsics.checkNotNullParameter("$result", jsPromptResult);
                KotlinIntrinsics.checkNotNullParameter("dialog", dialogInterface);
                dialogInterface.dismiss();
                jsPromptResult.cancel();
                return;
        }
    }
}
