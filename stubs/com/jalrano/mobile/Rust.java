/*
 * Stand-in for the Rust core (libjalrano_lib), which is not in this repository. create() does what
 * the core does for the Android side on start: it loads the two plugins into Tauri's PluginManager
 * with the current activity, and where the device keystore is missing (as under Robolectric) it
 * installs the in-memory one. The other calls reach no core and do nothing.
 */
package com.jalrano.mobile;

import android.app.Activity;

import app.tauri.plugin.PluginManager;

import com.plugin.fs.FsPlugin;

import keystore.InMemoryKeyStoreProvider;

public final class Rust {
  private Rust() {
  }

  public static void create() {
    InMemoryKeyStoreProvider.installIfMissing();
    Activity activity = PluginManager.activity;
    if (activity != null) {
      PluginManager.INSTANCE.load("fs", new FsPlugin(activity));
      PluginManager.INSTANCE.load("app-lock-biometric", new AppLockBiometricPlugin(activity));
    }
  }

  public static void wryCreate() {
  }

  public static void start() {
  }

  public static void resume() {
  }

  public static void pause() {
  }

  public static void stop() {
  }

  public static void ipc(String viewId, String url, String message) {
  }

  public static void onEval(String viewId, int callbackId, String result) {
  }
}
