/*
 * Turns the stored quick-note look into concrete colors. loadSelection reads a style and a mode
 * from private preferences. Any value that is missing or not in the styles and modes sets is
 * replaced with "modern" or "system". Selection.resolvePalette then maps the style and a
 * caller-chosen dark flag to a Palette built through createPalette. isNightMode gives the system's
 * current night state, which callers use for the "system" mode. Selection and Palette are
 * immutable value holders with field-wise equality and hashing.
 */
package com.jalrano.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.collections.SetsKt;
import runtime.KotlinIntrinsics;

import java.util.Set;

public final class QuickNoteAppearance {
    /**
     * Accepted stored style values, and loadSelection turns anything else into "modern". Only
     * "ziqi", "weave" and "zhiji" have their own branches in resolvePalette, so "modern" gets the
     * default palettes.
     */
    public static final Set<String> STYLES = SetsKt.setOf(new String[]{"modern", "zhiji", "weave", "ziqi"});
    /**
     * Accepted stored mode values. A missing or unknown mode becomes "system".
     */
    public static final Set<String> MODES = SetsKt.setOf(new String[]{"light", "dark", "system"});

    /**
     * Pair of a style name and a mode name. Neither is checked here, so only a Selection from
     * loadSelection is sure to hold accepted values. hashCode dereferences both fields, so a null
     * would throw there.
     */
    public static final class Selection {
        public final String style;
        public final String mode;

        public Selection(String style, String mode) {
            this.style = style;
            this.mode = mode;
        }

        /**
         * Picks one of eight palettes: four styles, each with a dark and a light variant. The
         * style's hashCode is only a quick pre-filter, and each branch confirms with equals, so a
         * colliding string still falls through to the default. Any style without a branch,
         * "modern" included, gets the final pair. The mode field is not read here, so isDark alone
         * picks the variant. serifTitle is true only for "zhiji".
         */
        public final Palette resolvePalette(boolean isDark) {
            int hashCode = this.style.hashCode();
            if (hashCode == 3739015) {
                if (this.style.equals("ziqi")) {
                    if (isDark) {
                        return QuickNoteAppearance.createPalette(2039583, 2631206, 15987441, 10592157, 12819430, 9060285, 16777215, false);
                    }
                    return QuickNoteAppearance.createPalette(16777215, 16381692, 2434083, 6315612, 7805354, 7805354, 16777215, false);
                }
            } else if (hashCode == 113004866) {
                if (this.style.equals("weave")) {
                    if (isDark) {
                        return QuickNoteAppearance.createPalette(1119274, 1711674, 15264507, 9475773, 5231040, 9411839, 1053482, false);
                    }
                    return QuickNoteAppearance.createPalette(15922168, 16579839, 1645882, 6843788, 1473135, 2898064, 16777215, false);
                }
            } else if (hashCode == 115872122 && this.style.equals("zhiji")) {
                if (isDark) {
                    return QuickNoteAppearance.createPalette(1775894, 2959652, 15525077, 10853001, 15768452, 15525077, 1775894, true);
                }
                return QuickNoteAppearance.createPalette(15986403, 16447214, 2827809, 7431768, 11617325, 3090980, 16183782, true);
            }
            if (isDark) {
                return QuickNoteAppearance.createPalette(855310, 1710620, 15921906, 10526886, 3590564, 3590564, 402204, false);
            }
            return QuickNoteAppearance.createPalette(16777215, 16250869, 1118481, 6842471, 752228, 752228, 16777215, false);
        }

        /**
         * Two selections match when both style and mode pass KotlinIntrinsics.areEqual. This must stay in step with
         * hashCode, which combines the same two fields.
         */
        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Selection)) {
                return false;
            }
            Selection that = (Selection) obj;
            if (!KotlinIntrinsics.areEqual(this.style, that.style)) {
                return false;
            }
            if (KotlinIntrinsics.areEqual(this.mode, that.mode)) {
                return true;
            }
            return false;
        }

        @Override
        public final int hashCode() {
            // Uses the same two fields that equals compares, with style weighted by 31, so equal
            // selections hash equally.
            return this.mode.hashCode() + (this.style.hashCode() * 31);
        }

        @Override
        public final String toString() {
            return "Selection(style=" + this.style + ", mode=" + this.mode + ")";
        }
    }

    /**
     * Resolved colors as ARGB ints, plus a flag for a serif title. createPalette forces full
     * opacity, but the constructor stores whatever it is given.
     */
    public static final class Palette {
        public final int surface;
        public final int field;
        public final int text;
        public final int muted;
        public final int accent;
        public final int action;
        public final int onAction;
        public final boolean serifTitle;

        public Palette(int surface, int field, int text, int muted, int accent, int action, int onAction, boolean serifTitle) {
            this.surface = surface;
            this.field = field;
            this.text = text;
            this.muted = muted;
            this.accent = accent;
            this.action = action;
            this.onAction = onAction;
            this.serifTitle = serifTitle;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Palette)) {
                return false;
            }
            Palette that = (Palette) obj;
            if (this.surface == that.surface && this.field == that.field && this.text == that.text && this.muted == that.muted && this.accent == that.accent && this.action == that.action && this.onAction == that.onAction && this.serifTitle == that.serifTitle) {
                return true;
            }
            return false;
        }

        @Override
        public final int hashCode() {
            // Folds the seven colors in declaration order, multiplying by 31 after each, then adds
            // the flag's hash without multiplying. If a field is added, add it here and in equals.
            int result = Integer.hashCode(this.surface) * 31;
            result = (Integer.hashCode(this.field) + result) * 31;
            result = (Integer.hashCode(this.text) + result) * 31;
            result = (Integer.hashCode(this.muted) + result) * 31;
            result = (Integer.hashCode(this.accent) + result) * 31;
            result = (Integer.hashCode(this.action) + result) * 31;
            result = (Integer.hashCode(this.onAction) + result) * 31;
            return Boolean.hashCode(this.serifTitle) + result;
        }

        @Override
        public final String toString() {
            int i = this.surface;
            int i2 = this.field;
            int i3 = this.text;
            int i4 = this.muted;
            int i5 = this.accent;
            int i6 = this.action;
            int i7 = this.onAction;
            boolean z = this.serifTitle;
            StringBuilder sb = new StringBuilder();
            sb.append("Palette(surface=");
            sb.append(i);
            sb.append(", field=");
            sb.append(i2);
            sb.append(", text=");
            sb.append(i3);
            sb.append(", muted=");
            sb.append(i4);
            sb.append(", accent=");
            sb.append(i5);
            sb.append(", action=");
            sb.append(i6);
            sb.append(", onAction=");
            sb.append(i7);
            sb.append(", serifTitle=");
            sb.append(z);
            sb.append(")");
            return sb.toString();
        }
    }

    // Colors are given as RGB; every one is made fully opaque.
    public static Palette createPalette(int surface, int field, int text, int muted, int accent, int action, int onAction, boolean serifTitle) {
        // OR-ing with -16777216 (0xFF000000) sets the top byte and keeps the low 24 bits. For
        // example, 7805354 becomes 7805354 - 16777216 = -8971862. Whatever the top byte held on
        // input, it always ends up 0xFF.
        return new Palette(surface | -16777216, field | -16777216, text | -16777216, muted | -16777216, accent | -16777216, action | -16777216, onAction | -16777216, serifTitle);
    }

    /**
     * Reads style and mode independently, so a bad style does not reset a valid mode. A stored
     * style "retro" with mode "dark" gives Selection("modern", "dark"). An empty file gives
     * Selection("modern", "system"). Matching is exact, so "Dark" counts as unknown. The file is
     * opened with mode 0, MODE_PRIVATE.
     */
    public static Selection loadSelection(Context ctx) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("jalrano_quick_note_appearance", 0);
        String string = sharedPreferences.getString("style", null);
        if (string != null) {
            if (!STYLES.contains(string)) {
                string = null;
            }
            if (string == null) {
                string = "modern";
            }
        } else {
            string = "modern";
        }
        String string2 = sharedPreferences.getString("mode", null);
        if (string2 != null) {
            if (!MODES.contains(string2)) {
                string2 = null;
            }
            if (string2 == null) {
                string2 = "system";
            }
        } else {
            string2 = "system";
        }
        return new Selection(string, string2);
    }

    // True when the configuration's night mode bits say "night".
    public static boolean isNightMode(Context ctx) {
        // 48 and 32 are the platform's Configuration.UI_MODE_NIGHT_MASK and UI_MODE_NIGHT_YES
        // values. Both "not night" and "undefined" therefore return false.
        if ((ctx.getResources().getConfiguration().uiMode & 48) == 32) {
            return true;
        }
        return false;
    }
}
