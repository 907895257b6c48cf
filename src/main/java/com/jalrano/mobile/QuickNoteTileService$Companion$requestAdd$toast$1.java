/*
 * Callback that casts its argument to a String and shows it as a long toast (duration 1) on the
 * captured activity's application context, then returns Unit.INSTANCE.
 */
package com.jalrano.mobile;

import android.app.Activity;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import runtime.KotlinIntrinsics;

final class QuickNoteTileService$Companion$requestAdd$toast$1 extends Lambda implements Function1 {
    public final Activity $activity;

    public QuickNoteTileService$Companion$requestAdd$toast$1(Activity activity) {
        super(1);
        this.$activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        String message = (String) obj;
        KotlinIntrinsics.checkNotNullParameter("message", message);
        Toast.makeText(this.$activity.getApplicationContext(), message, 1).show();
        return Unit.INSTANCE;
    }
}
