/*
 * Reports an image-export failure through LocalExportBridge.finishWithError, passing on the shared
 * export state (the settled flag, cancellation flag, view reference, export id and directory)
 * together with a user-facing message. Mode 0 is the timeout path, and it does nothing if the
 * export has already settled. Any other mode reports running out of memory while generating the
 * image.
 */
package com.jalrano.mobile;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Ref;

public final class ExportFailureReporter implements Runnable {
    public final int mode;
    /**
     * Shared flag checked before the timeout reports; true means the export has already settled.
     */
    public final Ref.BooleanRef settled;
    public final LocalExportBridge exporter;
    public final AtomicBoolean cancelled;
    public final Ref.ObjectRef view;
    public final String id;
    public final File directory;

    public ExportFailureReporter(Ref.BooleanRef settled, LocalExportBridge localExportBridge, AtomicBoolean atomicBoolean, Ref.ObjectRef viewRef, String exportId, File file, int mode) {
        this.mode = mode;
        this.settled = settled;
        this.exporter = localExportBridge;
        this.cancelled = atomicBoolean;
        this.view = viewRef;
        this.id = exportId;
        this.directory = file;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                Ref.BooleanRef settledRef = this.settled;
                if (settledRef.element) {
                    return;
                }
                // The timeout message tells the user to retry or to split the note.
                LocalExportBridge.finishRender(settledRef, this.exporter, this.cancelled, this.view, this.id, this.directory, "图片导出超时，请重试或拆分笔记");
                return;
            default:
                Ref.BooleanRef settledRef2 = this.settled;
                LocalExportBridge localExportBridge = this.exporter;
                AtomicBoolean atomicBoolean = this.cancelled;
                Ref.ObjectRef viewRef = this.view;
                String exportId = this.id;
                File file = this.directory;
                // Unlike mode 0, this path skips the settled check and always calls
                // finishWithError.
                LocalExportBridge.finishRender(settledRef2, localExportBridge, atomicBoolean, viewRef, exportId, file, "生成图片时内存不足，请关闭其他应用或拆分笔记后重试");
                return;
        }
    }
}
