/*
 * Reports whether every given permission passes a per-permission check that returns zero; an empty
 * array yields true.
 */
package com.jalrano.mobile;

import android.content.Context;

public final class PermissionHelper {
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            E1.e_2.b(context);
            if (D0.f_2.h(context, permission) != 0) {
                return false;
            }
        }
        return true;
    }
}
