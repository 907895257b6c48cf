/*
 * Button handler for JavaScript alert and confirm dialogs. It always dismisses the dialog first,
 * then answers the page's pending JsResult. Kind 0 and any value above 1 confirm, and kind 1
 * cancels, so which kind a button is given decides whether the page's confirm() sees true or
 * false.
 */
package com.jalrano.mobile;

import android.content.DialogInterface;
import android.webkit.JsResult;

import runtime.KotlinIntrinsics;

public final class JsResultDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;

    /**
     * The argument order is (result, kind), the reverse of ActionDialogClickListener's (kind,
     * target).
     */
    public JsResultDialogClickListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                JsResult jsResult = this.result;
                KotlinIntrinsics.checkNotNullParameter("$result", jsResult);
                KotlinIntrinsics.checkNotNullParameter("dialog", dialogInterface);
                dialogInterface.dismiss();
                // The page's script stays blocked until confirm or cancel is called, so every
                // branch must answer the result.
                jsResult.confirm();
                return;
            case 1:
                JsResult jsResult2 = this.result;
                KotlinIntrinsics.checkNotNullParameter("$result", jsResult2);
                KotlinIntrinsics.checkNotNullParameter("dialog", dialogInterface);
                dialogInterface.dismiss();
                jsResult2.cancel();
                return;
            default:
                JsResult jsResult3 = this.result;
                KotlinIntrinsics.checkNotNullParameter("$result", jsResult3);
                KotlinIntrinsics.checkNotNullParameter("dialog", dialogInterface);
                dialogInterface.dismiss();
                jsResult3.confirm();
                return;
        }
    }
}
