/*
 * Runs one of two deletions, chosen by mode. Mode 0 deletes the given File tree. Any other mode
 * treats target as a LocalExportBridge and prunes stale entries directly inside its exportRoot. An
 * IOException from resolving canonical paths is rethrown unchecked, which ends the run.
 */
package com.jalrano.mobile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Pattern;

import kotlin.io.FilesKt;

public final class DirectoryCleaner implements Runnable {
    public final int mode;
    public final Object target;

    public DirectoryCleaner(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        int i = this.mode;
        Object obj = this.target;
        try {
            switch (i) {
                case 0:
                    File file = (File) obj;
                    FilesKt.deleteRecursively(file);
                    return;
                default:
                    File exportDir = ((LocalExportBridge) obj).exportDir;
                    File[] listFiles = exportDir.listFiles();
                    // listFiles returns null when exportRoot is missing or cannot be listed, and
                    // then nothing is deleted.
                    if (listFiles != null) {
                        ArrayList<File> arrayList = new ArrayList<File>();
                        for (File entry : listFiles) {
                            String name = entry.getName();
                            Pattern compile = Pattern.compile("[a-f0-9-]{36}");
                            // An entry is a candidate only if its whole name is 36 characters of
                            // lowercase hex digits and hyphens, and it was last modified more than
                            // 86,400,000 ms (24 hours) ago.
                            if (compile.matcher(name).matches() && System.currentTimeMillis() - entry.lastModified() > 86400000) {
                                arrayList.add(entry);
                            }
                        }
                        for (File candidate : arrayList) {
                            // A candidate is deleted only if its canonical parent equals the
                            // canonical export root, so an entry that resolves outside that
                            // directory is skipped.
                            if (Objects.equals(candidate.getCanonicalFile().getParentFile(), exportDir.getCanonicalFile())) {
                                FilesKt.deleteRecursively(candidate);
                            }
                        }
                        return;
                    }
                    return;
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
