/*
 * Holds a result callback, a Handler on the main thread, and a volatile level plus confirmed and
 * running flags, so they can be read and written across threads.
 */
package com.jalrano.mobile;

import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function1;

public final class LevelMeter {
    public final Function1 callback;
    public final Handler handler;
    public volatile int level;
    public volatile boolean confirmed;
    public volatile boolean running;

    public LevelMeter(Function1 sink) {
        this.callback = sink;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public static final class Companion {}
}
