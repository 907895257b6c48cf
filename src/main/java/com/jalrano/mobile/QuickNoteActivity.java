/*
 * Runs a small dialog-style note editor that takes typed or dictated text, with a save button that
 * is enabled only when the text passes a check and no voice session is open. Voice input runs
 * startVoiceInput → startListening → recognitionListener callbacks. Final results go in at the
 * cursor, and retryListening starts the next round after a short delay, so dictation continues
 * until stopVoiceInput, onPause or a run of errors ends it. During dictation an optional
 * microphone level meter drives the wave view until the recognizer's own RMS callbacks or a result
 * make stopMeter hand over. The flags listening, meterActive and restartPending and the retry
 * counters are shared by all these paths.
 */
package com.jalrano.mobile;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.math.MathKt;
import kotlin.text.StringsKt;
import runtime.KotlinIntrinsics;

import app.runnables.DelayedAction;
import app.runnables.DispatchTask;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public final class QuickNoteActivity extends AppCompatActivity {
    public static final int stability;
    public EditText input;
    /**
     * True from startVoiceInput until stopVoiceInput; retryListening checks it, so a late error or
     * result after stopping shuts input down instead of restarting.
     */
    public boolean listening;
    /**
     * Whether this session's level meter started and still feeds the wave; only stopMeter clears
     * it, and MeterSink ignores levels once it is false.
     */
    public boolean meterActive;
    public TextView voiceStatus;
    public final ActivityResultLauncher<String> permissionLauncher;
    public VoiceWaveView wave;
    public SpeechRecognizer recognizer;
    public MaterialButton voiceButton;
    public View voicePanel;
    public MaterialButton voiceDone;
    /**
     * Set by showWaveIdle when a result or partial result with text arrives and cleared by
     * startListening; onError schedules the meter recheck only while it is false.
     */
    public boolean gotResult;
    /**
     * Failed rounds counted by onError; reaching 3 ends voice input. A result, a slow timeout or
     * no-match error, and startVoiceInput all reset it.
     */
    public int quickRetries;
    /**
     * Timeout and no-match errors since the last text result; the twelfth one stops voice input.
     */
    public int errorCount;
    /**
     * elapsedRealtime of the last startListening, used by onError to detect failures within 500
     * ms.
     */
    public long listenStart;
    /**
     * Guards retryListening so that several callbacks in one round post only one restart.
     */
    public boolean restartPending;
    /**
     * Incremented on every startListening, retries included; onError passes the current value to
     * the delayed meter check.
     */
    public int sessionCount;
    public MaterialButton saveButton;
    /**
     * Level meter whose MeterSink pushes levels into the wave; its running, confirmed and level
     * fields are read and written directly by this class.
     */
    public final LevelMeter meter = new LevelMeter(new MeterSink());
    /**
     * Every callback that acts first returns unless voicePanel is VISIBLE (0), so callbacks that
     * arrive after stopVoiceInput has hidden the panel are dropped.
     */
    public final RecognitionListener recognitionListener = new RecognitionListener() {
        @Override
        public final void onReadyForSpeech(Bundle params) {
        }

        @Override
        public final void onBeginningOfSpeech() {
        }

        @Override
        public final void onRmsChanged(float rmsdB) {
            View view = voicePanel;
            if (view == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voicePanel");
            if (view.getVisibility() != 0) return;
            // Once the recognizer reports levels, the meter is no longer needed; stopMeter does
            // nothing after its first call in a session.
            stopMeter();
            VoiceWaveView voiceWaveView = wave;
            if (voiceWaveView == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("wave");
            // Linear mapping: -2 dB gives 0, 4 dB gives 0.5 and 10 dB gives 1.0; values outside
            // that span are passed on unclamped.
            voiceWaveView.pushLevel((rmsdB + 2f) / 12f);
        }

        @Override
        public final void onBufferReceived(byte[] buffer) {
        }

        @Override
        public final void onEndOfSpeech() {
        }

        @Override
        public final void onError(int error) {
            View view = voicePanel;
            if (view == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voicePanel");
            if (view.getVisibility() != 0) return;
            // True when the error came under 500 ms after startListening, e.g. a start at 10 000
            // ms and an error at 10 300 ms.
            boolean quickFail = SystemClock.elapsedRealtime() - listenStart < 500;
            switch (error) {
                // ERROR_INSUFFICIENT_PERMISSIONS means the recognition service itself lacks
                // microphone access, so a retry cannot help and input stops with a message.
                case 9:
                    showToast("系统语音识别没有麦克风权限，请在系统设置的应用管理里为它开启");
                    stopVoiceInput();
                    break;
                // Network timeout, network and server errors end input with a message instead of
                // retrying.
                case 2:
                case 1:
                case 4:
                    showToast("语音识别需要联网，请检查网络后再试");
                    stopVoiceInput();
                    break;
                // Recognizer busy and client errors count toward quickRetries whatever their
                // timing: the first and second retry, the third stops. The message shows only
                // while listening is still true.
                case 8:
                case 5:
                    int retries = quickRetries + 1;
                    quickRetries = retries;
                    if (retries >= 3) {
                        if (listening) {
                            showToast("语音识别暂时不可用，请稍后再试");
                        }
                        stopVoiceInput();
                    } else {
                        retryListening(QuickNoteActivity.this);
                    }
                    break;
                // Speech timeout and no match are expected during pauses, so they retry. A quick
                // failure adds to quickRetries and a slow one resets it, so three quick failures
                // in a row stop input. Slow failures alone keep retrying until errorCount reaches
                // 12.
                case 6:
                case 7:
                    errorCount++;
                    // Recheck the level meter for this session shortly after the error.
                    if (!gotResult && meterActive && meter.level >= 30) {
                        // The session number is captured now, before the retry's startListening
                        // increments it, so the delayed action receives this round's value.
                        int session = sessionCount;
                        View view2 = voicePanel;
                        if (view2 == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voicePanel");
                        view2.postDelayed(new DelayedAction(session, QuickNoteActivity.this), 300L);
                    }
                    if (quickFail) {
                        quickRetries++;
                    } else {
                        quickRetries = 0;
                    }
                    if (errorCount < 12 && quickRetries < 3) {
                        retryListening(QuickNoteActivity.this);
                    } else {
                        stopVoiceInput();
                    }
                    break;
                // Any other code, ERROR_AUDIO included, shows the numeric code and stops.
                default:
                    showToast("语音识别出错（" + error + "）");
                    stopVoiceInput();
                    break;
            }
        }

        @Override
        public final void onResults(Bundle results) {
            View view = voicePanel;
            if (view == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voicePanel");
            if (view.getVisibility() != 0) return;
            String result = extractResult(QuickNoteActivity.this, results);
            // An empty result leaves the field untouched but still restarts listening below.
            if (result.length() > 0) {
                EditText editText = input;
                if (editText == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("input");
                Editable text = editText.getText();
                EditText view2 = input;
                if (view2 == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("input");
                int start = view2.getSelectionStart();
                // getSelectionStart is -1 when the field has no selection, so it is clamped to 0,
                // and end is kept at or after start so that replace gets a valid range.
                if (start < 0) start = 0;
                EditText view3 = input;
                if (view3 == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("input");
                int end = view3.getSelectionEnd();
                if (end < start) end = start;
                // Example: text "abc" with 1..2 selected and result "XY" becomes "aXYc", and the
                // cursor moves to 3.
                text.replace(start, end, result);
                EditText view4 = input;
                if (view4 == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("input");
                int cursor = start + result.length();
                // The cursor is capped at the text length as a guard on the computed offset.
                view4.setSelection(cursor > text.length() ? text.length() : cursor);
                wave.baseline = 1f;
                showWaveIdle(QuickNoteActivity.this);
                // Only a text result clears errorCount, so the limit of 12 applies to stretches
                // without text.
                errorCount = 0;
            }
            // Dictation is continuous: every final result, empty or not, resets quickRetries and
            // schedules the next round.
            quickRetries = 0;
            retryListening(QuickNoteActivity.this);
        }

        @Override
        public final void onPartialResults(Bundle partialResults) {
            View view = voicePanel;
            if (view == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voicePanel");
            if (view.getVisibility() != 0) return;
            String result = extractResult(QuickNoteActivity.this, partialResults);
            // Partial text only goes to the status line; the input field changes only in
            // onResults.
            if (result.length() > 0) {
                TextView textView = voiceStatus;
                if (textView == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voiceStatus");
                textView.setText(result);
                wave.baseline = 1f;
                showWaveIdle(QuickNoteActivity.this);
            }
        }

        @Override
        public final void onEvent(int eventType, Bundle params) {
        }
    };
    /**
     * One QuickNoteStateAction instance is kept so that stopVoiceInput can remove it from
     * voicePanel's queue by identity.
     */
    public final QuickNoteStateAction hideRunnable = new QuickNoteStateAction(0, this);

    static {
        stability = 0;
    }

    /**
     * Callback given to the LevelMeter in the meter field; d receives each level as a Number and
     * forwards it to the wave only while meterActive, so values arriving after stopMeter are
     * dropped.
     */
    class MeterSink extends Lambda implements Function1 {
        MeterSink() {
            super(1);
        }

        @Override
        public final Object invoke(Object obj) {
            float level = ((Number) obj).floatValue();
            QuickNoteActivity quickNoteActivity = QuickNoteActivity.this;
            if (quickNoteActivity.meterActive) {
                VoiceWaveView voiceWaveView = quickNoteActivity.wave;
                if (voiceWaveView == null) {
                    KotlinIntrinsics.throwUninitializedPropertyAccessException("wave");
                    throw null;
                }
                voiceWaveView.pushLevel(level);
            }
            return Unit.INSTANCE;
        }
    }

    /**
     * Restarts recognition 350 ms after a result or a recoverable error. If input has already
     * stopped, it calls stopVoiceInput again, which just re-applies the stopped state.
     * restartPending keeps repeated calls in one round to a single posted QuickNoteStateAction,
     * and startVoiceInput clears it for a new session.
     */
    public static final void retryListening(QuickNoteActivity activity) {
        if (!activity.listening) {
            activity.stopVoiceInput();
            return;
        }
        if (activity.restartPending) {
            return;
        }
        activity.restartPending = true;
        View view = activity.voicePanel;
        if (view == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voicePanel");
        view.postDelayed(new QuickNoteStateAction(1, activity), 350L);
    }

    /**
     * Takes the first entry of the RESULTS_RECOGNITION list and passes it through StringsKt.trim. A
     * null bundle, a missing or empty list, or a null first entry all give "", which callers treat
     * as no result.
     */
    public static final String extractResult(QuickNoteActivity activity, Bundle bundle) {
        String result = null;
        if (bundle != null) {
            List matches = bundle.getStringArrayList("results_recognition");
            if (matches != null) {
                String first = (String) (matches.isEmpty() ? null : matches.get(0));
                if (first != null) {
                    result = StringsKt.trim(first).toString();
                }
            }
        }
        return result == null ? "" : result;
    }

    /**
     * Called when text arrives. If the meter is confirmed, the stored meter_suspect_rounds count
     * is reset to 0 and the meter keeps driving the wave. Otherwise the meter is stopped and the
     * wave gets a fixed, non-live shape at 0.28, which overrides the baseline of 1 that the
     * callers just set.
     */
    public static final void showWaveIdle(QuickNoteActivity activity) {
        activity.gotResult = true;
        if (!activity.meterActive) {
            return;
        }
        if (activity.meter.confirmed) {
            activity.getSharedPreferences("jalrano_quick_note", 0).edit().putInt("meter_suspect_rounds", 0).apply();
            return;
        }
        activity.stopMeter();
        VoiceWaveView voiceWaveView = activity.wave;
        if (voiceWaveView == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("wave");
        voiceWaveView.live = false;
        voiceWaveView.baseline = 0.28f;
        voiceWaveView.amplitude = 0.28f;
    }

    /**
     * Save is enabled only when StringsKt.isBlank rejects the text and the voice panel is not VISIBLE, so
     * saving is blocked for the whole voice session. This runs after every edit and whenever the
     * panel is shown or hidden.
     */
    public final void updateSaveEnabled() {
        MaterialButton materialButton = saveButton;
        if (materialButton == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("saveButton");
        EditText editText = input;
        if (editText == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("input");
        boolean z;
        if (!StringsKt.isBlank(editText.getText())) {
            View view = voicePanel;
            if (view == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voicePanel");
            z = view.getVisibility() != 0;
        } else {
            z = false;
        }
        materialButton.setEnabled(z);
    }

    /**
     * Dp become pixels by multiplying by display density and passing the product to MathKt.roundToInt: 22 dp
     * at density 2.0 gives 44.0. A null strokeColor means no border; otherwise the border is 1 dp
     * wide.
     */
    public final GradientDrawable roundedBackground(int color, int radiusDp, Integer strokeColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(MathKt.roundToInt(radiusDp * getResources().getDisplayMetrics().density));
        if (strokeColor != null) {
            gradientDrawable.setStroke(MathKt.roundToInt(1 * getResources().getDisplayMetrics().density), strokeColor.intValue());
        }
        return gradientDrawable;
    }

    /**
     * The permission launcher is registered during construction, with ActivityCallbacks as its
     * result handler and a RequestPermission contract, and the final field is set once.
     */
    public QuickNoteActivity() {
        ActivityResultContracts.RequestPermission contract = new ActivityResultContracts.RequestPermission();
        this.permissionLauncher = registerForActivityResult(contract, new ActivityCallbacks(this));
    }

    /**
     * Binds views, paints them from the saved appearance palette, then wires listeners. The dark
     * variant is chosen when the mode is "dark", or "system" while the device is in night mode;
     * any other mode resolves the other variant.
     */
    public final void onCreate(Bundle savedInstanceState) {
        final QuickNoteActivity quickNoteActivity;
        View view;
        Drawable drawable;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_note);
        // A touch outside the dialog window does not close the activity.
        setFinishOnTouchOutside(false);
        View findViewById = findViewById(R.id.input);
        KotlinIntrinsics.checkNotNullExpressionValue("findViewById(...)", findViewById);
        input = (EditText) findViewById;
        View findViewById2 = findViewById(R.id.voiceButton);
        KotlinIntrinsics.checkNotNullExpressionValue("findViewById(...)", findViewById2);
        voiceButton = (MaterialButton) findViewById2;
        View findViewById3 = findViewById(R.id.voiceDone);
        KotlinIntrinsics.checkNotNullExpressionValue("findViewById(...)", findViewById3);
        voiceDone = (MaterialButton) findViewById3;
        View findViewById4 = findViewById(R.id.save);
        KotlinIntrinsics.checkNotNullExpressionValue("findViewById(...)", findViewById4);
        saveButton = (MaterialButton) findViewById4;
        View findViewById5 = findViewById(R.id.voicePanel);
        KotlinIntrinsics.checkNotNullExpressionValue("findViewById(...)", findViewById5);
        voicePanel = findViewById5;
        View findViewById6 = findViewById(R.id.voiceStatus);
        KotlinIntrinsics.checkNotNullExpressionValue("findViewById(...)", findViewById6);
        voiceStatus = (TextView) findViewById6;
        View findViewById7 = findViewById(R.id.voiceWave);
        KotlinIntrinsics.checkNotNullExpressionValue("findViewById(...)", findViewById7);
        wave = (VoiceWaveView) findViewById7;
        Set set = QuickNoteAppearance.STYLES;
        QuickNoteAppearance.Selection selection = QuickNoteAppearance.loadSelection(this);
        boolean nightMode = QuickNoteAppearance.isNightMode(this);
        String mode = selection.mode;
        QuickNoteAppearance.Palette palette = selection.resolvePalette(mode.equals("dark") || (KotlinIntrinsics.areEqual(mode, "system") && nightMode));
        int muted = palette.muted;
        int accent = palette.accent;
        int surface = palette.surface;
        TextView textView = (TextView) findViewById(R.id.title);
        ImageView imageView = (ImageView) findViewById(R.id.icon);
        ImageView imageView2 = (ImageView) findViewById(R.id.closeBtn);
        Window window = getWindow();
        int field = palette.field;
        window.setBackgroundDrawable(roundedBackground(surface, 22, null));
        int textColor = palette.text;
        textView.setTextColor(textColor);
        // Style 1 is bold; serifTitle only picks the family.
        textView.setTypeface(Typeface.create(palette.serifTitle ? "serif" : "sans-serif", 1));
        imageView.setBackground(roundedBackground(ColorUtils.blendARGB(surface, accent, 0.11f), 9, null));
        imageView.setImageTintList(ColorStateList.valueOf(accent));
        imageView2.setImageTintList(ColorStateList.valueOf(muted));
        EditText editText2 = input;
        if (editText2 == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("input");
        editText2.setTextColor(textColor);
        EditText editText3 = input;
        if (editText3 == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("input");
        editText3.setHintTextColor(muted);
        View inputFound = input;
        if (inputFound == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("input");
        view = inputFound;
        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so the focused entry must come before
        // the empty-state default, or the focus border would never show.
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, roundedBackground(field, 13, Integer.valueOf(ColorUtils.blendARGB(surface, accent, 0.46f))));
        stateListDrawable.addState(new int[0], roundedBackground(field, 13, Integer.valueOf(ColorUtils.blendARGB(surface, muted, 0.23f))));
        view.setBackground(stateListDrawable);
        // getTextCursorDrawable exists from API 29; mutate keeps the tint off other users of the
        // same drawable.
        if (Build.VERSION.SDK_INT >= 29) {
            quickNoteActivity = this;
            EditText text = quickNoteActivity.input;
            if (text == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("input");
            Drawable textCursorDrawable = text.getTextCursorDrawable();
            if (textCursorDrawable != null && (drawable = textCursorDrawable.mutate()) != null) {
                drawable.setTint(accent);
            }
        } else {
            quickNoteActivity = this;
        }
        View view7 = quickNoteActivity.voicePanel;
        if (view7 == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voicePanel");
        view7.setBackground(roundedBackground(ColorUtils.blendARGB(surface, accent, 0.11f), 13, null));
        TextView textView2 = quickNoteActivity.voiceStatus;
        if (textView2 == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voiceStatus");
        textView2.setTextColor(textColor);
        VoiceWaveView voiceWaveView = quickNoteActivity.wave;
        if (voiceWaveView == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("wave");
        voiceWaveView.setWaveColor(accent);
        MaterialButton materialButton = quickNoteActivity.voiceButton;
        if (materialButton == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voiceButton");
        materialButton.setTextColor(accent);
        MaterialButton materialButton2 = quickNoteActivity.voiceButton;
        if (materialButton2 == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voiceButton");
        materialButton2.setIconTint(ColorStateList.valueOf(accent));
        MaterialButton materialButton3 = quickNoteActivity.voiceButton;
        if (materialButton3 == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voiceButton");
        materialButton3.setStrokeColor(ColorStateList.valueOf(ColorUtils.blendARGB(surface, muted, 0.23f)));
        MaterialButton materialButton4 = quickNoteActivity.voiceButton;
        if (materialButton4 == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voiceButton");
        materialButton4.setRippleColor(ColorStateList.valueOf(ColorUtils.blendARGB(surface, accent, 0.11f)));
        MaterialButton materialButton5 = quickNoteActivity.voiceDone;
        if (materialButton5 == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voiceDone");
        materialButton5.setTextColor(accent);
        MaterialButton materialButton6 = quickNoteActivity.voiceDone;
        if (materialButton6 == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voiceDone");
        materialButton6.setRippleColor(ColorStateList.valueOf(ColorUtils.blendARGB(surface, accent, 0.11f)));
        // -state_enabled matches a disabled button, so a disabled save uses field and muted colors
        // and every other state uses the action colors; the order matters as in the input
        // background.
        int[][] iArr = new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]};
        MaterialButton materialButton7 = quickNoteActivity.saveButton;
        if (materialButton7 == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("saveButton");
        materialButton7.setBackgroundTintList(new ColorStateList(iArr, new int[]{field, palette.action}));
        MaterialButton materialButton8 = quickNoteActivity.saveButton;
        if (materialButton8 == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("saveButton");
        materialButton8.setTextColor(new ColorStateList(iArr, new int[]{muted, palette.onAction}));
        EditText focus = quickNoteActivity.input;
        if (focus == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("input");
        focus.requestFocus();
        findViewById(R.id.closeBtn).setOnClickListener(new QuickNoteClickListener(0, this));
        MaterialButton button = quickNoteActivity.saveButton;
        if (button == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("saveButton");
        button.setOnClickListener(new QuickNoteClickListener(1, this));
        TextView textView3 = quickNoteActivity.input;
        if (textView3 == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("input");
        // The watcher re-checks the save button after every edit, and the call below sets its
        // first state.
        textView3.addTextChangedListener(new QuickNoteActivity$onCreate$$inlined$doAfterTextChanged$1(this));
        quickNoteActivity.updateSaveEnabled();
        // Voice controls are wired only when a recognition service exists; otherwise the voice
        // button is GONE (8).
        if (SpeechRecognizer.isRecognitionAvailable(quickNoteActivity)) {
            MaterialButton done = quickNoteActivity.voiceDone;
            if (done == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voiceDone");
            done.setOnClickListener(new QuickNoteClickListener(2, this));
            MaterialButton button2 = quickNoteActivity.voiceButton;
            if (button2 == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voiceButton");
            button2.setOnClickListener(new QuickNoteClickListener(3, this));
        } else {
            View voiceButtonView = quickNoteActivity.voiceButton;
            if (voiceButtonView == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voiceButton");
            voiceButtonView.setVisibility(8);
        }
    }

    /**
     * Sets the window width to the screen width minus 32 dp, clamped to 1..440 dp, with
     * wrap-content height. A 360 dp screen gives 328 dp, or 984.0 at density 3 before MathKt.roundToInt, and
     * a 600 dp screen is capped at 440.
     */
    public final void onStart() {
        super.onStart();
        int widthDp = getResources().getConfiguration().screenWidthDp - 32;
        if (widthDp < 1) {
            widthDp = 1;
        }
        if (widthDp > 440) {
            widthDp = 440;
        }
        getWindow().setLayout(MathKt.roundToInt(widthDp * getResources().getDisplayMetrics().density), -2);
    }

    /**
     * The recognizer is destroyed and nulled, so a later startVoiceInput would create a fresh one.
     */
    public final void onDestroy() {
        SpeechRecognizer speechRecognizer = recognizer;
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
        recognizer = null;
        super.onDestroy();
    }

    /**
     * Leaving the screen during dictation runs the full stop path, which ends the meter feed and
     * cancels recognition.
     */
    public final void onPause() {
        super.onPause();
        View view = voicePanel;
        if (view == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voicePanel");
        if (view.getVisibility() == 0) {
            stopVoiceInput();
        }
    }

    /**
     * Opens a voice session. It creates the recognizer on first use and keeps it across sessions,
     * resets the session counters and the wave, tries to start the level meter, shows the panel
     * and begins the first round.
     */
    public final void startVoiceInput() {
        if (recognizer == null) {
            SpeechRecognizer createSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            createSpeechRecognizer.setRecognitionListener(recognitionListener);
            recognizer = createSpeechRecognizer;
        }
        listening = true;
        errorCount = 0;
        quickRetries = 0;
        restartPending = false;

        Window window = getWindow();
        EditText text = input;
        if (text == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("input");
        // The compat controller picks the insets controller for the API level and hides the
        // keyboard shown for the input field.
        new WindowInsetsControllerCompat(window, text).hide(WindowInsetsCompat.Type.ime());
        VoiceWaveView voiceWaveView = wave;
        if (voiceWaveView == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("wave");
        float[] levels = voiceWaveView.levels;
        // Clears old wave history so the session starts from a flat, non-live line.
        Arrays.fill(levels, 0, levels.length, 0f);
        voiceWaveView.live = false;
        voiceWaveView.baseline = 0.28f;
        voiceWaveView.amplitude = 0.28f;

        // Start the microphone level meter unless it was suspected faulty too often.
        boolean started = false;
        // At 2 or more stored suspect rounds the meter is skipped and the wave relies on
        // recognizer RMS alone; a meter still running from before is reused.
        if (getSharedPreferences("jalrano_quick_note", 0).getInt("meter_suspect_rounds", 0) < 2) {
            LevelMeter levelMeter = meter;
            if (levelMeter.running) {
                started = true;
            } else {
                // 16 kHz, CHANNEL_IN_MONO (16), ENCODING_PCM_16BIT (2); getMinBufferSize returns a
                // negative error code for an unsupported format, which skips the meter.
                int minBufferSize = AudioRecord.getMinBufferSize(16000, 16, 2);
                if (minBufferSize > 0) {
                    AudioRecord record;
                    try {
                        // Source 1 is the microphone. The buffer is at least 3200 bytes, which at
                        // 16 000 samples/s × 2 bytes is 100 ms of audio.
                        record = new AudioRecord(1, 16000, 16, 2, Math.max(minBufferSize, 3200));
                    } catch (Exception e) {
                        record = null;
                    }
                    if (record != null) {
                        // State 1 is STATE_INITIALIZED; a record that is not initialized, or fails
                        // to start, is released here so that the microphone is not held.
                        if (record.getState() == 1) {
                            boolean recording;
                            try {
                                record.startRecording();
                                recording = true;
                            } catch (Exception e) {
                                record.release();
                                recording = false;
                            }
                            if (recording) {
                                levelMeter.running = true;
                                levelMeter.confirmed = false;
                                levelMeter.level = 0;
                                // On success the record goes to the background task with the meter
                                // and is not released in this method; running, confirmed and level
                                // are reset before the thread starts.
                                Thread thread = new Thread(new DispatchTask(3, levelMeter, record));
                                thread.setName("acme-level-meter");
                                thread.start();
                                started = true;
                            }
                        } else {
                            record.release();
                        }
                    }
                }
            }
        }
        // Whether meter levels will reach the wave this session.
        meterActive = started;
        View view2 = voicePanel;
        if (view2 == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voicePanel");
        view2.setVisibility(0);
        MaterialButton materialButton = voiceDone;
        if (materialButton == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voiceDone");
        materialButton.setEnabled(true);
        MaterialButton materialButton2 = voiceButton;
        if (materialButton2 == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voiceButton");
        // INVISIBLE (4) rather than GONE keeps the button's space in the layout; updateSaveEnabled
        // then disables save because the panel is visible.
        materialButton2.setVisibility(4);
        updateSaveEnabled();
        startListening();
    }

    /**
     * Ends a voice session and can run again when already stopped. listening is cleared first, so
     * later retryListening calls stop instead of scheduling.
     */
    public final void stopVoiceInput() {
        listening = false;
        View view = voicePanel;
        if (view == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voicePanel");
        view.removeCallbacks(hideRunnable);

        stopMeter();
        View view2 = voicePanel;
        if (view2 == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voicePanel");
        // Once hidden, the panel makes every recognitionListener callback return early.
        view2.setVisibility(8);

        SpeechRecognizer speechRecognizer = recognizer;
        if (speechRecognizer != null) {
            // cancel, not destroy, keeps the recognizer for the next session.
            speechRecognizer.cancel();
        }

        MaterialButton materialButton = voiceButton;
        if (materialButton == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voiceButton");
        materialButton.setVisibility(0);
        updateSaveEnabled();
    }

    /**
     * Acts once per session behind meterActive and clears meter.running, so the meter side can see
     * the stop.
     */
    public final void stopMeter() {
        if (!meterActive) return;
        meterActive = false;
        meter.running = false;
    }

    public final void showToast(String message) {
        // Duration 1 is Toast.LENGTH_LONG, shown with the application context rather than the
        // activity.
        Toast.makeText(getApplicationContext(), message, 1).show();
    }

    /**
     * Starts one recognition round, first from startVoiceInput and then through retries. The
     * timestamp, session number, gotResult and meter level are reset first, so onError's
     * quick-failure test and meter recheck refer to this round.
     */
    public final void startListening() {
        TextView textView = voiceStatus;
        if (textView == null) KotlinIntrinsics.throwUninitializedPropertyAccessException("voiceStatus");
        textView.setText(R.string.listening);
        listenStart = SystemClock.elapsedRealtime();
        sessionCount++;
        gotResult = false;
        meter.level = 0;

        SpeechRecognizer speechRecognizer = recognizer;
        if (speechRecognizer != null) {
            // Free-form model with partial results on, so onPartialResults can show text before
            // the final result arrives.
            Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
            intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
            intent.putExtra("android.speech.extra.PARTIAL_RESULTS", true);
            intent.putExtra("calling_package", getPackageName());
            speechRecognizer.startListening(intent);
        }
    }

    public static final class Companion {}
}
