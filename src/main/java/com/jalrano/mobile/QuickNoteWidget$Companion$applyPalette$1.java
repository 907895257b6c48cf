/*
 * Picker for buildRemoteViews' first color-filter view: given a Palette, it returns a_2.b applied
 * to the palette's surface and accent with factor 0.12f, which applyPalette then casts to Number.
 */
package com.jalrano.mobile;

import com.jalrano.mobile.QuickNoteAppearance.Palette;

import C.a_2;
import D1.l_2;
import E1.e_2;
import E1.f_2;

final class QuickNoteWidget$Companion$applyPalette$1 extends f_2 implements l_2 {
    public static final QuickNoteWidget$Companion$applyPalette$1 INSTANCE = new QuickNoteWidget$Companion$applyPalette$1(1);

    public QuickNoteWidget$Companion$applyPalette$1(int arity) {
        super(arity);
    }

    @Override
    public final Object d(Object obj) {
        Palette palette = (Palette) obj;
        e_2.e("it", palette);
        return a_2.b(palette.surface, palette.accent, 0.12f);
    }
}
