/* Stand-in for androidx.activity's edge-to-edge step on API 30+: content may reach into every cutout. */
package activitycompat;

import android.view.Window;
import android.view.WindowManager;

public class SystemBarsStrategyApi30 extends SystemBarsStrategyApi29 {
  @Override
  public void adjustCutoutMode(Window window) {
    window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
  }
}
