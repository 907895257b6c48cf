/*
 * Stateless picker used by applyPalette for the fourth color-filter view; it returns the given
 * palette's accent color boxed as an Integer, applied once per palette in use.
 */
package com.jalrano.mobile;

import com.jalrano.mobile.QuickNoteAppearance.Palette;

import D1.l_2;
import E1.e_2;
import E1.f_2;

final class QuickNoteWidget$Companion$applyPalette$4 extends f_2 implements l_2 {
    public static final QuickNoteWidget$Companion$applyPalette$4 INSTANCE = new QuickNoteWidget$Companion$applyPalette$4(1);

    public QuickNoteWidget$Companion$applyPalette$4(int arity) {
        super(arity);
    }

    @Override
    public final Object d(Object obj) {
        Palette palette = (Palette) obj;
        e_2.e("it", palette);
        return Integer.valueOf(palette.accent);
    }
}
