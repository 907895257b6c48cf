/*
 * One object serves two callbacks. onResult handles the microphone permission reply for a
 * QuickNoteActivity, and onApplyWindowInsets pads the MainActivity content view and sizes its top
 * band. Each method casts activity to its own type, so an instance must be built with the activity
 * that matches the callback it is registered for.
 */
package com.jalrano.mobile;

import android.view.View;

import base.BaseActivity;
import graphics.EdgeInsets;
import insets.CompatInsetsImpl;
import insets.CompatInsetsListener;
import insets.CompatWindowInsets;
import result.ResultCallback;

public final class ActivityCallbacks implements CompatInsetsListener, ResultCallback {
  public final BaseActivity activity;

  public ActivityCallbacks(final BaseActivity activity) {
    super();
    this.activity = activity;
  }

  public void onResult(final Object out) {
    final QuickNoteActivity quickNoteActivity = (QuickNoteActivity) this.activity;
    // out is the Boolean grant result: true starts voice input, while false only explains the
    // refusal with a toast.
    if (((Boolean) out).booleanValue()) {
      quickNoteActivity.beginVoiceInput();
      return;
    }
    quickNoteActivity.showToast("没有麦克风权限，无法语音输入");
  }

  @Override
  public CompatWindowInsets onApplyWindowInsets(final View view, final CompatWindowInsets insets) {
    final MainActivity mainActivity = (MainActivity) this.activity;
    final CompatInsetsImpl impl = insets.impl;
    final EdgeInsets bars = impl.getInsets(135);
    final EdgeInsets keyboard = impl.getInsets(8);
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
    return CompatWindowInsets.CONSUMED;
  }
}
