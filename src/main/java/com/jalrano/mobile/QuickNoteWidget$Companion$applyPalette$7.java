/*
 * Picker for the text color of view 2131296724, which shows the seed and related summary or the
 * fallback string; it returns the given palette's text color as a boxed Integer.
 */
package com.jalrano.mobile;

import com.jalrano.mobile.QuickNoteAppearance.Palette;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import runtime.KotlinIntrinsics;

final class QuickNoteWidget$Companion$applyPalette$7 extends Lambda implements Function1 {
    public static final QuickNoteWidget$Companion$applyPalette$7 INSTANCE = new QuickNoteWidget$Companion$applyPalette$7(1);

    public QuickNoteWidget$Companion$applyPalette$7(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj) {
        Palette palette = (Palette) obj;
        KotlinIntrinsics.checkNotNullParameter("it", palette);
        return Integer.valueOf(palette.text);
    }
}
