/*
 * Runs a delayed action chosen by kind, acting on a target object with a single int value. Kind 1
 * is a timeout check for a voice session: if the session it was scheduled for is still running
 * with no result, it records a suspect round, stops the meter and resets the wave view.
 */
package app.runnables;

import android.content.SharedPreferences;

import com.jalrano.mobile.QuickNoteActivity;
import com.jalrano.mobile.VoiceWaveView;

public final class DelayedAction implements Runnable {

    public final int kind;
    public final int value;
    public final Object target;

    /**
     * Always builds kind 1; here the int is the session id captured when the check was scheduled.
     */
    public DelayedAction(int sessionId, QuickNoteActivity activity) {
        this.kind = 1;
        this.value = sessionId;
        this.target = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                QuickNoteActivity activity = (QuickNoteActivity) this.target;
                int startId = this.value;

                // A reset happens only if no newer session has started, no result has arrived and
                // the meter is still running, so a stale timer from an earlier session does
                // nothing.
                boolean shouldReset = startId == activity.sessionCount
                        && !activity.gotResult
                        && activity.meterActive;

                if (shouldReset) {
                    SharedPreferences prefs = activity.getSharedPreferences("jalrano_quick_note", 0);
                    int existingRounds = prefs.getInt("meter_suspect_rounds", 0);
                    int newRounds = existingRounds + 1;

                    SharedPreferences.Editor editor = activity.getSharedPreferences("jalrano_quick_note", 0).edit();
                    // Keeps a running count of these timeouts across launches; apply() writes it
                    // asynchronously.
                    editor.putInt("meter_suspect_rounds", newRounds).apply();

                    activity.stopMeter();

                    VoiceWaveView wave = activity.wave;

                    // Takes the wave view out of live mode and sets both baseline and amplitude to
                    // the same 0.28 resting value.
                    wave.live = false;
                    float defaultEnergy = 0.28f;
                    wave.baseline = defaultEnergy;
                    wave.amplitude = defaultEnergy;

                    // The toast asks the user to repeat, and is shown only while the activity is
                    // still listening.
                    if (activity.listening) {
                        activity.showToast("没听清，请再说一遍");
                    }
                }
                return;
        }
    }

    /**
     * The parameters come in the order target, value, kind, unlike the field order.
     */
    public DelayedAction(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }
}
