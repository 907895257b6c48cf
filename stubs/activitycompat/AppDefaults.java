/* Stand-in for androidx.activity's default dark-mode test of SystemBarStyle.auto (newer than 1.2.4). */
package activitycompat;

import android.content.res.Configuration;
import android.content.res.Resources;

import kotlin.jvm.functions.Function1;

public final class AppDefaults {
  public static final Function1<Resources, Boolean> darkPredicate = resources ->
      (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

  private AppDefaults() {
  }
}
