/*
 * Stand-in for androidx.activity's edge-to-edge step on API 29+: the system adds no contrast scrim
 * of its own, except behind a navigation bar that was given none.
 */
package activitycompat;

import android.view.View;
import android.view.Window;

public class SystemBarsStrategyApi29 extends SystemBarsStrategyApi28 {
  @Override
  public void setUp(AppearanceConfig statusBar, AppearanceConfig navigationBar, Window window, View view,
      boolean statusBarDark, boolean navigationBarDark) {
    super.setUp(statusBar, navigationBar, window, view, statusBarDark, navigationBarDark);
    window.setStatusBarContrastEnforced(false);
    window.setNavigationBarContrastEnforced(navigationBar.scrim(navigationBarDark) == 0);
  }
}
