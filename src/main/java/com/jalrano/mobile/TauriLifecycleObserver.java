/*
 * Forwards Android resume, pause and stop events to every PluginHandle in the values of
 * PluginManager.plugins, calling the matching method on each handle's instance; each walks the
 * whole collection in its iteration order. Create, start and destroy keep the
 * DefaultLifecycleObserver no-op defaults.
 */
package com.jalrano.mobile;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Iterator;

public final class TauriLifecycleObserver implements DefaultLifecycleObserver {
    @Override
    public final void onResume(LifecycleOwner owner) {
        // The values are read again on every event, so handles added after registration are still
        // reached.
        Iterator<PluginHandle> it = PluginManager.plugins.values().iterator();
        while (it.hasNext()) {
            it.next().instance.onResume();
        }
    }

    @Override
    public final void onPause(LifecycleOwner owner) {
        Iterator<PluginHandle> it = PluginManager.plugins.values().iterator();
        while (it.hasNext()) {
            it.next().instance.onPause();
        }
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
        Iterator<PluginHandle> it = PluginManager.plugins.values().iterator();
        while (it.hasNext()) {
            it.next().instance.onStop();
        }
    }
}
