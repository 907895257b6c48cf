/*
 * Argument object for a Tauri command, filled from the invoke payload. enroll defaults to false,
 * and reading keyId before it has been set throws instead of returning null.
 */
package com.jalrano.mobile;

import app.tauri.annotation.InvokeArg;

import androidx.annotation.Keep;
import runtime.KotlinIntrinsics;

@InvokeArg
@Keep
public final class AppLockBiometricKeyArgs {
    private boolean enroll;

    public String keyId;

    public final boolean getEnroll() {
        return this.enroll;
    }

    public final String getKeyId() {
        String keyId = this.keyId;
        if (keyId != null) {
            return keyId;
        }
        KotlinIntrinsics.throwUninitializedPropertyAccessException("keyId");
        throw null;
    }

    public final void setEnroll(boolean enroll) {
        this.enroll = enroll;
    }

    public final void setKeyId(String keyId) {
        KotlinIntrinsics.checkNotNullParameter("<set-?>", keyId);
        this.keyId = keyId;
    }
}
