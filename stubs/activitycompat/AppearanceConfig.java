/*
 * Stand-in for androidx.activity's SystemBarStyle (newer than the pinned 1.2.4): the scrim of one
 * system bar in light and in dark mode, and how dark mode is told.
 */
package activitycompat;

import android.content.res.Resources;

import kotlin.jvm.functions.Function1;

public final class AppearanceConfig {
  public final int lightScrim;
  public final int darkScrim;
  public final Function1<Resources, Boolean> detectDarkMode;

  public AppearanceConfig(int lightScrim, int darkScrim, Function1<Resources, Boolean> detectDarkMode) {
    this.lightScrim = lightScrim;
    this.darkScrim = darkScrim;
    this.detectDarkMode = detectDarkMode;
  }

  public int scrim(boolean dark) {
    return dark ? darkScrim : lightScrim;
  }
}
