/*
 * Bitmap decoder bound to one byte array, which it decodes in full with the options preview
 * supplies; the same array serves both the bounds pass and the pixel pass.
 */
package com.jalrano.mobile;

import android.graphics.BitmapFactory;

final class AndroidImagePreview$decodeBytes$1 extends E1.f_2 implements D1.l_2 {
    public final byte[] $bytes;

    public AndroidImagePreview$decodeBytes$1(byte[] bytes) {
        super(1);
        this.$bytes = bytes;
    }

    @Override
    public final Object d(Object o) {
        BitmapFactory.Options options = (BitmapFactory.Options) o;
        E1.e_2.e("options", options);
        byte[] bytes = this.$bytes;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
}
