/*
 * Answers a JavaScript prompt with the text typed into the dialog's EditText after dismissing the
 * dialog. Characters at or below the space are removed from both ends of the text.
 */
package com.jalrano.mobile;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

import runtime.KotlinIntrinsics;

public final class JsPromptConfirmListener implements DialogInterface.OnClickListener {

    public final EditText input;

    public final JsPromptResult result;

    public JsPromptConfirmListener(EditText input, JsPromptResult result) {
        this.input = input;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        KotlinIntrinsics.checkNotNullParameter("dialog", dialogInterface);
        dialogInterface.dismiss();
        String text = this.input.getText().toString();
        // Strip leading and trailing characters up to and including the space
        int start = 0;
        int end = text.length() - 1;
        boolean startFound = false;
        // The scan has two phases. While startFound is false, it moves start past blank
        // characters; after that, it moves end backwards until it meets a non-blank. For "  hi "
        // (length 5), start stops at 2, end stops at 3, and subSequence(2, 4) gives "hi".
        while (start <= end) {
            char ch = text.charAt(!startFound ? start : end);
            boolean blank = ch <= ' ';
            if (!startFound) {
                if (!blank) {
                    startFound = true;
                } else {
                    start++;
                }
            } else {
                if (!blank) {
                    break;
                }
                end--;
            }
        }
        // Empty or all-blank input ends with start one past end, so the range is empty and the
        // prompt is confirmed with "" rather than cancelled.
        this.result.confirm(text.subSequence(start, end + 1).toString());
    }
}
