/*
 * Stand-in for Tauri's Android runtime: the base class of a plugin. The lifecycle hooks that the
 * activity and its lifecycle observer forward are no-ops unless a plugin overrides them.
 */
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

public abstract class Plugin {
  public Plugin(Activity activity) {
  }

  public void onNewIntent(Intent intent) {
  }

  public void onConfigurationChanged(Configuration configuration) {
  }

  public void triggerOnRestart$tauri_android_release(Activity activity) {
  }

  public void triggerOnDestroy$tauri_android_release(Activity activity) {
  }

  public void onResume() {
  }

  public void onPause() {
  }

  public void onStop() {
  }
}
