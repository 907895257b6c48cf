package com.jalrano.mobile;

import java.util.concurrent.atomic.AtomicBoolean;

final class LocalExportBridge$render$3$onPageFinished$poll$1$4$onComplete$3$1 extends E1.f_2 implements D1.a_2 {

    public final LocalExportBridge bridge;

    public final AtomicBoolean cancelled;

    public LocalExportBridge$render$3$onPageFinished$poll$1$4$onComplete$3$1(LocalExportBridge localExportBridge, AtomicBoolean atomicBoolean) {
        super(0);
        this.bridge = localExportBridge;
        this.cancelled = atomicBoolean;
    }

    @Override
    public final Object a() {
        if (this.bridge.destroyed || this.cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new IllegalStateException("图片导出已中断，请重试");
        }
        return u1.f_2.c;
    }
}
