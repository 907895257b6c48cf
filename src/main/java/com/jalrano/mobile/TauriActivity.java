/*
 * A base activity that, created while no live one is in PluginManager.b, stores itself there, sets
 * PluginManager.d, e and f from three registerForActivityResult calls. It forwards new intents,
 * configuration changes, restarts and destruction to field a of every PluginHandle among
 * PluginManager.c's values. getPluginManager returns PluginManager.a.
 */
package com.jalrano.mobile;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.Collection;
import java.util.Iterator;

public abstract class TauriActivity extends WryActivity {
  public final PluginManager getPluginManager() {
    return PluginManager.a;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only an activity that finds b null or destroyed performs the setup, so a recreated activity
    // takes b and the launchers over; another instance beside a live one returns early.
    if (PluginManager.b != null && !PluginManager.b.isDestroyed()) {
      return;
    }
    PluginManager.b = this;
    PluginManager.d = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {});
    PluginManager.e = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {});
    PluginManager.f = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {});
  }

  @Override
  public boolean handleBackNavigation() {
    return false;
  }

  @Override
  public void onNewIntent(Intent intent) {
    // super runs first, then every handle receives the same intent in the iteration order of c's
    // values.
    super.onNewIntent(intent);
    Collection values = PluginManager.c.values();
    Iterator it = values.iterator();
    while (it.hasNext()) {
      ((PluginHandle) it.next()).a.onNewIntent(intent);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    // Configuration changes are forwarded to the handles only after super has handled them.
    super.onConfigurationChanged(configuration);
    Collection values = PluginManager.c.values();
    Iterator it = values.iterator();
    while (it.hasNext()) {
      ((PluginHandle) it.next()).a.onConfigurationChanged(configuration);
    }
  }

  @Override
  public final void onRestart() {
    super.onRestart();
    Collection values = PluginManager.c.values();
    Iterator it = values.iterator();
    while (it.hasNext()) {
      ((PluginHandle) it.next()).a.triggerOnRestart$tauri_android_release(this);
    }
  }

  @Override
  public void onDestroy() {
    // Handles are notified after super.onDestroy has run, with this activity passed to each of
    // them.
    super.onDestroy();
    Collection values = PluginManager.c.values();
    Iterator it = values.iterator();
    while (it.hasNext()) {
      ((PluginHandle) it.next()).a.triggerOnDestroy$tauri_android_release(this);
    }
  }
}
