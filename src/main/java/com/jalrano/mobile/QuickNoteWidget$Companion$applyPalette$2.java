/*
 * Stateless picker handed to applyPalette for the second color-filter view; it returns the
 * palette's field color as a boxed Integer, once for each palette being painted.
 */
package com.jalrano.mobile;

import com.jalrano.mobile.QuickNoteAppearance.Palette;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import runtime.KotlinIntrinsics;

final class QuickNoteWidget$Companion$applyPalette$2 extends Lambda implements Function1 {
    public static final QuickNoteWidget$Companion$applyPalette$2 INSTANCE = new QuickNoteWidget$Companion$applyPalette$2(1);

    public QuickNoteWidget$Companion$applyPalette$2(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj) {
        Palette palette = (Palette) obj;
        KotlinIntrinsics.checkNotNullParameter("it", palette);
        return Integer.valueOf(palette.field);
    }
}
