/*
 * One object serves two callbacks. onResult handles the microphone permission reply for a
 * QuickNoteActivity, and onApplyWindowInsets pads the MainActivity content view and sizes its top
 * band. Each method casts activity to its own type, so an instance must be built with the activity
 * that matches the callback it is registered for.
 */
package com.jalrano.mobile;

import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class ActivityCallbacks implements OnApplyWindowInsetsListener, ActivityResultCallback {
  public final AppCompatActivity activity;

  public ActivityCallbacks(final AppCompatActivity activity) {
    super();
    this.activity = activity;
  }

  @Override
  public void onActivityResult(final Object out) {
    final QuickNoteActivity quickNoteActivity = (QuickNoteActivity) this.activity;
    // out is the Boolean grant result: true starts voice input, while false only explains the
    // refusal with a toast.
    if (((Boolean) out).booleanValue()) {
      quickNoteActivity.startVoiceInput();
      return;
    }
    quickNoteActivity.showToast("没有麦克风权限，无法语音输入");
  }

  @Override
  public WindowInsetsCompat onApplyWindowInsets(final View view, final WindowInsetsCompat insets) {
    final MainActivity mainActivity = (MainActivity) this.activity;
    final Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
    final Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
    final int top = bars.top;
    // The bottom padding takes whichever of the two insets is larger.
    view.setPadding(bars.left, top, bars.right, Math.max(bars.bottom, keyboard.bottom));
    final MainActivity.BandBackground bandBackground = mainActivity.bandBackground;
    // The band background takes the top inset as its height and must be invalidated to redraw at
    // the new size.
    bandBackground.bandHeight = top;
    bandBackground.invalidateSelf();
    // CONSUMED keeps these insets from reaching child views, so they are not applied a second
    // time.
    return WindowInsetsCompat.CONSUMED;
  }
}
