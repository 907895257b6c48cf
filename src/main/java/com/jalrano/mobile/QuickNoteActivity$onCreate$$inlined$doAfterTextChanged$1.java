/*
 * Forwards every edit of the note input to updateSaveEnabled, so the save button follows the text
 * after each change; the before- and on-change callbacks do nothing. onCreate registers one
 * instance on the input field.
 */
package com.jalrano.mobile;

import android.text.Editable;
import android.text.TextWatcher;

public final class QuickNoteActivity$onCreate$$inlined$doAfterTextChanged$1 implements TextWatcher {
    public final QuickNoteActivity activity;

    public QuickNoteActivity$onCreate$$inlined$doAfterTextChanged$1(QuickNoteActivity quickNoteActivity) {
        this.activity = quickNoteActivity;
    }

    public final void afterTextChanged(Editable editable) {
        this.activity.updateSaveEnabled();
    }

    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
