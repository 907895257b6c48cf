/*
 * Draws a 36-bar voice waveform as rounded bars centred vertically in the view. While idle, it
 * animates a synthetic wave from a per-frame loop that starts on attach and stops on detach. The
 * first pushLevel call switches the view to live mode for good, and it then shows the recorded
 * levels with the newest on the right. The frame loop keeps reposting itself in live mode but
 * changes no state there.
 */
package com.jalrano.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public final class VoiceWaveView extends View {
    private static final int barCount = 36;
    /**
     * Level history in 0..1, with the oldest at index 0 and the newest at index 35.
     */
    public final float[] levels = new float[barCount];
    public boolean live;
    public float amplitude = 0.28f;
    public float baseline = 0.28f;
    public float phase;
    public final Paint paint;
    public final Runnable frameUpdater;

    public static final class Companion {
    }

    public VoiceWaveView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Paint paint = new Paint(1);
        paint.setColor(ContextCompat.getColor(context, R.color.color_primary_500));
        this.paint = paint;
        this.frameUpdater = new Runnable() {

            @Override
            public final void run() {
                VoiceWaveView this_ = VoiceWaveView.this;
                if (!this_.live) {
                    float f = this_.amplitude;
                    float f2 = this_.baseline;
                    // Amplitude moves 25% of the way to baseline each frame, and baseline moves 6%
                    // toward 0.28, so both settle at 0.28; amplitude 0.5 with baseline 0.28
                    // becomes 0.445 on the next frame.
                    this_.amplitude = f + 0.25f * (f2 - f);
                    this_.baseline = f2 + 0.06f * (0.28f - f2);
                    // Phase advances faster when amplitude is larger; at 0.28 it grows by about
                    // 0.199 per frame.
                    this_.phase = (this_.amplitude * 0.14f) + 0.16f + this_.phase;
                    this_.invalidate();
                }
                this_.postOnAnimation(this);
            }
        };
    }

    // Shifts the bars left and appends the clamped level; drops are eased toward the previous last bar.
    public final void pushLevel(float level) {
        live = true;
        float last = levels[barCount - 1];
        float target = level < 0.0f ? 0.0f : level > 1.0f ? 1.0f : level;
        // A rise is stored at once, but a drop moves only 60% of the way; with last 0.8 and level
        // 0.2, the stored value is 0.44.
        if (!(target >= last)) {
            target = ((0.6f * (target - last)) + last);
        }
        float[] bars = levels;
        System.arraycopy(bars, 1, bars, 0, barCount - 1);
        bars[barCount - 1] = target;
        invalidate();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        postOnAnimation(frameUpdater);
    }

    @Override
    public final void onDetachedFromWindow() {
        removeCallbacks(frameUpdater);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float slot = getWidth() / (float) barCount;
        float barWidth = slot * 0.46f;
        float centerY = getHeight() / 2.0f;

        for (int i = 0; i < barCount; i++) {
            float level;
            if (live) {
                paint.setAlpha(255);
                level = levels[i];
            } else {
                // The envelope peaks at the middle bars: about 0.04 at the ends and near 1 in the
                // centre, which gives alpha from about 78 up to about 255.
                float base = (float) Math.sin(((i + 0.5) * 3.141592653589793) / barCount);
                paint.setAlpha((int) (70 + 185 * base));
                level = base * amplitude
                        * (0.25f + 0.75f * Math.abs((float) Math.sin(i * 0.5f + phase)));
            }

            // Every bar is at least barWidth tall, so level 0 draws a round dot and level 1 fills
            // the full view height.
            float bar = barWidth + level * (getHeight() - barWidth);
            // Each bar is 46% of its slot wide and is centred in that slot.
            float left = i * slot + (slot - barWidth) / 2.0f;
            float top = centerY - bar / 2.0f;
            float right = left + barWidth;
            float bottom = centerY + bar / 2.0f;
            float radius = barWidth / 2.0f;
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
        }
    }

    public final void setWaveColor(int i) {
        paint.setColor(i);
        invalidate();
    }
}
