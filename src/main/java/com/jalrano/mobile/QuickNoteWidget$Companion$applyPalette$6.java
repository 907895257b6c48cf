/*
 * Picker for the second text-color view; it returns the given palette's accent color as a boxed
 * Integer, so that label shares the accent used by the fourth color-filter view.
 */
package com.jalrano.mobile;

import com.jalrano.mobile.QuickNoteAppearance.Palette;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import runtime.KotlinIntrinsics;

final class QuickNoteWidget$Companion$applyPalette$6 extends Lambda implements Function1 {
    public static final QuickNoteWidget$Companion$applyPalette$6 INSTANCE = new QuickNoteWidget$Companion$applyPalette$6(1);

    public QuickNoteWidget$Companion$applyPalette$6(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj) {
        Palette palette = (Palette) obj;
        KotlinIntrinsics.checkNotNullParameter("it", palette);
        return Integer.valueOf(palette.accent);
    }
}
