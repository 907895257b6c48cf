/*
 * Parses the ground and top color strings, saves them in the jalrano_appearance preferences, and
 * applies them with the dark flag to MainActivity's bands.
 */
package com.jalrano.mobile;

import android.graphics.Color;

public final class ApplyThemeColors implements Runnable {
  public final MainActivity activity;
  public final String ground;
  public final String top;
  public final boolean isDark;

  public ApplyThemeColors(final MainActivity activity, final String ground, final String top, final boolean isDark) {
    super();
    this.activity = activity;
    this.ground = ground;
    this.top = top;
    this.isDark = isDark;
  }

  @Override
  public final void run() {
    final boolean isDark = this.isDark;
    Integer value = null;
    Integer value2 = null;
    try {
      // Color.parseColor throws IllegalArgumentException on a string it cannot read, which leaves
      // that value null.
      value = Color.parseColor(this.ground);
    }
    catch (IllegalArgumentException ex) {
    }
    try {
      value2 = Color.parseColor(this.top);
    }
    catch (IllegalArgumentException ex2) {
    }
    // The top color falls back to the ground color.
    if (value2 == null) {
      value2 = value;
    }
    final MainActivity activity = this.activity;
    // Colors are saved only when the ground color parsed, while applySystemBars runs either way, with
    // nulls if needed. For example, ground "#FAFAFA" with top "bogus" saves and applies #FAFAFA
    // for both.
    if (value != null) {
      activity.getSharedPreferences("jalrano_appearance", 0).edit().putInt("ground", value.intValue()).putInt("top", (value2 == null) ? value.intValue() : value2.intValue()).apply();
    }
    MainActivity.applySystemBars(activity, isDark, value, value2);
  }
}
