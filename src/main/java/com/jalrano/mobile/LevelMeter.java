/*
 * Holds a result callback, a Handler on the main thread, and a volatile level plus paused and
 * running flags, so they can be read and written across threads.
 */
package com.jalrano.mobile;

import android.os.Handler;
import android.os.Looper;

public final class LevelMeter {
    public final D1.l_2 callback;
    public final Handler handler;
    public volatile int level;
    public volatile boolean paused;
    public volatile boolean running;

    public LevelMeter(D1.l_2 sink) {
        this.callback = sink;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public static final class Companion {}
}
