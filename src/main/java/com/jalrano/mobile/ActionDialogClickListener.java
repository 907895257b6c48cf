/*
 * Dialog button handler whose effect depends on kind. With 0 it ends the reading screen's task and
 * then the whole app process; with any other value it dismisses the dialog and cancels a pending
 * JavaScript prompt.
 */
package com.jalrano.mobile;

import android.content.DialogInterface;
import android.os.Process;
import android.webkit.JsPromptResult;

import runtime.KotlinIntrinsics;

public final class ActionDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Holds a ReadingWebViewClient when kind is 0 and a JsPromptResult otherwise. If they don't
     * match, the click fails with ClassCastException.
     */
    public final Object target;

    public ActionDialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                ReadingWebViewClient readingWebViewClient = (ReadingWebViewClient) this.target;
                KotlinIntrinsics.checkNotNullParameter("this$0", readingWebViewClient);
                // finishAndRemoveTask also drops the task from the recents list before the process
                // is killed.
                readingWebViewClient.activity.finishAndRemoveTask();
                Process.killProcess(Process.myPid());
                return;
            default:
                JsPromptResult jsPromptResult = (JsPromptResult) this.target;
                KotlinIntrinsics.checkNotNullParameter("$result", jsPromptResult);
                KotlinIntrinsics.checkNotNullParameter("dialog", dialogInterface);
                dialogInterface.dismiss();
                // Cancelling tells the page the prompt was dismissed without a value, unlike
                // JsPromptConfirmListener, which confirms with text.
                jsPromptResult.cancel();
                return;
        }
    }
}
