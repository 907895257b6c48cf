/*
 * Picker for the text color of view 2131296728, the view whose tap opens QuickNoteActivity; it
 * returns the given palette's onAction color as a boxed Integer for applyPalette.
 */
package com.jalrano.mobile;

import com.jalrano.mobile.QuickNoteAppearance.Palette;

import D1.l_2;
import E1.e_2;
import E1.f_2;

final class QuickNoteWidget$Companion$applyPalette$9 extends f_2 implements l_2 {
    public static final QuickNoteWidget$Companion$applyPalette$9 INSTANCE = new QuickNoteWidget$Companion$applyPalette$9(1);

    public QuickNoteWidget$Companion$applyPalette$9(int arity) {
        super(arity);
    }

    @Override
    public final Object d(Object obj) {
        Palette palette = (Palette) obj;
        e_2.e("it", palette);
        return Integer.valueOf(palette.onAction);
    }
}
