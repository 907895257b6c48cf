/*
 * Receives a share, works out which app sent it, and passes the intent and that source string to
 * a BridgeTask on a new thread. The source falls back through several checks and ends as "" when
 * none of them yields a value.
 */
package com.jalrano.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import kotlin.text.StringsKt;

public final class ShareReceiverActivity extends Activity {
    public static final int defaultFlags;

    public ShareReceiverActivity() {
        super();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Work out which app sent the share: caller, then referrer, then referrer extras.
        String callingPackage = getCallingPackage();
        String source = "";
        // getCallingPackage is null unless the activity was started for a result, so null is
        // normalised to "" and falls through to the referrer checks.
        if (callingPackage == null) {
            callingPackage = "";
        }
        if (StringsKt.isBlank(callingPackage)) {
            Uri referrer = getReferrer();
            String host = referrer != null ? referrer.getHost() : null;
            if (host == null) {
                host = "";
            }
            if (StringsKt.isBlank(host)) {
                Uri referrerExtra = intent != null
                        ? (Uri) intent.getParcelableExtra("android.intent.extra.REFERRER")
                        : null;
                String referrerText = referrerExtra != null ? referrerExtra.toString() : null;
                if (referrerText == null) {
                    referrerText = "";
                }
                if (!StringsKt.isBlank(referrerText)) {
                    String referrerPath = StringsKt.removePrefix(referrerText, "android-app://");
                    source = StringsKt.substringBefore(referrerPath, "/", referrerPath);
                } else {
                    String referrerName = intent != null
                            ? intent.getStringExtra("android.intent.extra.REFERRER_NAME")
                            : null;
                    // If neither referrer extra is present, source stays "".
                    if (referrerName != null) {
                        source = referrerName;
                    }
                }
            } else {
                source = host;
            }
        } else {
            source = callingPackage;
        }
        // Runs on a plain new thread rather than the UI thread, and onCreate returns without
        // waiting for it.
        new Thread(new BridgeTask(this, intent, source, 7)).start();
    }

    static {
        defaultFlags = 0;
    }
}
