/*
 * One click handler serves four controls of QuickNoteActivity, and the index given at construction
 * picks which: 0 closes the screen, 1 saves the typed note through ShareIntake, 2 stops a running
 * voice capture, and any other value starts one. Every branch reads and writes the activity's own
 * fields (input, listening, voiceDone, voiceStatus, recognizer, voicePanel), so the activity must
 * have set up those views before a click arrives. The shared listening flag stops the stop and
 * start branches from acting twice.
 */
package com.jalrano.mobile;

import android.content.Context;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import kotlin.text.StringsKt;
import runtime.KotlinIntrinsics;

public final class QuickNoteClickListener implements View.OnClickListener {
    /**
     * Picks the branch in onClick, and every value above 2 falls to the start-voice branch.
     */
    public final int index;
    public final QuickNoteActivity activity;

    public QuickNoteClickListener(int index, QuickNoteActivity activity) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.index) {
            case 0:
                KotlinIntrinsics.checkNotNullParameter("this$0", this.activity);
                this.activity.finish();
                return;
            case 1:
                EditText editText = this.activity.input;
                if (editText != null) {
                    String text = editText.getText().toString();
                    boolean saved = false;
                    // When StringsKt.isBlank returns true for the text, the click does nothing at all: no
                    // save, no toast, and the screen stays open.
                    if (!StringsKt.isBlank(text)) {
                        // An exception from addQuickNote is swallowed and leaves saved false, so
                        // it shows the same failure toast as a false return and keeps the activity
                        // open for another try.
                        try {
                            ShareIntake shareIntake = ShareIntake.INSTANCE;
                            Context applicationContext = this.activity.getApplicationContext();
                            KotlinIntrinsics.checkNotNullExpressionValue("getApplicationContext(...)", applicationContext);
                            saved = shareIntake.addQuickNote(applicationContext, text);
                        } catch (Exception ignored) {
                        }
                        if (!saved) {
                            Toast.makeText(this.activity.getApplicationContext(), "保存失败，请重试", 0).show();
                            return;
                        } else {
                            // Only a successful save closes the activity, after a short
                            // confirmation toast.
                            Toast.makeText(this.activity.getApplicationContext(), "已记下，打开织记后自动归档", 0).show();
                            this.activity.finish();
                            return;
                        }
                    }
                    return;
                }
                KotlinIntrinsics.throwUninitializedPropertyAccessException("input");
                throw null;
            case 2:
                // Runs only while listening. The flag is cleared and the done control disabled
                // before stopping, so repeated taps do nothing.
                if (this.activity.listening) {
                    this.activity.listening = false;
                    View voiceDone = this.activity.voiceDone;
                    if (voiceDone != null) {
                        voiceDone.setEnabled(false);
                        TextView textView = this.activity.voiceStatus;
                        if (textView != null) {
                            textView.setText(R.string.quick_note_voice_done);
                            SpeechRecognizer speechRecognizer = this.activity.recognizer;
                            if (speechRecognizer != null) {
                                speechRecognizer.stopListening();
                            }
                            View voicePanel = this.activity.voicePanel;
                            if (voicePanel != null) {
                                // The activity's hideRunnable hides the panel 2500 ms later, so
                                // the done status stays visible until then.
                                voicePanel.postDelayed(this.activity.hideRunnable, 2500);
                                return;
                            } else {
                                KotlinIntrinsics.throwUninitializedPropertyAccessException("voicePanel");
                                throw null;
                            }
                        }
                        KotlinIntrinsics.throwUninitializedPropertyAccessException("voiceStatus");
                        throw null;
                    }
                    KotlinIntrinsics.throwUninitializedPropertyAccessException("voiceDone");
                    throw null;
                }
                return;
            default:
                if (!this.activity.listening) {
                    // 0 is PackageManager.PERMISSION_GRANTED. Without the permission, RECORD_AUDIO
                    // goes to permissionLauncher instead and voice input does not start here.
                    if (this.activity.checkSelfPermission("android.permission.RECORD_AUDIO") == 0) {
                        this.activity.startVoiceInput();
                        return;
                    } else {
                        this.activity.permissionLauncher.launch("android.permission.RECORD_AUDIO");
                        return;
                    }
                }
                return;
        }
    }
}
