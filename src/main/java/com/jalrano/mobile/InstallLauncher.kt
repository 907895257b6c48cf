/*
 * Hands the cached APK to the system installer through a FileProvider content URI with temporary
 * read access. On Android 8.0 and later, when installs from this app are not allowed, it returns
 * false and does nothing. It opens whatever file is at apkFile, so download must have put a
 * verified package there first.
 */
package com.jalrano.mobile

import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider

internal class InstallLauncher(
    private val bridge: AndroidUpdateBridge,
) : () -> Any? {
    override operator fun invoke(): Any? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !bridge.activity.packageManager.canRequestPackageInstalls()
        ) {
            return false
        }
        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider"; otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            bridge.activity,
            "${bridge.activity.packageName}.fileprovider",
            bridge.apkFile,
        )
        bridge.activity.startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Grants the installer read access to this one URI, so it needs no direct access
                // to the cache directory.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
        )
        return true
    }
}
