/*
 * Reports whether this app may install packages. It returns true before Android 8.0, or when the
 * permission is already held. Otherwise it opens this package's settings page and returns false,
 * since the grant only happens later in that screen.
 */
package com.jalrano.mobile

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

internal class UnknownSourcesCheck(
    private val bridge: AndroidUpdateBridge,
) : () -> Any? {
    override operator fun invoke(): Any? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            bridge.activity.packageManager.canRequestPackageInstalls()
        ) {
            return true
        }
        // Send the user to the settings page that allows installing from this app.
        bridge.activity.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${bridge.activity.packageName}"),
            ),
        )
        return false
    }
}
