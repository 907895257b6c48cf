/*
 * Builds log tags: with no parts it returns the fixed base tag, otherwise the base tag and the
 * parts joined by "/", for example ("a","b") gives "<base>/a/b".
 */
package com.jalrano.mobile;

import android.text.TextUtils;

public final class Logger {

    public static final class Companion {
        public static String buildTag(String... strArr) {
            if (strArr.length == 0) {
                return "Tauri";
            }
            return "Tauri/" + TextUtils.join("/", strArr);
        }
    }
}
