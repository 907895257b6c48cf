/*
 * Picker for the second text-color view; it returns the given palette's accent color as a boxed
 * Integer, so that label shares the accent used by the fourth color-filter view.
 */
package com.jalrano.mobile;

import com.jalrano.mobile.QuickNoteAppearance.Palette;

import D1.l_2;
import E1.e_2;
import E1.f_2;

final class QuickNoteWidget$Companion$applyPalette$6 extends f_2 implements l_2 {
    public static final QuickNoteWidget$Companion$applyPalette$6 INSTANCE = new QuickNoteWidget$Companion$applyPalette$6(1);

    public QuickNoteWidget$Companion$applyPalette$6(int arity) {
        super(arity);
    }

    @Override
    public final Object d(Object obj) {
        Palette palette = (Palette) obj;
        e_2.e("it", palette);
        return Integer.valueOf(palette.accent);
    }
}
