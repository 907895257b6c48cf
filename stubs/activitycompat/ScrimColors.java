/* Stand-in for androidx.activity's default edge-to-edge scrims (newer than the pinned 1.2.4). */
package activitycompat;

import android.graphics.Color;

public final class ScrimColors {
  public static final int LIGHT = Color.argb(0xe6, 0xff, 0xff, 0xff);
  public static final int DARK = Color.argb(0x80, 0x1b, 0x1b, 0x1b);

  private ScrimColors() {
  }
}
