/*
 * Bitmap decoder bound to one byte array, which it decodes in full with the options preview
 * supplies; the same array serves both the bounds pass and the pixel pass.
 */
package com.jalrano.mobile;

import android.graphics.BitmapFactory;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import runtime.KotlinIntrinsics;

final class AndroidImagePreview$decodeBytes$1 extends Lambda implements Function1 {
    public final byte[] $bytes;

    public AndroidImagePreview$decodeBytes$1(byte[] bytes) {
        super(1);
        this.$bytes = bytes;
    }

    @Override
    public final Object invoke(Object o) {
        BitmapFactory.Options options = (BitmapFactory.Options) o;
        KotlinIntrinsics.checkNotNullParameter("options", options);
        byte[] bytes = this.$bytes;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
}
