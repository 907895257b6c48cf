/*
 * Stand-in for androidx.activity's edge-to-edge step below API 26 (newer than the pinned 1.2.4):
 * the content goes behind transparent bars, each bar gets its scrim, and the status bar icons turn
 * dark on a light status bar.
 */
package activitycompat;

import android.view.View;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import systembars.SystemBarsStrategy;

public class SystemBarsStrategyBase implements SystemBarsStrategy {
  @Override
  public void setUp(AppearanceConfig statusBar, AppearanceConfig navigationBar, Window window, View view,
      boolean statusBarDark, boolean navigationBarDark) {
    WindowCompat.setDecorFitsSystemWindows(window, false);
    window.setStatusBarColor(statusBar.scrim(statusBarDark));
    window.setNavigationBarColor(navigationBar.scrim(navigationBarDark));
    new WindowInsetsControllerCompat(window, view).setAppearanceLightStatusBars(!statusBarDark);
  }

  @Override
  public void adjustCutoutMode(Window window) {
  }
}
