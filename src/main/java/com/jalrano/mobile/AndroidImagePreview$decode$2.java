/*
 * Bitmap decoder bound to one file path. preview calls it once for bounds and once for pixels, so
 * the file is read twice.
 */
package com.jalrano.mobile;

import android.graphics.BitmapFactory;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import runtime.KotlinIntrinsics;

final class AndroidImagePreview$decode$2 extends Lambda implements Function1 {
    public final String $path;

    public AndroidImagePreview$decode$2(String path) {
        super(1);
        this.$path = path;
    }

    @Override
    public final Object invoke(Object o) {
        BitmapFactory.Options options = (BitmapFactory.Options) o;
        KotlinIntrinsics.checkNotNullParameter("options", options);
        return BitmapFactory.decodeFile(this.$path, options);
    }
}
