/*
 * Acts as a cancellation checkpoint for an image export: calling it throws IllegalStateException
 * once the bridge is destroyed, the export's shared cancel flag is set, or the calling thread is
 * interrupted, and otherwise returns Unit.
 */
package com.jalrano.mobile;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LocalExportBridge$render$3$onPageFinished$poll$1$4$onComplete$3$1 extends Lambda implements Function0 {

    public final LocalExportBridge bridge;

    public final AtomicBoolean cancelled;

    public LocalExportBridge$render$3$onPageFinished$poll$1$4$onComplete$3$1(LocalExportBridge localExportBridge, AtomicBoolean atomicBoolean) {
        super(0);
        this.bridge = localExportBridge;
        this.cancelled = atomicBoolean;
    }

    @Override
    public final Object invoke() {
        // The three conditions are checked on every call, so a caller that invokes this between
        // steps of work stops at the next step after any of them becomes true.
        if (this.bridge.destroyed || this.cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new IllegalStateException("图片导出已中断，请重试");
        }
        return Unit.INSTANCE;
    }
}
