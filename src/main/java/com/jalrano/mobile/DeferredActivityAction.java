/*
 * Runs a small deferred activity action chosen by mode. Mode 0 reapplies MainActivity's bands for
 * flag with no colors, mode 1 turns the secure window flag on or off, and any other mode reports
 * the share outcome and closes a ShareReceiverActivity. The activity is cast per mode, so the mode
 * must match the activity's type. The two-argument constructor fixes mode 1 for a MainActivity.
 */
package com.jalrano.mobile;

import android.app.Activity;
import android.widget.Toast;

public final class DeferredActivityAction implements Runnable {
  public final int mode;
  public final Activity activity;
  public final boolean flag;

  public DeferredActivityAction(final Activity activity, final boolean flag, final int mode) {
    super();
    this.mode = mode;
    this.activity = activity;
    this.flag = flag;
  }

  public DeferredActivityAction(final boolean flag, final MainActivity activity) {
    super();
    this.mode = 1;
    this.flag = flag;
    this.activity = activity;
  }

  @Override
  public final void run() {
    final int mode = this.mode;
    final boolean flag = this.flag;
    final Activity activity = this.activity;
    switch (mode) {
      case 0: {
        final MainActivity mainActivity = (MainActivity) activity;
        MainActivity.applySystemBars(mainActivity, flag, null, null);
        return;
      }
      case 1: {
        // 8192 is FLAG_SECURE.
        if (flag) {
          ((MainActivity) activity).getWindow().addFlags(8192);
        }
        else {
          ((MainActivity) activity).getWindow().clearFlags(8192);
        }
        return;
      }
      default: {
        final ShareReceiverActivity shareReceiverActivity = (ShareReceiverActivity) activity;
        // The application context keeps the toast apart from the activity that is finished just
        // after; 0 is Toast.LENGTH_SHORT.
        Toast.makeText(shareReceiverActivity.getApplicationContext(), flag ? "已收进织记，打开应用后自动整理" : "没有可以收集的内容", 0).show();
        shareReceiverActivity.finish();
        return;
      }
    }
  }
}
