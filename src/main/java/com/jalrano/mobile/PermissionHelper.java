/*
 * Reports whether every given permission passes a per-permission check that returns zero; an empty
 * array yields true.
 */
package com.jalrano.mobile;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import runtime.KotlinIntrinsics;

public final class PermissionHelper {
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            KotlinIntrinsics.checkNotNull(context);
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
