/*
 * Picker for the first text-color view in buildRemoteViews; given a Palette it returns the
 * palette's text color as a boxed Integer, which applyPalette then reads as a Number.
 */
package com.jalrano.mobile;

import com.jalrano.mobile.QuickNoteAppearance.Palette;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import runtime.KotlinIntrinsics;

final class QuickNoteWidget$Companion$applyPalette$5 extends Lambda implements Function1 {
    public static final QuickNoteWidget$Companion$applyPalette$5 INSTANCE = new QuickNoteWidget$Companion$applyPalette$5(1);

    public QuickNoteWidget$Companion$applyPalette$5(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj) {
        Palette palette = (Palette) obj;
        KotlinIntrinsics.checkNotNullParameter("it", palette);
        return Integer.valueOf(palette.text);
    }
}
