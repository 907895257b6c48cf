/*
 * Stateless picker handed to applyPalette for the third color-filter view; for whichever palette
 * it is given, it returns that palette's action color as a boxed Integer.
 */
package com.jalrano.mobile;

import com.jalrano.mobile.QuickNoteAppearance.Palette;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import runtime.KotlinIntrinsics;

final class QuickNoteWidget$Companion$applyPalette$3 extends Lambda implements Function1 {
    public static final QuickNoteWidget$Companion$applyPalette$3 INSTANCE = new QuickNoteWidget$Companion$applyPalette$3(1);

    public QuickNoteWidget$Companion$applyPalette$3(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj) {
        Palette palette = (Palette) obj;
        KotlinIntrinsics.checkNotNullParameter("it", palette);
        return Integer.valueOf(palette.action);
    }
}
