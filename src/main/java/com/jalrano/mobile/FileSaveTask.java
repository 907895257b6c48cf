/*
 * Opens a save dialog for an export through the bridge, naming the file baseName plus an extension
 * chosen by format. If the dialog cannot be opened, the failure goes back as a result for the same
 * export id instead of propagating.
 */
package com.jalrano.mobile;

import java.io.File;

public final class FileSaveTask implements Runnable {
    public final LocalExportBridge bridge;
    public final String exportId;
    public final File target;
    public final String baseName;
    public final int format;

    public FileSaveTask(LocalExportBridge bridge, String exportId, File target,
            String baseName, int format) {
        this.bridge = bridge;
        this.exportId = exportId;
        this.target = target;
        this.baseName = baseName;
        this.format = format;
    }

    @Override
    public final void run() {
        LocalExportBridge bridge = this.bridge;
        String id = this.exportId;
        File file = this.target;
        String baseName = this.baseName;
        try {
            int i = this.format;
            // Format 1 gives a .png file with image/png, and every other value gives a .zip file
            // with application/zip; baseName "note" with format 2 yields note.zip.
            bridge.openSaveDialog(id, file, baseName + '.' + (i == 1 ? "png" : "zip"),
                    i == 1 ? "image/png" : "application/zip");
        } catch (Exception e) {
            String message = e.getMessage();
            // An exception can have a null message, and then a fixed "cannot open the file save
            // screen" text is sent instead.
            if (message == null) {
                message = "无法打开文件保存界面";
            }
            LocalExportBridge.respond(bridge, id, null, message, 2);
        }
    }
}
