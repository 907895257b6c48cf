/*
 * Forwards Android resume, pause and stop events to every PluginHandle in the values of
 * PluginManager.c, calling the matching method on each handle's a field. Each callback walks the
 * whole collection in its iteration order. Create, start and destroy keep the
 * DefaultLifecycleObserver no-op defaults.
 */
package com.jalrano.mobile;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Collection;
import java.util.Iterator;

public final class TauriLifecycleObserver implements DefaultLifecycleObserver {
    @Override
    public final void onResume(LifecycleOwner owner) {
        // The values are read again on every event, so handles added after registration are still
        // reached.
        Iterator<PluginHandle> it = ((Collection<PluginHandle>) PluginManager.c.values()).iterator();
        while (it.hasNext()) {
            ((PluginHandle) it.next()).a.onResume();
        }
    }

    @Override
    public final void onPause(LifecycleOwner owner) {
        Iterator<PluginHandle> it = ((Collection<PluginHandle>) PluginManager.c.values()).iterator();
        while (it.hasNext()) {
            ((PluginHandle) it.next()).a.onPause();
        }
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
        Iterator<PluginHandle> it = ((Collection<PluginHandle>) PluginManager.c.values()).iterator();
        while (it.hasNext()) {
            ((PluginHandle) it.next()).a.onStop();
        }
    }
}
