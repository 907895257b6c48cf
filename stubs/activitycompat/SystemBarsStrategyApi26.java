/* Stand-in for androidx.activity's edge-to-edge step on API 26+: navigation bar icons follow too. */
package activitycompat;

import android.view.View;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

public class SystemBarsStrategyApi26 extends SystemBarsStrategyBase {
  @Override
  public void setUp(AppearanceConfig statusBar, AppearanceConfig navigationBar, Window window, View view,
      boolean statusBarDark, boolean navigationBarDark) {
    super.setUp(statusBar, navigationBar, window, view, statusBarDark, navigationBarDark);
    new WindowInsetsControllerCompat(window, view).setAppearanceLightNavigationBars(!navigationBarDark);
  }
}
