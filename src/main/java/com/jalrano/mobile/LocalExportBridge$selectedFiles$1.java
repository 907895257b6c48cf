/*
 * Serves as the reply callback that LocalExportBridge's constructor gives to SelectedFilesPicker.
 * It forwards a request id, a result value and an error string to LocalExportBridge.respond, which
 * wraps them into the JSON reply.
 */
package com.jalrano.mobile;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;
import runtime.KotlinIntrinsics;

final class LocalExportBridge$selectedFiles$1 extends Lambda implements Function3 {

    public final LocalExportBridge bridge;

    @Override
    public final Object invoke(Object obj, Object result, Object error) {
        String str2 = (String) obj;
        KotlinIntrinsics.checkNotNullParameter("", str2);
        // The error argument is cast to String, so any other non-null type there would throw
        // ClassCastException.
        this.bridge.respond(str2, result, (String) error);
        return Unit.INSTANCE;
    }

    public LocalExportBridge$selectedFiles$1(LocalExportBridge localExportBridge) {
        super(3);
        this.bridge = localExportBridge;
    }
}
