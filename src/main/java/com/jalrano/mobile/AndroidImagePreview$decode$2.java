/*
 * Bitmap decoder bound to one file path. preview calls it once for bounds and once for pixels, so
 * the file is read twice.
 */
package com.jalrano.mobile;

import android.graphics.BitmapFactory;

final class AndroidImagePreview$decode$2 extends E1.f_2 implements D1.l_2 {
    public final String $path;

    public AndroidImagePreview$decode$2(String path) {
        super(1);
        this.$path = path;
    }

    @Override
    public final Object d(Object o) {
        BitmapFactory.Options options = (BitmapFactory.Options) o;
        E1.e_2.e("options", options);
        return BitmapFactory.decodeFile(this.$path, options);
    }
}
