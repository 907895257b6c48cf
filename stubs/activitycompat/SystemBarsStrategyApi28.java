/* Stand-in for androidx.activity's edge-to-edge step on API 28+: content may reach into short-edge cutouts. */
package activitycompat;

import android.view.Window;
import android.view.WindowManager;

public class SystemBarsStrategyApi28 extends SystemBarsStrategyApi26 {
  @Override
  public void adjustCutoutMode(Window window) {
    window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
  }
}
