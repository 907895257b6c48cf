/*
 * A base activity that, created while no live one is in PluginManager.activity, stores itself there
 * and sets PluginManager's three result launchers from registerForActivityResult calls. It forwards
 * new intents, configuration changes, restarts and destruction to the plugin instance of every
 * PluginHandle in PluginManager.plugins. getPluginManager returns PluginManager.INSTANCE.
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
    return PluginManager.INSTANCE;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only an activity that finds no live one stored performs the setup, so a recreated activity
    // takes the slot and the launchers over; another instance beside a live one returns early.
    if (PluginManager.activity != null && !PluginManager.activity.isDestroyed()) {
      return;
    }
    PluginManager.activity = this;
    PluginManager.startActivityForResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {});
    PluginManager.startIntentSenderForResultLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {});
    PluginManager.requestPermissionsLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {});
  }

  @Override
  public boolean handleBackNavigation() {
    return false;
  }

  @Override
  public void onNewIntent(Intent intent) {
    // super runs first, then every handle receives the same intent in the order of the plugins'
    // values.
    super.onNewIntent(intent);
    Collection values = PluginManager.plugins.values();
    Iterator it = values.iterator();
    while (it.hasNext()) {
      ((PluginHandle) it.next()).instance.onNewIntent(intent);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    // Configuration changes are forwarded to the handles only after super has handled them.
    super.onConfigurationChanged(configuration);
    Collection values = PluginManager.plugins.values();
    Iterator it = values.iterator();
    while (it.hasNext()) {
      ((PluginHandle) it.next()).instance.onConfigurationChanged(configuration);
    }
  }

  @Override
  public final void onRestart() {
    super.onRestart();
    Collection values = PluginManager.plugins.values();
    Iterator it = values.iterator();
    while (it.hasNext()) {
      ((PluginHandle) it.next()).instance.triggerOnRestart$tauri_android_release(this);
    }
  }

  @Override
  public void onDestroy() {
    // Handles are notified after super.onDestroy has run, with this activity passed to each of
    // them.
    super.onDestroy();
    Collection values = PluginManager.plugins.values();
    Iterator it = values.iterator();
    while (it.hasNext()) {
      ((PluginHandle) it.next()).instance.triggerOnDestroy$tauri_android_release(this);
    }
  }
}
