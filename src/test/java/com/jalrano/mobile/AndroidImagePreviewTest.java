/*
 * Runs the preview decoder on real encoded pixels. Raster input comes back re-encoded, with the
 * sample size doubling until both edges are at most 1280. SVG text passes through byte for byte,
 * whether it is read from a file path or given as a byte array. SVG over one mebibyte, and bytes
 * that are neither raster nor SVG, throw IllegalArgumentException. The helpers build solid JPEGs
 * or transparent PNGs, write them to cache files, and read back only the width, height and MIME
 * type.
 */
package com.jalrano.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The preview decoder as the native core calls it (INSTANCE.decode / decodeBytes), with real pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AndroidImagePreviewTest {
  static final AndroidImagePreview PREVIEW = AndroidImagePreview.INSTANCE;
  /**
   * The byte-order mark and whitespace before the svg tag mean detection has to look past a BOM
   * and leading blanks.
   */
  static final byte[] SVG = "\ufeff \n<svg xmlns=\"http://www.w3.org/2000/svg\"/>".getBytes(StandardCharsets.UTF_8);

  static byte[] image(int width, int height, boolean alpha) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // Transparent images become PNGs and opaque ones red JPEGs, so the output MIME type shows
    // whether an image with alpha stayed PNG.
    bitmap.eraseColor(alpha ? Color.TRANSPARENT : Color.RED);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(alpha ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
    return out.toByteArray();
  }

  static File file(byte[] bytes) throws Exception {
    File file = File.createTempFile("preview", ".img", RuntimeEnvironment.getApplication().getCacheDir());
    Files.write(file.toPath(), bytes);
    return file;
  }

  static String size(byte[] encoded) {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    // inJustDecodeBounds reads only the header, so the check gets the dimensions and type without
    // allocating pixels.
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
    return bounds.outWidth + "x" + bounds.outHeight + " " + bounds.outMimeType;
  }

  @Test
  public void decodeSamplesPhotosDownAndPassesSvgThrough() throws Exception {
    // For 3000x2000, sample 2 still leaves 1500 over 1280, so sample 4 gives 750x500.
    assertEquals("750x500 image/jpeg", size(PREVIEW.decode(file(image(3000, 2000, false)).getPath())));
    assertArrayEquals(SVG, PREVIEW.decode(file(SVG).getPath()));
    assertEquals("20x10 image/png", size(PREVIEW.decodeBytes(image(20, 10, true))));
    assertArrayEquals(SVG, PREVIEW.decodeBytes(SVG));
  }

  @Test
  public void sampleSizeDoublesUntilBothEdgesFit1280() throws Exception {
    // 1280 already fits at sample 1. 1282 needs sample 2, giving 40x641. For 2600, sample 2 leaves
    // 1300, which is still over 1280, so sample 4 gives 650x25.
    assertEquals("1280x40 image/jpeg", size(PREVIEW.decodeBytes(image(1280, 40, false))));
    assertEquals("40x641 image/jpeg", size(PREVIEW.decodeBytes(image(80, 1282, false))));
    assertEquals("650x25 image/jpeg", size(PREVIEW.decodeBytes(image(2600, 100, false))));
  }

  @Test
  public void svgOverOneMebibyteAndUnreadableInputAreRefused() throws Exception {
    // One byte over 1 MiB, padded with spaces so the content still reads as an SVG and only its
    // size can cause the refusal.
    byte[] big = Arrays.copyOf(SVG, 1024 * 1024 + 1);
    Arrays.fill(big, SVG.length, big.length, (byte) ' ');
    assertThrows(IllegalArgumentException.class, () -> PREVIEW.decode(file(big).getPath()));
    assertThrows(IllegalArgumentException.class, () -> PREVIEW.decodeBytes("<html>".getBytes(StandardCharsets.UTF_8)));
  }
}
