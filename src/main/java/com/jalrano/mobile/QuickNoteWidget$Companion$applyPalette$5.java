/*
 * Picker for the first text-color view in buildRemoteViews; given a Palette it returns the
 * palette's text color as a boxed Integer, which applyPalette then reads as a Number.
 */
package com.jalrano.mobile;

import com.jalrano.mobile.QuickNoteAppearance.Palette;

import D1.l_2;
import E1.e_2;
import E1.f_2;

final class QuickNoteWidget$Companion$applyPalette$5 extends f_2 implements l_2 {
    public static final QuickNoteWidget$Companion$applyPalette$5 INSTANCE = new QuickNoteWidget$Companion$applyPalette$5(1);

    public QuickNoteWidget$Companion$applyPalette$5(int arity) {
        super(arity);
    }

    @Override
    public final Object d(Object obj) {
        Palette palette = (Palette) obj;
        e_2.e("it", palette);
        return Integer.valueOf(palette.text);
    }
}
