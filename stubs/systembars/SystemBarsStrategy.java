/*
 * Stand-in for androidx.activity's edge-to-edge step (EdgeToEdge is newer than the pinned
 * androidx.activity 1.2.4): one way per API level of laying the window out behind the system bars.
 */
package systembars;

import android.view.View;
import android.view.Window;

import activitycompat.AppearanceConfig;

public interface SystemBarsStrategy {
  void setUp(AppearanceConfig statusBar, AppearanceConfig navigationBar, Window window, View view,
      boolean statusBarDark, boolean navigationBarDark);

  void adjustCutoutMode(Window window);
}
