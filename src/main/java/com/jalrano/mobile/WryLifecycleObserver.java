/*
 * Relays Android lifecycle events to native calls on Rust through one shared INSTANCE. On create
 * it calls Rust.create and then Rust.wryCreate, in that order. Start, resume, pause and stop each
 * map to a single call, and destroy keeps the default no-op.
 */
package com.jalrano.mobile;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class WryLifecycleObserver implements DefaultLifecycleObserver {
    public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

    @Override
    public final void onResume(LifecycleOwner owner) {
        Rust.resume();
    }

    @Override
    public final void onCreate(LifecycleOwner owner) {
        Rust.create();
        Rust.wryCreate();
    }

    @Override
    public final void onPause(LifecycleOwner owner) {
        Rust.pause();
    }

    @Override
    public final void onStart(LifecycleOwner owner) {
        Rust.start();
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
        Rust.stop();
    }
}
