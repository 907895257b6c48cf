/*
 * Receives the callbacks that RustWebChromeClient registers and passes them to listeners held on
 * that client. With kind 0 the value is a map from permission names to grant flags, which is
 * reduced to one boolean. With any other kind the value is an ActivityResult, passed unchanged to
 * activityResultListener. In both cases nothing happens if the matching listener is null.
 */
package com.jalrano.mobile;

import java.util.Map;
import java.util.Set;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import runtime.KotlinIntrinsics;

public final class ChromeCallbackHandler implements ActivityResultCallback {
    public final int kind;
    public final RustWebChromeClient client;

    public ChromeCallbackHandler(RustWebChromeClient client, int kind) {
        this.kind = kind;
        this.client = client;
    }

    @Override
    public final void onActivityResult(Object obj) {
        switch (this.kind) {
            case 0:
                Map map = (Map) obj;
                KotlinIntrinsics.checkNotNullParameter("isGranted", map);
                // An empty map leaves allGranted true, so a request with no entries is reported as
                // granted.
                if (this.client.permissionListener != null) {
                    // Granted only if every requested permission was granted
                    boolean allGranted = true;
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        // Each value must be a non-null Boolean because it is unboxed directly.
                        // For example, {CAMERA=true, RECORD_AUDIO=false} gives false, and the loop
                        // still checks every entry without stopping early.
                        if (!((Boolean) entry.getValue()).booleanValue()) {
                            allGranted = false;
                        }
                    }
                    RustWebChromeClient.PermissionListener permissionListener = this.client.permissionListener;
                    KotlinIntrinsics.checkNotNull(permissionListener);
                    permissionListener.onPermissionResult(allGranted);
                    return;
                }
                return;
            default:
                ActivityResult activityResult = (ActivityResult) obj;
                KotlinIntrinsics.checkNotNullParameter("result", activityResult);
                RustWebChromeClient.ActivityResultListener activityResultListener = this.client.activityResultListener;
                if (activityResultListener != null) {
                    activityResultListener.onActivityResult(activityResult);
                    return;
                }
                return;
        }
    }
}
