/*
 * When run, passes one captured level to the callback of a LevelMeter.
 */
package com.jalrano.mobile;

public final class LevelUpdater implements Runnable {
    public final LevelMeter meter;
    public final float level;

    public LevelUpdater(LevelMeter meter, float level) {
        this.meter = meter;
        this.level = level;
    }

    @Override
    public final void run() {
        LevelMeter meter2 = this.meter;
        float level2 = this.level;
        // A level that arrives after the meter has stopped running is dropped and never reaches
        // the callback.
        if (meter2.running) {
            meter2.callback.invoke(Float.valueOf(level2));
        }
    }
}
