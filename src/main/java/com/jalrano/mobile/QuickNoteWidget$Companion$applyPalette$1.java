/*
 * Picker for buildRemoteViews' first color-filter view: given a Palette, it returns ColorUtils.blendARGB applied
 * to the palette's surface and accent with factor 0.12f, which applyPalette then casts to Number.
 */
package com.jalrano.mobile;

import com.jalrano.mobile.QuickNoteAppearance.Palette;

import androidx.core.graphics.ColorUtils;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import runtime.KotlinIntrinsics;

final class QuickNoteWidget$Companion$applyPalette$1 extends Lambda implements Function1 {
    public static final QuickNoteWidget$Companion$applyPalette$1 INSTANCE = new QuickNoteWidget$Companion$applyPalette$1(1);

    public QuickNoteWidget$Companion$applyPalette$1(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj) {
        Palette palette = (Palette) obj;
        KotlinIntrinsics.checkNotNullParameter("it", palette);
        return ColorUtils.blendARGB(palette.surface, palette.accent, 0.12f);
    }
}
