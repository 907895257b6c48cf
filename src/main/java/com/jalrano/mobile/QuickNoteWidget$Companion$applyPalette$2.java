/*
 * Stateless picker handed to applyPalette for the second color-filter view; it returns the
 * palette's field color as a boxed Integer, once for each palette being painted.
 */
package com.jalrano.mobile;

import com.jalrano.mobile.QuickNoteAppearance.Palette;

import D1.l_2;
import E1.e_2;
import E1.f_2;

final class QuickNoteWidget$Companion$applyPalette$2 extends f_2 implements l_2 {
    public static final QuickNoteWidget$Companion$applyPalette$2 INSTANCE = new QuickNoteWidget$Companion$applyPalette$2(1);

    public QuickNoteWidget$Companion$applyPalette$2(int arity) {
        super(arity);
    }

    @Override
    public final Object d(Object obj) {
        Palette palette = (Palette) obj;
        e_2.e("it", palette);
        return Integer.valueOf(palette.field);
    }
}
