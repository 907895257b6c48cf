/*
 * Picker for the text color of view 2131296726, the shared-entries row that buildRemoteViews may
 * hide; it returns the given palette's muted color as a boxed Integer.
 */
package com.jalrano.mobile;

import com.jalrano.mobile.QuickNoteAppearance.Palette;

import D1.l_2;
import E1.e_2;
import E1.f_2;

final class QuickNoteWidget$Companion$applyPalette$8 extends f_2 implements l_2 {
    public static final QuickNoteWidget$Companion$applyPalette$8 INSTANCE = new QuickNoteWidget$Companion$applyPalette$8(1);

    public QuickNoteWidget$Companion$applyPalette$8(int arity) {
        super(arity);
    }

    @Override
    public final Object d(Object obj) {
        Palette palette = (Palette) obj;
        e_2.e("it", palette);
        return Integer.valueOf(palette.muted);
    }
}
