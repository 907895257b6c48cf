/*
 * Writes a PNG file by hand: the signature, an IHDR chunk, IDAT chunks of deflated pixel rows,
 * then an IEND chunk. write draws the Picture strip by strip into short bitmaps. It converts each
 * row to RGB bytes with a leading filter byte and feeds the rows through one Deflater, whose
 * output becomes IDAT chunks. writeChunkRange frames every chunk as length, type, data and a CRC32
 * over type and data. The caller's checkpoint runs before each strip, so a throw there stops the
 * write mid-file.
 */
package com.jalrano.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;
import runtime.KotlinIntrinsics;

public final class LongNotePng {

    /**
     * Streams the picture into a 1080 px wide PNG, drawing it in strips of at most 256 rows
     * so the whole image never has to be held in memory.
     */
    public static void write(File file, Picture picture, int height, float scale, Function0 checkpoint) throws IOException,
            IllegalAccessException, InvocationTargetException {
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 8192);
        try {
            DataOutputStream dataOutputStream = new DataOutputStream(bufferedOutputStream);
            // The fixed 8-byte PNG signature must precede every chunk.
            dataOutputStream.write(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10});
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream headerStream = new DataOutputStream(byteArrayOutputStream);
            try {
                // The 13 IHDR bytes hold width 1080 and the given height, then bit depth 8, colour
                // type 2 (RGB without alpha), and zeros for compression, filter and interlace.
                headerStream.writeInt(1080);
                headerStream.writeInt(height);
                headerStream.write(new byte[]{8, 2, 0, 0, 0});
            } catch (Throwable th) {
                CloseableKt.closeFinally(headerStream, th);
                throw th;
            }
            headerStream.close();
            byte[] header = byteArrayOutputStream.toByteArray();
            KotlinIntrinsics.checkNotNullExpressionValue("toByteArray(...)", header);
            writeChunk(dataOutputStream, "IHDR", header);
            // -1 selects the Deflater's default compression level.
            Deflater deflater = new Deflater(-1);
            try {
                DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(new LongNotePng$write$1$compressed$1(dataOutputStream), deflater, 65536);
                int[] pixels = new int[1080];
                // One filter byte followed by three bytes per pixel.
                byte[] row = new byte[3241];
                for (int top = 0; top < height; top += 256) {
                    checkpoint.invoke();
                    // The last strip is shorter. For example, height 600 gives strips at 0 (256
                    // rows), 256 (256 rows) and 512 (88 rows).
                    int rows = Math.min(256, height - top);
                    Bitmap bitmap = Bitmap.createBitmap(1080, rows, Bitmap.Config.ARGB_8888);
                    KotlinIntrinsics.checkNotNullExpressionValue("createBitmap(...)", bitmap);
                    try {
                        Canvas canvas = new Canvas(bitmap);
                        // Fills the strip with opaque white first, so areas the picture leaves
                        // transparent come out white once alpha is dropped.
                        canvas.drawColor(-1);
                        canvas.scale(scale, scale);
                        // The canvas is already scaled, so the strip offset is given in picture
                        // units. For example, with scale 1.5 and top 256, the picture shifts up by
                        // about 170.67 units.
                        canvas.translate(0.0f, -top / scale);
                        picture.draw(canvas);
                        for (int y = 0; y < rows; y++) {
                            bitmap.getPixels(pixels, 0, 1080, 0, y, 1080, 1);
                            int offset = 1;
                            for (int x = 0; x < 1080; x++) {
                                int pixel = pixels[x];
                                // Takes red, green and blue from the ARGB int and discards alpha.
                                row[offset] = (byte) (pixel >> 16);
                                row[offset + 1] = (byte) (pixel >> 8);
                                row[offset + 2] = (byte) pixel;
                                offset += 3;
                            }
                            deflaterOutputStream.write(row);
                        }
                        // Each strip's bitmap is recycled before the next is made, so at most one
                        // 1080 × 256 bitmap exists at a time.
                        bitmap.recycle();
                    } catch (Throwable th) {
                        bitmap.recycle();
                        throw th;
                    }
                }
                // Flushes the remaining compressed data as the final IDAT chunks before IEND.
                deflaterOutputStream.finish();
                writeChunk(dataOutputStream, "IEND", new byte[0]);
                dataOutputStream.flush();
            } finally {
                // Releases the Deflater's native memory whether or not writing succeeded.
                deflater.end();
            }
        } catch (Throwable th) {
            // On any failure the file stream is closed and the error rethrown. The partly written
            // file is left on disk.
            CloseableKt.closeFinally(bufferedOutputStream, th);
            throw th;
        }
        bufferedOutputStream.close();
    }

    /**
     * The CRC covers the type bytes and the data but not the length field, as PNG requires.
     */
    public static final void writeChunkRange(DataOutputStream dataOutputStream, String str, byte[] bArr, int offset, int length) throws IOException {
        byte[] bytes = str.getBytes(Charsets.US_ASCII);
        KotlinIntrinsics.checkNotNullExpressionValue("getBytes(...)", bytes);
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        crc32.update(bArr, offset, length);
        dataOutputStream.writeInt(length);
        dataOutputStream.write(bytes);
        dataOutputStream.write(bArr, offset, length);
        dataOutputStream.writeInt((int) crc32.getValue());
    }

    public static void writeChunk(DataOutputStream dataOutputStream, String str, byte[] bArr) throws IOException {
        writeChunkRange(dataOutputStream, str, bArr, 0, bArr.length);
    }
}
