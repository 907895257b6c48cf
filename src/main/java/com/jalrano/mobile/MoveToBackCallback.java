/*
 * Receives a JavaScript result and, unless it is exactly the string "true" (a null result
 * included), moves the whole task to the background instead of finishing the activity.
 */
package com.jalrano.mobile;

import android.app.Activity;
import android.webkit.ValueCallback;

public final class MoveToBackCallback implements ValueCallback {
  public final MainActivity activity;

  public MoveToBackCallback(MainActivity mainActivity) {
    this.activity = mainActivity;
  }

  @Override
  public final void onReceiveValue(Object handled) {
    Activity activity = this.activity;
    if (!("true".equals((String) handled))) {
      activity.moveTaskToBack(true);
    }
  }
}
