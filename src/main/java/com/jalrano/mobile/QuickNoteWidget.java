/*
 * Home-screen widget that shows the quick-note appearance and a saved connection summary through
 * RemoteViews. onUpdate, the package-replaced broadcast and refreshOnThemeChange all lead to the
 * synchronized updateWidgets. updateWidgets builds a single RemoteViews for the current night
 * state and records that state in lastNightMode. buildRemoteViews loads the Selection, resolves
 * one or two palettes and paints nine views with the applyPalette$N pickers. It also wires two
 * launch intents and fills text from the "connection" JSON. Every widget instance gets the same
 * views.
 */
package com.jalrano.mobile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;

import com.jalrano.mobile.QuickNoteAppearance.Palette;
import com.jalrano.mobile.QuickNoteAppearance.Selection;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import runtime.KotlinIntrinsics;

public final class QuickNoteWidget extends AppWidgetProvider {
    public static final Companion Companion = new Companion();
    /**
     * Night state used for the latest push, and null until updateWidgets first runs in this
     * process. It is volatile because refreshOnThemeChange reads it outside the companion's lock.
     */
    public static volatile Boolean lastNightMode;

    public static final class Companion {
        /**
         * Synchronized on the companion, so concurrent updates cannot interleave the push with the
         * lastNightMode write. An empty id array returns before anything is built and leaves
         * lastNightMode unchanged.
         */
        public final synchronized void updateWidgets(Context ctx, AppWidgetManager manager, int[] appWidgetIds) {
            if (appWidgetIds.length == 0) {
                return;
            }
            boolean isNightMode = QuickNoteAppearance.isNightMode(ctx);
            manager.updateAppWidget(appWidgetIds, buildRemoteViews(ctx, isNightMode));
            // Written only after the push, so the recorded state matches views that were actually
            // sent.
            QuickNoteWidget.lastNightMode = Boolean.valueOf(isNightMode);
        }

        /**
         * Redraws every instance of this provider. With none placed, the id array is empty and
         * updateWidgets does nothing.
         */
        public final void updateAll(Context ctx) {
            AppWidgetManager instance = AppWidgetManager.getInstance(ctx);
            ComponentName componentName = new ComponentName(ctx, QuickNoteWidget.class);
            KotlinIntrinsics.checkNotNull(instance);
            int[] appWidgetIds = instance.getAppWidgetIds(componentName);
            KotlinIntrinsics.checkNotNullExpressionValue("getAppWidgetIds(...)", appWidgetIds);
            updateWidgets(ctx, instance, appWidgetIds);
        }

        // On API 31+ with dayNight set, the view gets both a light and a dark color; otherwise one fixed color.
        public static final void applyPalette(boolean dayNight, RemoteViews remoteViews, Palette lightPalette, Palette darkPalette, Palette palette, int viewId, String methodName, Function1 colorOf) {
            // colorOf is applied separately to each palette used, and its result is cast to
            // Number. methodName is the setter invoked on the view, here either "setColorFilter"
            // or "setTextColor".
            if (Build.VERSION.SDK_INT >= 31 && dayNight) {
                remoteViews.setColorInt(viewId, methodName, ((Number) colorOf.invoke(lightPalette)).intValue(), ((Number) colorOf.invoke(darkPalette)).intValue());
            } else {
                remoteViews.setInt(viewId, methodName, ((Number) colorOf.invoke(palette)).intValue());
            }
        }

        /**
         * Acts only for mode "system", because for "light" or "dark" the output never depends on
         * the system state. It then calls updateAll unless KotlinIntrinsics.areEqual holds for lastNightMode and the
         * current isNightMode result. Before the first update, lastNightMode is still null.
         */
        public final void refreshOnThemeChange(Context ctx) {
            if (KotlinIntrinsics.areEqual(QuickNoteAppearance.loadSelection(ctx).mode, "system")
                    && !KotlinIntrinsics.areEqual(QuickNoteWidget.lastNightMode, QuickNoteAppearance.isNightMode(ctx))) {
                updateAll(ctx);
            }
        }

        public static RemoteViews buildRemoteViews(Context ctx, boolean systemNight) {
            String string;
            RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), 2131492974);
            Selection loadSelection = QuickNoteAppearance.loadSelection(ctx);
            String mode = loadSelection.mode;
            // The dark flag is true for "dark", or for "system" when systemNight is set. "light"
            // gives false. For example, mode "system" at night picks the dark variant of the
            // stored style.
            Palette resolvePalette = loadSelection.resolvePalette(mode.equals("dark") || (KotlinIntrinsics.areEqual(mode, "system") && systemNight));
            boolean dayNight = true;
            // dayNight holds only on API 31+ with mode "system". Then both variants are resolved
            // and applyPalette ignores the single palette. On API 30 with "system" at night, all
            // three references are the dark palette and plain setInt is used.
            if (Build.VERSION.SDK_INT < 31 || !KotlinIntrinsics.areEqual(mode, "system")) {
                dayNight = false;
            }
            Palette resolvePalette2 = dayNight ? loadSelection.resolvePalette(false) : resolvePalette;
            Palette resolvePalette3 = dayNight ? loadSelection.resolvePalette(true) : resolvePalette;
            // Nine views, one picker each. 2131296727 gets ColorUtils.blendARGB of surface and accent. The other
            // filters get field, action and accent. The text colors are text, accent, text, muted
            // and onAction.
            applyPalette(dayNight, remoteViews, resolvePalette2, resolvePalette3, resolvePalette, 2131296727, "setColorFilter", 
                QuickNoteWidget$Companion$applyPalette$1.INSTANCE);
            applyPalette(dayNight, remoteViews, resolvePalette2, resolvePalette3, resolvePalette, 2131296722, "setColorFilter", 
                QuickNoteWidget$Companion$applyPalette$2.INSTANCE);
            applyPalette(dayNight, remoteViews, resolvePalette2, resolvePalette3, resolvePalette, 2131296729, "setColorFilter", 
                QuickNoteWidget$Companion$applyPalette$3.INSTANCE);
            applyPalette(dayNight, remoteViews, resolvePalette2, resolvePalette3, resolvePalette, 2131296720, "setColorFilter", 
                QuickNoteWidget$Companion$applyPalette$4.INSTANCE);
            applyPalette(dayNight, remoteViews, resolvePalette2, resolvePalette3, resolvePalette, 2131296719, "setTextColor", 
                QuickNoteWidget$Companion$applyPalette$5.INSTANCE);
            applyPalette(dayNight, remoteViews, resolvePalette2, resolvePalette3, resolvePalette, 2131296723, "setTextColor", 
                QuickNoteWidget$Companion$applyPalette$6.INSTANCE);
            applyPalette(dayNight, remoteViews, resolvePalette2, resolvePalette3, resolvePalette, 2131296724, "setTextColor", 
                QuickNoteWidget$Companion$applyPalette$7.INSTANCE);
            applyPalette(dayNight, remoteViews, resolvePalette2, resolvePalette3, resolvePalette, 2131296726, "setTextColor", 
                QuickNoteWidget$Companion$applyPalette$8.INSTANCE);
            applyPalette(dayNight, remoteViews, resolvePalette2, resolvePalette3, resolvePalette, 2131296728, "setTextColor", 
                QuickNoteWidget$Companion$applyPalette$9.INSTANCE);
            // The view that takes the onAction text color opens QuickNoteActivity in a new,
            // cleared task. PendingIntent flags 201326592 are FLAG_UPDATE_CURRENT |
            // FLAG_IMMUTABLE, and request codes 1 and 2 keep the two pending intents apart.
            Intent addFlags = new Intent(ctx, QuickNoteActivity.class)
                .addFlags(268468224);
            KotlinIntrinsics.checkNotNullExpressionValue("addFlags(...)", addFlags);
            remoteViews.setOnClickPendingIntent(2131296728, 
                PendingIntent.getActivity(ctx, 1, addFlags, 201326592));
            // The second target launches MainActivity as a launcher entry with only
            // FLAG_ACTIVITY_NEW_TASK, so the task is not cleared.
            Intent addFlags2 = 
                new Intent(ctx, MainActivity.class).setAction("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER")
                    .addFlags(268435456);
            KotlinIntrinsics.checkNotNullExpressionValue("addFlags(...)", addFlags2);
            remoteViews.setOnClickPendingIntent(2131296725, 
                PendingIntent.getActivity(ctx, 2, addFlags2, 201326592));
            // Connection data lives in a separate preference file, and a missing key yields "".
            // Parsing runs only when StringsKt.isBlank is false for the string. A parse exception is
            // swallowed and leaves jSONObject null, which the later steps treat as no data.
            SharedPreferences sharedPreferences = ctx.getSharedPreferences("jalrano_widget", 0);
            String string2 = sharedPreferences.getString("connection", "");
            JSONObject jSONObject = null;
            if (string2 == null) {
                string2 = "";
            }
            try {
                if (!StringsKt.isBlank(string2)) {
                    jSONObject = new JSONObject(string2);
                }
            } catch (Exception unused) {
            }
            // optString returns "" for an absent key, so seed and related are non-null from here
            // on.
            if (jSONObject == null || (string = jSONObject.optString("seed")) == null) {
                string = "";
            }
            String string3 = "";
            if (jSONObject != null) {
                String optString = jSONObject.optString("related");
                if (optString != null) {
                    string3 = optString;
                }
            }
            // Unless both ends pass, the summary view shows a resource string and the shared row
            // is hidden (8 is View.GONE). Returning here skips the shared list entirely.
            if (StringsKt.isBlank(string) || StringsKt.isBlank(string3)) {
                remoteViews.setTextViewText(2131296724, ctx.getString(2131755198));
                remoteViews.setViewVisibility(2131296726, 8);
                return remoteViews;
            }
            // For example, seed "A" and related "B" display as "A  ↔  B", with two spaces on each
            // side of the arrow.
            remoteViews.setTextViewText(2131296724, string + "  ↔  " + string3);
            // A missing or non-array "shared" gives null and a range of length 0. The loop body
            // then never runs, so the KotlinIntrinsics.checkNotNull check on the array is never reached with null.
            JSONArray optJSONArray = jSONObject != null ? jSONObject.optJSONArray("shared") : null;
            IntRange indices = RangesKt.until(0, optJSONArray != null ? optJSONArray.length() : 0);
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
            Iterator it = indices.iterator();
            while (it.hasNext()) {
                int index = ((IntIterator) it).nextInt();
                KotlinIntrinsics.checkNotNull(optJSONArray);
                arrayList.add(optJSONArray.optString(index));
            }
            // Entries for which StringsKt.isBlank holds are dropped. If none remain, the row is hidden.
            // Otherwise it shows the prefix followed by the kept entries, joined by CollectionsKt.joinToString with
            // " · ", and is set visible (0).
            ArrayList arrayList2 = new ArrayList();
            Iterator it2 = arrayList.iterator();
            while (it2.hasNext()) {
                Object next = it2.next();
                KotlinIntrinsics.checkNotNull(next);
                if (!StringsKt.isBlank((String) next)) {
                    arrayList2.add(next);
                }
            }
            if (arrayList2.isEmpty()) {
                remoteViews.setViewVisibility(2131296726, 8);
            } else {
                remoteViews.setTextViewText(2131296726, "都提到：" + CollectionsKt.joinToString(arrayList2, " · ", "", "", -1, "...", null));
                remoteViews.setViewVisibility(2131296726, 0);
            }
            return remoteViews;
        }
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        KotlinIntrinsics.checkNotNullParameter("context", ctx);
        KotlinIntrinsics.checkNotNullParameter("intent", intent);
        super.onReceive(ctx, intent);
        // After the app is updated, existing widgets are rebuilt from the stored settings.
        // super.onReceive runs first, so standard widget broadcasts still reach onUpdate.
        if (KotlinIntrinsics.areEqual(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED")) {
            Companion.updateAll(ctx);
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] iArr) {
        KotlinIntrinsics.checkNotNullParameter("context", context);
        KotlinIntrinsics.checkNotNullParameter("manager", appWidgetManager);
        KotlinIntrinsics.checkNotNullParameter("ids", iArr);
        // Sends system update requests through the same locked path that updateAll uses.
        Companion.updateWidgets(context, appWidgetManager, iArr);
    }
}
