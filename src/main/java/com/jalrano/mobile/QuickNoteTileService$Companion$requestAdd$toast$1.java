/*
 * Callback that casts its argument to a String and shows it as a long toast (duration 1) on the
 * captured activity's application context, then returns u1.f_2.c.
 */
package com.jalrano.mobile;

import android.app.Activity;
import android.widget.Toast;

import D1.l_2;
import E1.e_2;
import E1.f_2;

final class QuickNoteTileService$Companion$requestAdd$toast$1 extends f_2 implements l_2 {
    public final Activity $activity;

    public QuickNoteTileService$Companion$requestAdd$toast$1(Activity activity) {
        super(1);
        this.$activity = activity;
    }

    @Override
    public final Object d(Object obj) {
        String message = (String) obj;
        e_2.e("message", message);
        Toast.makeText(this.$activity.getApplicationContext(), message, 1).show();
        return u1.f_2.c;
    }
}
