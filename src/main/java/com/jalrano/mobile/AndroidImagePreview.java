/*
 * Turns an image, given as a file path or a byte array, into a compact preview. Input whose
 * leading bytes pass the looksLikeSvg test is handed back without rasterizing, within a 1 MiB
 * limit. Everything else is decoded as a bitmap through a small function object that preview calls
 * twice: once for dimensions, then for a downsampled image, which is then re-encoded as PNG or
 * JPEG. Both public methods are synchronized on the singleton, and loading the class loads the
 * native library.
 */
package com.jalrano.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import androidx.annotation.Keep;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import runtime.KotlinIntrinsics;

@Keep
public final class AndroidImagePreview {
    public static final AndroidImagePreview INSTANCE = new AndroidImagePreview();

    private static final int MAX_EDGE = 1280;
    private static final int SVG_MAX_BYTES = 1024 * 1024;

    private native void nativeInit();

    public final void initialize() {
        // Calling this forces the static initializer, which loads the native library.
    }

    private AndroidImagePreview() {}

    private final boolean looksLikeSvg(byte[] bytes, int length) {
        // Only the first length bytes are decoded, and callers pass at most 1024, so the test
        // never scans a whole file.
        String decoded = new String(bytes, 0, length, Charsets.UTF_8);
        // Skip a leading byte order mark and whitespace before looking for markup.
        String skipped = "\ufeff \n\r\t";
        int start = 0;
        while (start < decoded.length() && skipped.indexOf(decoded.charAt(start)) >= 0) {
            start++;
        }
        String text = decoded.substring(start);
        return StringsKt.startsWith(text, "<", false) && StringsKt.contains(text, "<svg", false);
    }

    private final byte[] preview(Function1 decode) throws IOException, IllegalAccessException, InvocationTargetException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode.invoke(bounds);
        // A bounds-only decode returns no bitmap, so failure shows only as non-positive
        // dimensions, and that is how unreadable input is rejected.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IllegalArgumentException("Invalid image");
        }
        int sample = 1;
        // Doubles the sample until both edges fit: a 4000x3000 image goes 1, 2, 4 and decodes at
        // 1000x750, while an image already within 1280 keeps a sample of 1.
        while (bounds.outWidth / sample > MAX_EDGE || bounds.outHeight / sample > MAX_EDGE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = (Bitmap) decode.invoke(options);
        if (bitmap == null) {
            throw new IllegalStateException("Image decode failed");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // Bitmaps with an alpha channel go to PNG to keep transparency; opaque ones go to
                // JPEG at quality 85.
                Bitmap.CompressFormat format = bitmap.hasAlpha()
                        ? Bitmap.CompressFormat.PNG
                        : Bitmap.CompressFormat.JPEG;
                if (!bitmap.compress(format, 85, out)) {
                    throw new IllegalStateException("Check failed.".toString());
                }
                return out.toByteArray();
            } finally {
                out.close();
            }
        } finally {
            // Runs after the bytes have been copied out, on success or failure, and frees the
            // pixel memory at once.
            bitmap.recycle();
        }
    }

    public final synchronized byte[] decode(String path) throws IOException, IllegalAccessException, InvocationTargetException {
        KotlinIntrinsics.checkNotNullParameter("path", path);
        try {
            File file = new File(path);
            Log.i("JalraNoImage", "preview file=" + file.getName() + " bytes=" + file.length());
            byte[] header = new byte[1024];
            FileInputStream stream = new FileInputStream(file);
            int read;
            try {
                read = stream.read(header);
            } catch (Throwable readError) {
                CloseableKt.closeFinally(stream, readError);
                throw readError;
            }
            stream.close();
            // An empty file reads -1 and skips the SVG test, so it goes to the bitmap path.
            if (read > 0 && looksLikeSvg(header, read)) {
                // The size limit applies only to SVG input; raster files of any size are
                // downsampled instead.
                if (file.length() > SVG_MAX_BYTES) {
                    throw new IllegalArgumentException("SVG too large");
                }
                return FilesKt.readBytes(file);
            }
            return preview(new AndroidImagePreview$decode$2(path));
        } catch (Throwable error) {
            Log.e("JalraNoImage", "preview failed: " + error.getClass().getSimpleName() + ": " + error.getMessage());
            throw error;
        }
    }

    public final synchronized byte[] decodeBytes(byte[] bytes) throws IOException, IllegalAccessException, InvocationTargetException {
        KotlinIntrinsics.checkNotNullParameter("bytes", bytes);
        // Unlike decode, an SVG over 1 MiB is not rejected here but falls through to the bitmap
        // path; only the first 1024 bytes are tested, the same header size decode reads.
        if (bytes.length <= SVG_MAX_BYTES && looksLikeSvg(bytes, Math.min(bytes.length, 1024))) {
            return bytes;
        }
        return preview(new AndroidImagePreview$decodeBytes$1(bytes));
    }

    static {
        System.loadLibrary("jalrano_lib");
        INSTANCE.nativeInit();
    }
}
