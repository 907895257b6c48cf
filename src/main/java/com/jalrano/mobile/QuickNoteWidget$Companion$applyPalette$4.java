/*
 * Stateless picker used by applyPalette for the fourth color-filter view; it returns the given
 * palette's accent color boxed as an Integer, applied once per palette in use.
 */
package com.jalrano.mobile;

import com.jalrano.mobile.QuickNoteAppearance.Palette;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import runtime.KotlinIntrinsics;

final class QuickNoteWidget$Companion$applyPalette$4 extends Lambda implements Function1 {
    public static final QuickNoteWidget$Companion$applyPalette$4 INSTANCE = new QuickNoteWidget$Companion$applyPalette$4(1);

    public QuickNoteWidget$Companion$applyPalette$4(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj) {
        Palette palette = (Palette) obj;
        KotlinIntrinsics.checkNotNullParameter("it", palette);
        return Integer.valueOf(palette.accent);
    }
}
