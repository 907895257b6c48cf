/*
 * Picker for the text color of view 2131296728, the view whose tap opens QuickNoteActivity; it
 * returns the given palette's onAction color as a boxed Integer for applyPalette.
 */
package com.jalrano.mobile;

import com.jalrano.mobile.QuickNoteAppearance.Palette;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import runtime.KotlinIntrinsics;

final class QuickNoteWidget$Companion$applyPalette$9 extends Lambda implements Function1 {
    public static final QuickNoteWidget$Companion$applyPalette$9 INSTANCE = new QuickNoteWidget$Companion$applyPalette$9(1);

    public QuickNoteWidget$Companion$applyPalette$9(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj) {
        Palette palette = (Palette) obj;
        KotlinIntrinsics.checkNotNullParameter("it", palette);
        return Integer.valueOf(palette.onAction);
    }
}
