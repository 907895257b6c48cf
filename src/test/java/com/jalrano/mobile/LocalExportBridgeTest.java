/*
 * Robolectric tests for the bridge's actions: picking files and import archives, rendering a note
 * into PNG pages, previewing, publishing to the album, saving through the create-document dialog,
 * releasing token folders, and shutting down on destroy. Requests go in through send, which
 * numbers ids r1, r2 and so on, and answers are read back by reply from the last script the
 * activity's WebView evaluated. Picker and save-dialog answers are delivered by result, after
 * started has let the bridge launch them. The Docs provider under the "docs" authority supplies
 * names, sizes and types. folder writes prepared output straight into cache/jalrano-exports.
 */
package com.jalrano.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;

/** JalraNoLocalExport as the page uses it: request(json) on the bridge MainActivity registered, reply read from the page's event. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalExportBridgeTest {
  /**
   * Prefix of every reply script; the JSON between it and the closing "}))" is the reply detail.
   */
  static final String EVENT = "window.dispatchEvent(new CustomEvent('jalrano-local-export-result',{detail:";
  /**
   * Set up fresh by launch before each test, and again inside the onDestroy test to build a second
   * bridge.
   */
  ActivityController<MainActivity> controller;
  MainActivity activity;
  LocalExportBridge bridge;
  File exports;
  ShadowContentResolver resolver;
  /**
   * Counter behind send's ids; it only grows, so each request in a test gets a distinct id.
   */
  int ids;

  /** The document provider a picker hands back: name from the path, size and type from the query. */
  public static class Docs extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Every query returns exactly one row whatever the projection, so name and size depend only on
     * the URI.
     */
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
      MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name", "_size"});
      // A missing size query parameter puts null into the _size column, which lets a test leave
      // the size unknown.
      cursor.addRow(new Object[] {uri.getLastPathSegment(), uri.getQueryParameter("size")});
      return cursor;
    }
    /**
     * Null when the URI has no type parameter, so the bridge then has to work the type out from
     * the name.
     */
    @Override public String getType(Uri uri) { return uri.getQueryParameter("type"); }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Before
  public void launch() {
    // setup() takes the activity through create, start and resume before the bridge is fetched.
    controller = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    idle();
    activity = controller.get();
    // The instance is read from the JavaScript interfaces registered on the main WebView, so the
    // tests drive the object the page itself would call.
    bridge = (LocalExportBridge) shadowOf(activity.webView).getJavascriptInterface("JalraNoLocalExport");
    exports = new File(activity.getCacheDir(), "jalrano-exports");
    resolver = shadowOf(activity.getContentResolver());
    // Registers Docs under the authority "docs" that doc() builds its URIs with.
    Robolectric.setupContentProvider(Docs.class, "docs");
    // The shadow MimeTypeMap starts with no mappings, so png and txt are added here for the
    // extension-to-type lookups the bridge makes.
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  String send(String action, Object... fields) throws Exception {
    // Fields come in name and value pairs; org.json's put drops a key whose value is null, so
    // pick(null, ...) sends no extensions at all.
    JSONObject json = new JSONObject().put("id", "r" + ++ids).put("action", action);
    for (int i = 0; i < fields.length; i += 2) {
      json.put((String) fields[i], fields[i + 1]);
    }
    bridge.request(json.toString());
    return "r" + ids;
  }

  /** Waits for the background executors, runs the main looper, and returns the event the page got, which must answer id. */
  JSONObject reply(String id) throws Exception {
    // An empty task is queued and awaited on each background executor, and the main looper is then
    // drained so the reply the bridge posts reaches evaluateJavascript.
    bridge.executor.submit(() -> {}).get();
    bridge.selectedFilesPicker.executor.submit(() -> {}).get();
    idle();
    String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
    assertTrue(js, js.startsWith(EVENT) && js.endsWith("}))"));
    // Cutting the prefix and the last three characters "}))" leaves only the detail object that
    // was passed to CustomEvent.
    JSONObject detail = new JSONObject(js.substring(EVENT.length(), js.length() - 3));
    assertEquals(id, detail.getString("id"));
    return detail;
  }

  JSONObject ask(String action, Object... fields) throws Exception {
    return reply(send(action, fields));
  }

  String error(String action, Object... fields) throws Exception {
    JSONObject detail = ask(action, fields);
    assertTrue(detail.isNull("value"));
    return detail.getString("error");
  }

  /** Hands the started picker or save dialog its result the way Android delivers it, and returns the reply to id. */
  JSONObject result(String id, IntentForResult started, int code, Intent data) throws Exception {
    // Routes the result to the exact intent the bridge started, so the bridge can match it to its
    // open request.
    shadowOf(activity).receiveResult(started.intent, code, data);
    return reply(id);
  }

  IntentForResult started() throws Exception {
    // The bridge may start the picker only after work on its executor, so that work is awaited and
    // the looper drained before the started intent is read.
    bridge.executor.submit(() -> {}).get();
    idle();
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  static Uri doc(String name, String type, Object size) {
    // appendPath encodes characters such as '/', so the provider's last path segment gives back
    // the full name, "a/b:photo" included.
    Uri.Builder uri = new Uri.Builder().scheme("content").authority("docs").appendPath(name);
    if (type != null) uri.appendQueryParameter("type", type);
    if (size != null) uri.appendQueryParameter("size", size.toString());
    return uri.build();
  }

  static Intent picked(Uri... uris) {
    // Every URI goes into ClipData, which carries the multiple selection; the first also becomes
    // getData.
    ClipData clip = ClipData.newRawUri("", uris[0]);
    for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
    Intent data = new Intent().setData(uris[0]);
    data.setClipData(clip);
    return data;
  }

  JSONObject pick(JSONArray extensions, Uri... uris) throws Exception {
    String id = send("pickFiles", "extensions", extensions);
    return result(id, started(), Activity.RESULT_OK, picked(uris));
  }

  /**
   * Streams count zero bytes without holding them in memory, which keeps the 100 MB documents of
   * the total-limit case cheap.
   */
  static InputStream zeros(long count) {
    return new InputStream() {
      long left = count;
      @Override public int read() { return left-- > 0 ? 0 : -1; }
      @Override public int read(byte[] b, int off, int len) {
        // Gives -1 once left reaches zero; a request for zero bytes also gives -1 rather than 0.
        int n = (int) Math.min(len, left);
        left -= n;
        return n > 0 ? n : -1;
      }
    };
  }

  /** A token folder as the core leaves it: cache/jalrano-exports/<uuid>/ with the given files (name, bytes, ...). */
  File folder(Object... files) throws Exception {
    // A random UUID name matches the token folders the bridge creates, so actions that take a
    // token will accept it.
    File dir = new File(exports, UUID.randomUUID().toString());
    dir.mkdirs();
    for (int i = 0; i < files.length; i += 2) {
      Object content = files[i + 1];
      // A String is written as its bytes, and any other value must be a byte[].
      Files.write(new File(dir, (String) files[i]).toPath(), content instanceof String ? ((String) content).getBytes() : (byte[]) content);
    }
    return dir;
  }

  static byte[] zip(String... entries) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Each entry's content is its own name, so a zip made with no entries is a valid but empty
    // archive.
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (String entry : entries) {
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(entry.getBytes());
      }
    }
    return bytes.toByteArray();
  }

  static byte[] read(File file) throws Exception {
    return Files.readAllBytes(file.toPath());
  }

  static Bitmap decode(File png) throws Exception {
    byte[] bytes = read(png);
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
  }

  @Test
  public void pickFilesCopiesThePickedDocumentsIntoATokenFolder() throws Exception {
    // "PNG" and "png" collapse into one MIME type, and the order of first appearance is kept, as
    // the EXTRA_MIME_TYPES check shows.
    String id = send("pickFiles", "extensions", new JSONArray().put("PNG").put("txt").put("png"));
    IntentForResult picker = started();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    assertEquals("*/*", picker.intent.getType());
    assertArrayEquals(new String[] {"image/png", "text/plain"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    // Dots at either end are stripped, so "..report.txt.." is stored as report.txt; with no type
    // and no size, the type comes from the .txt name and the size from the bytes copied.
    Uri text = doc("..report.txt..", null, null);
    // '/' and ':' become '_' and the extension comes from image/png, so "a/b:photo" is stored as
    // a_b_photo.png.
    Uri photo = doc("a/b:photo", "image/png", 3);
    resolver.registerInputStream(text, new ByteArrayInputStream("hello".getBytes()));
    resolver.registerInputStream(photo, new ByteArrayInputStream(new byte[] {1, 2, 3}));

    // Each file goes into a subfolder named after its index in the selection, 0 then 1, so equal
    // names cannot collide.
    String token = result(id, picker, Activity.RESULT_OK, picked(text, photo)).getJSONObject("value").getString("token");

    File dir = new File(exports, token);
    assertEquals("hello", new String(read(new File(dir, "0/report.txt"))));
    assertArrayEquals(new byte[] {1, 2, 3}, read(new File(dir, "1/a_b_photo.png")));
    // org.json escapes '/' as "\/" in its output, so that escape is undone before the manifest
    // text is compared.
    assertEquals("[{\"path\":\"0/report.txt\",\"bytes\":5},{\"path\":\"1/a_b_photo.png\",\"bytes\":3}]",
        new JSONObject(new String(read(new File(dir, "selected-files.json")))).getJSONArray("files").toString().replace("\\/", "/"));
  }

  @Test
  public void pickFilesKeepsTheOpenRequestOnASecondCallAndTheTypesCountSizeAndTotalLimits() throws Exception {
    // A cancelled picker still answers with a value, cancelled true, not with an error.
    String first = send("pickFiles");
    assertTrue(result(first, started(), Activity.RESULT_CANCELED, null).getJSONObject("value").getBoolean("cancelled"));
    String open = send("pickFiles");
    IntentForResult picker = started();
    // A second pickFiles while the picker is open is refused with an error, but the open request
    // stays alive and is answered below.
    assertEquals("请先完成当前文件选择", error("pickFiles"));
    Uri kept = doc("kept.txt", null, 4);
    resolver.registerInputStream(kept, new ByteArrayInputStream("kept".getBytes()));
    String token = result(open, picker, Activity.RESULT_OK, picked(kept)).getJSONObject("value").getString("token");
    assertEquals("kept", new String(read(new File(exports, token + "/0/kept.txt"))));
    // An extension containing a dot, such as tar.gz, is refused before any picker is started.
    assertEquals("文件类型设置无效", error("pickFiles", "extensions", new JSONArray().put("tar.gz")));
    // One more than the limit of 20 that the error names.
    Uri[] many = new Uri[21];
    for (int i = 0; i < many.length; i++) many[i] = doc(i + ".png", null, null);
    assertEquals("一次最多选择 20 个文件，请分批插入", pick(null, many).getString("error"));
    assertEquals("不支持的文件类型：report.txt，请选择 png", pick(new JSONArray().put("png"), doc("report.txt", null, 5)).getString("error"));
    // 31457281 bytes is 30 × 1024 × 1024 + 1, one byte over the limit that applies when png is
    // chosen with jpg.
    assertEquals("big.png 超过 30 MB，请选择较小文件",
        pick(new JSONArray().put("png").put("jpg"), doc("big.png", null, 31457281)).getString("error"));
    // 104857601 bytes is 100 × 1024 × 1024 + 1, one byte over the larger limit that applies when
    // pdf is among the types.
    assertEquals("big.pdf 超过 100 MB，请选择较小文件",
        pick(new JSONArray().put("png").put("pdf"), doc("big.pdf", null, 104857601)).getString("error"));
    // None of the three carries a size in its URI, so the streams registered below supply the
    // bytes the total is counted from.
    Uri[] whole = {doc("a.bin", null, null), doc("b.bin", null, null), doc("c.bin", null, null)};
    long[] sizes = {104857600, 104857600, 1};
    for (int i = 0; i < whole.length; i++) {
      long size = sizes[i];
      resolver.registerInputStreamSupplier(whole[i], () -> zeros(size));
    }
    // 104857600 + 104857600 + 1 = 209715201 bytes, one byte over 200 × 1024 × 1024.
    assertEquals("所选文件总计超过 200 MB，请分批插入", pick(null, whole).getString("error"));
    // Each rejected pick leaves no folder behind, so only the token from the accepted pick
    // remains.
    assertArrayEquals(new String[] {token}, exports.list());
  }

  interface Step {
    /**
     * Hands a test the render's page client, typed as the bridge's own client class so its fields
     * can be read, together with the off-screen WebView.
     */
    void run(LocalExportBridge$render$3 client, WebView view) throws Exception;
  }

  /** Starts a render and plays the page load up to the first readiness poll; returns the id. */
  String render(Step step) throws Exception {
    String id = send("render", "html", "<p>Trip</p>", "title", "Trip: May");
    WebView view = bridge.renderView;
    // The WebView the bridge renders into is separate from the activity's main view, so its client
    // is fetched from that view's shadow.
    LocalExportBridge$render$3 client = (LocalExportBridge$render$3) shadowOf(view).getWebViewClient();
    client.onPageFinished(view, "https://jalrano-export.invalid/");
    // After the page finishes, 150 ms of looper time is run so the first readiness script has been
    // evaluated and is waiting for its callback.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    step.run(client, view);
    return id;
  }

  static void layout(WebView view, boolean ready, boolean bad, int width, int height) {
    // Answers the last readiness script with the JSON it expects: ready, bad, and the layout width
    // and height.
    shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(
        "{\"ready\":" + ready + ",\"bad\":" + bad + ",\"width\":" + width + ",\"height\":" + height + "}");
  }

  /** What the web view does once its visual state is drawn: the capture of the page as `picture`. */
  void capture(LocalExportBridge$render$3 client, Picture picture, int width, int height) throws Exception {
    // capturePicture is overridden so the capture yields the given Picture instead of whatever the
    // shadow WebView would draw.
    WebView shot = new WebView(activity) {
      @Override public Picture capturePicture() { return picture; }
    };
    // The completion callback is built from the client's own state and fired directly with
    // onComplete, as the visual-state callback would be, with the layout width in a JSON object
    // and the expected height beside it.
    new LocalExportBridge$render$3$onPageFinished$poll$1$4(client.finished, bridge, shot, new JSONObject().put("width", width),
        height, client.exportFile, client.fileName, client.mimeType, client.cancelled, client.requestId, client.webViewRef).onComplete(1);
  }

  /** A 360x100 page: red band on top, blue band at the bottom, white between. */
  static Picture note(int height) {
    Picture picture = new Picture();
    Canvas canvas = picture.beginRecording(360, height);
    canvas.drawColor(Color.WHITE);
    Paint paint = new Paint();
    paint.setColor(Color.RED);
    // The bands are 20 px at the top and 10 px at the bottom; at the 3× scale the render test
    // checks, they span 0–60 and 270–300 in a 300 px page.
    canvas.drawRect(0, 0, 360, 20, paint);
    paint.setColor(Color.BLUE);
    canvas.drawRect(0, height - 10, 360, height, paint);
    picture.endRecording();
    return picture;
  }

  @Test
  public void renderDrawsTheNoteIntoALongPngWithPreviewAndManifest() throws Exception {
    List<WebView> views = new ArrayList<>();
    String id = render((client, view) -> {
      views.add(view);
      assertEquals("https://jalrano-export.invalid/", shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
      assertEquals("<p>Trip</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
      // Only one render may be in flight, so a second request is refused while this one waits for
      // layout.
      assertEquals("正在生成另一篇笔记，请稍后重试", error("render", "html", "x", "title", "y"));
      // A not-ready answer makes the bridge poll again; 100 ms later the next poll is answered
      // ready.
      layout(view, false, false, 360, 100);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      layout(view, true, false, 360, 100);
      capture(client, note(100), 360, 100);
    });

    JSONObject value = reply(id).getJSONObject("value");
    // ':' in the title becomes '_', as it does for file names.
    assertEquals("Trip_ May", value.getString("title"));
    assertEquals(1, value.getInt("count"));
    // 360 × 100 is laid out and the page comes back 1080 × 300, three times as wide and tall.
    assertEquals(1080, value.getInt("width"));
    assertEquals(300, value.getInt("height"));
    File dir = new File(exports, value.getString("token"));
    // images.json in the token folder holds exactly the value sent to the page.
    assertEquals(value.toString(), new JSONObject(new String(read(new File(dir, "images.json")))).toString());
    Bitmap page = decode(new File(dir, "page-1.png"));
    assertEquals(1080, page.getWidth());
    assertEquals(300, page.getHeight());
    // y = 30 sits inside the scaled red band (0–60), y = 150 in the white middle, and y = 290
    // inside the blue band (270–300).
    assertEquals(Color.RED, page.getPixel(540, 30));
    assertEquals(Color.WHITE, page.getPixel(540, 150));
    assertEquals(Color.BLUE, page.getPixel(540, 290));
    Bitmap preview = decode(new File(dir, "preview.png"));
    // The preview is half the page, 540 × 150, so the blue pixel at y = 145 maps to y = 290 on the
    // page.
    assertEquals(540, preview.getWidth());
    assertEquals(150, preview.getHeight());
    assertEquals(Color.BLUE, preview.getPixel(270, 145));
    // After success the busy flag is cleared and the render WebView is destroyed and detached, so
    // a new render can start.
    assertFalse(bridge.rendering);
    assertTrue(shadowOf(views.get(0)).wasDestroyCalled());
    assertNull(views.get(0).getParent());
  }

  void assertRenderFails(String message, Step step) throws Exception {
    // Keeps the render view and its export file from inside the step so the cleanup can be checked
    // after the reply.
    List<Object> seen = new ArrayList<>();
    String id = render((client, view) -> {
      seen.add(view);
      seen.add(client.exportFile);
      step.run(client, view);
    });
    assertEquals(message, reply(id).getString("error"));
    assertTrue(shadowOf((WebView) seen.get(0)).wasDestroyCalled());
    // A failed render deletes the file it was writing, destroys its view, and clears the busy
    // flag.
    assertFalse(((File) seen.get(1)).exists());
    assertFalse(bridge.rendering);
  }

  @Test
  public void renderEndsWithAnErrorOnBadImagesHeightsCapturesAndTimeouts() throws Exception {
    // bad true in the readiness answer fails at once, even though ready is true.
    assertRenderFails("笔记中有图片无法解码，请检查原图", (c, view) -> layout(view, true, true, 360, 100));
    // A layout height of 60001 is refused as too long.
    assertRenderFails("笔记过长，请拆分后导出图片", (c, view) -> layout(view, true, false, 360, 60001));
    assertRenderFails("本地图片加载超时，请重新导出", (c, view) -> {
      // 151 not-ready answers spaced 100 ms apart, about 15 s of polling, end in the load-timeout
      // error.
      for (int i = 0; i <= 150; i++) {
        layout(view, false, false, 360, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      }
    });
    // The picture is recorded at height 50 while the layout reported 100, so the capture counts as
    // incomplete.
    assertRenderFails("全文绘制未完成，请重试或拆分笔记", (c, view) -> capture(c, note(50), 360, 100));
    // An empty Picture, never recorded, produces the nothing-drawn error.
    assertRenderFails("未能绘制笔记内容，请重试", (c, view) -> capture(c, new Picture(), 360, 100));
    // With no layout answer at all, 90 s of looper time reaches the render's overall timeout.
    assertRenderFails("图片导出超时，请重试或拆分笔记", (c, view) -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90)));
  }

  @Test
  public void previewReturnsThePageAsADataUri() throws Exception {
    File dir = folder("images.json", "{\"count\":2,\"title\":\"Trip\"}", "page-1.png", new byte[] {1}, "page-2.png", new byte[] {2, 3});
    assertEquals("data:image/png;base64," + Base64.getEncoder().encodeToString(new byte[] {2, 3}),
        ask("preview", "token", dir.getName(), "index", 1).getString("value"));
    // With count 2 in images.json, index 2 is out of range.
    assertEquals("图片页码无效", error("preview", "token", dir.getName(), "index", 2));
    // Once preview.png exists, index 0 returns it instead of page-1.png; the single byte 9 encodes
    // as "CQ==".
    Files.write(new File(dir, "preview.png").toPath(), new byte[] {9});
    assertEquals("data:image/png;base64,CQ==", ask("preview", "token", dir.getName(), "index", 0).getString("value"));
  }

  @Test
  public void albumPublishesThePagesToPicturesJalraNo() throws Exception {
    File dir = folder("images.json", "{\"count\":2,\"title\":\"Trip\"}", "page-1.png", new byte[] {1}, "page-2.png", new byte[] {2});
    ByteArrayOutputStream[] rows = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
    // The two inserted image rows come back as .../1 and .../2, and the test registers a stream
    // for each so the copied bytes can be read.
    for (int i = 0; i < 2; i++) resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1)), rows[i]);

    JSONObject value = ask("album", "token", dir.getName()).getJSONObject("value");

    assertEquals(2, value.getInt("count"));
    assertEquals("Pictures/JalraNo", value.getString("location"));
    assertEquals("[\"" + MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1\",\"" + MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2\"]",
        value.getJSONArray("uris").toString().replace("\\/", "/"));
    assertArrayEquals(new byte[] {1}, rows[0].toByteArray());
    assertArrayEquals(new byte[] {2}, rows[1].toByteArray());
    // Insert index 1 is the second page: title, a timestamp, and a two-digit page number, 02.
    ContentValues inserted = resolver.getInsertStatements().get(1).getContentValues();
    assertTrue(inserted.getAsString("_display_name"), inserted.getAsString("_display_name").matches("Trip-\\d{8}-\\d{6}-\\d{3}-02\\.png"));
    assertEquals("Pictures/JalraNo", inserted.getAsString("relative_path"));
    // Each row is inserted pending and switched to is_pending 0 by an update once its bytes are
    // written.
    assertEquals(1, (int) inserted.getAsInteger("is_pending"));
    assertEquals(0, (int) resolver.getUpdateStatements().get(1).getContentValues().getAsInteger("is_pending"));
  }

  @Test
  public void albumDeletesTheInsertedRowsWhenAPageCannotBeWritten() throws Exception {
    // count says 2 but page-2.png is missing, so writing the second page fails after both rows
    // exist.
    File dir = folder("images.json", "{\"count\":2,\"title\":\"Trip\"}", "page-1.png", new byte[] {1});
    for (int i = 1; i <= 2; i++) resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + i), new ByteArrayOutputStream());
    assertTrue(error("album", "token", dir.getName()).startsWith("保存相册失败："));
    // Both inserted rows are deleted and neither is ever marked as no longer pending.
    assertEquals(2, resolver.getDeletedUris().size());
    assertTrue(resolver.getUpdateStatements().isEmpty());
  }

  @Test
  public void saveArchiveCopiesNotesZipToTheChosenDocument() throws Exception {
    File dir = folder("notes.zip", "zip bytes");
    String id = send("saveArchive", "token", dir.getName(), "fileName", "Trip: May.zip");
    IntentForResult dialog = started();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.intent.getAction());
    assertEquals("application/zip", dialog.intent.getType());
    // The suggested name has ':' replaced with '_', like the render title.
    assertEquals("Trip_ May.zip", dialog.intent.getStringExtra(Intent.EXTRA_TITLE));
    // A document on the primary external volume, whose path the bridge turns into the location
    // label below.
    Uri chosen = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Documents/Trip_ May.zip");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    resolver.registerOutputStream(chosen, out);

    JSONObject value = result(id, dialog, Activity.RESULT_OK, new Intent().setData(chosen)).getJSONObject("value");

    assertEquals("zip bytes", out.toString());
    assertFalse(value.getBoolean("cancelled"));
    assertEquals("Trip_ May.zip", value.getString("name"));
    // The label is built from the primary volume and the Documents folder in the document id.
    assertEquals("内部存储/Documents", value.getString("location"));
    assertEquals(chosen.toString(), value.getString("uri"));
  }

  @Test
  public void saveImageFileCopiesThePngToTheChosenDocument() throws Exception {
    File dir = folder("images.json", "{\"count\":1,\"title\":\"Trip\"}", "page-1.png", new byte[] {7});
    String id = send("saveImageFile", "token", dir.getName());
    IntentForResult dialog = started();
    assertEquals("image/png", dialog.intent.getType());
    assertEquals("Trip.png", dialog.intent.getStringExtra(Intent.EXTRA_TITLE));
    // A document from the downloads provider; its location label comes from the provider, since
    // the id carries no path.
    Uri chosen = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:12");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    resolver.registerOutputStream(chosen, out);

    JSONObject value = result(id, dialog, Activity.RESULT_OK, new Intent().setData(chosen)).getJSONObject("value");

    assertArrayEquals(new byte[] {7}, out.toByteArray());
    assertEquals("Trip.png", value.getString("name"));
    assertEquals("下载", value.getString("location"));
  }

  @Test
  public void savesGoOneAtATimeAndReportCancelMissingFilesAndWriteFailures() throws Exception {
    // With count 2, saveImageFile first packs both pages into images.zip and offers a zip instead
    // of a PNG.
    File dir = folder("images.json", "{\"count\":2,\"title\":\"Trip\"}", "page-1.png", new byte[] {1}, "page-2.png", new byte[] {2});
    String token = dir.getName();
    String id = send("saveImageFile", "token", token);
    IntentForResult dialog = started();
    assertEquals("application/zip", dialog.intent.getType());
    assertEquals("Trip.zip", dialog.intent.getStringExtra(Intent.EXTRA_TITLE));
    try (ZipFile images = new ZipFile(new File(dir, "images.zip"))) {
      List<String> names = new ArrayList<>();
      for (ZipEntry entry : Collections.list(images.entries())) names.add(entry.getName());
      // Entries are named from the title and a two-digit page number, in page order.
      assertEquals(List.of("Trip-01.png", "Trip-02.png"), names);
    }
    // A second save while the dialog is open is refused with an error.
    assertEquals("请先完成当前文件保存", error("saveArchive", "token", token, "fileName", "notes"));
    assertTrue(result(id, dialog, Activity.RESULT_CANCELED, null).getJSONObject("value").getBoolean("cancelled"));
    // This folder has no notes.zip, so saveArchive fails with the expired-export error.
    assertEquals("导出文件已失效，请重新生成", error("saveArchive", "token", token, "fileName", "notes"));
    // A token that is not a plain folder name, here with "../", is refused before any file is
    // touched.
    assertEquals("导出任务无效，请重新生成", error("saveArchive", "token", "../" + token, "fileName", "notes"));

    Files.write(new File(dir, "notes.zip").toPath(), new byte[] {1});
    id = send("saveArchive", "token", token, "fileName", "notes");
    // No stream is registered for this URI, so opening it for writing fails and the error wraps
    // the cause between a fixed prefix and suffix.
    String failure = result(id, started(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/doc"))).getString("error");
    assertTrue(failure, failure.startsWith("保存文件失败：") && failure.endsWith("；请检查空间或重新选择位置"));
  }

  @Test
  public void releaseDeletesTheTokenFolderAndAnswersFalseOtherwise() throws Exception {
    File dir = folder("page-1.png", new byte[] {1});
    // release answers true only when it deleted the folder.
    assertTrue(ask("release", "token", dir.getName()).getBoolean("value"));
    assertFalse(dir.exists());
    JSONObject again = ask("release", "token", dir.getName());
    assertFalse(again.getBoolean("value"));
    // A token that is gone gives false with a null error, not an error reply.
    assertTrue(again.isNull("error"));
    // ".." is refused with false rather than touching the cache directory.
    assertFalse(ask("release", "token", "..").getBoolean("value"));
  }

  @Test
  public void pickImportCopiesTheChosenZipUnderAToken() throws Exception {
    String id = send("pickImport");
    IntentForResult picker = started();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    // The import picker's MIME types include application/zip.
    assertTrue(List.of(picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).contains("application/zip"));
    byte[] zip = zip("notes/a.md");
    Uri uri = doc("backup.zip", null, null);
    resolver.registerInputStream(uri, new ByteArrayInputStream(zip));

    String token = result(id, picker, Activity.RESULT_OK, new Intent().setData(uri)).getJSONObject("value").getString("token");

    // Import archives go under cache/jalrano-imports/<token>/import.zip, apart from the export
    // folders.
    assertArrayEquals(zip, read(new File(activity.getCacheDir(), "jalrano-imports/" + token + "/import.zip")));
  }

  @Test
  public void pickImportKeepsTheOpenRequestOnASecondCallAndRejectsWhatIsNoZip() throws Exception {
    String id = send("pickImport");
    assertTrue(result(id, started(), Activity.RESULT_CANCELED, null).getJSONObject("value").getBoolean("cancelled"));
    id = send("pickImport");
    IntentForResult picker = started();
    assertEquals("请先完成当前文件选择", error("pickImport"));
    // zip() with no names below gives an archive with no entries, used for the empty case.
    byte[] zip = zip("kept.md");
    Uri kept = doc("kept.zip", null, null);
    resolver.registerInputStream(kept, new ByteArrayInputStream(zip));
    String token = result(id, picker, Activity.RESULT_OK, new Intent().setData(kept)).getJSONObject("value").getString("token");
    File imports = new File(activity.getCacheDir(), "jalrano-imports");
    assertArrayEquals(zip, read(new File(imports, token + "/import.zip")));
    Uri text = doc("notes.txt", null, null);
    Uri empty = doc("empty.zip", null, null);
    resolver.registerInputStream(text, new ByteArrayInputStream("not a zip".getBytes()));
    resolver.registerInputStream(empty, new ByteArrayInputStream(zip()));
    id = send("pickImport");
    // Bytes that are not a zip are rejected with the read-failure prefix and the cause after it.
    assertTrue(result(id, started(), Activity.RESULT_OK, new Intent().setData(text)).getString("error").startsWith("读取导入包失败："));
    id = send("pickImport");
    // A zip with no entries gets its own message after the same prefix.
    assertEquals("读取导入包失败：ZIP 内没有文件", result(id, started(), Activity.RESULT_OK, new Intent().setData(empty)).getString("error"));
    // Rejected imports leave no folder behind, only the token of the accepted one.
    assertArrayEquals(new String[] {token}, imports.list());
  }

  @Test
  public void onDestroyStopsTheWorkAndTheNextBridgeClearsDayOldTokenFolders() throws Exception {
    // A render is left running so the destroy below has to cancel it.
    send("render", "html", "<p>Trip</p>", "title", "Trip");
    WebView view = bridge.renderView;
    File stale = folder();
    File fresh = folder();
    // A folder whose name is not a UUID, aged like the stale one, to show that only UUID-named
    // folders are cleared.
    File other = new File(exports, "keep-me");
    other.mkdirs();
    long now = 3 * 86400000L; // the clock the app reads under Robolectric
    SystemClock.setCurrentTimeMillis(now);
    // 25 hours old is past a day; fresh is 1 hour old.
    stale.setLastModified(now - 25 * 3600000L);
    other.setLastModified(now - 25 * 3600000L);
    fresh.setLastModified(now - 3600000L);

    controller.pause().stop().destroy();

    assertTrue(bridge.destroyed);
    // The bridge's executor, the picker's executor and the updater's background executor are all
    // shut down.
    assertTrue(bridge.executor.isShutdown() && bridge.selectedFilesPicker.executor.isShutdown() && bridge.updater.backgroundExecutor.isShutdown());
    assertTrue(shadowOf(view).wasDestroyCalled());
    assertNull(view.getParent());
    assertNull(activity.exportBridge);
    // 90 s is past the render timeout, yet no reply event is sent to the page after destroy.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
    String last = shadowOf(activity.webView).getLastEvaluatedJavascript();
    assertFalse(last, last != null && last.startsWith(EVENT));

    // A new activity and bridge are built in the same cache directory.
    launch();
    // Waiting on the new bridge's executor lets its startup sweep of old token folders finish.
    bridge.executor.submit(() -> {}).get();
    assertFalse(stale.exists());
    // Only the stale UUID folder is deleted; the fresh one and keep-me are kept.
    assertTrue(fresh.exists() && other.exists());
  }

  @Test
  public void requestsAreAnsweredWithAnErrorForUnknownActionsOversizeTextAndBadIds() throws Exception {
    // An action the bridge does not know gets an error reply, not an exception.
    assertEquals("不支持的本地导出操作", error("print"));
    // 33554433 characters is 32 × 1024 × 1024 + 1, over the size limit; the text is not parsed, so
    // the reply carries an empty id.
    bridge.request("x".repeat(33554433));
    assertEquals("笔记过大，请拆分后导出", reply("").getString("error"));
    // An empty id is refused with the generic failed-requirement message.
    bridge.request("{\"id\":\"\",\"action\":\"release\"}");
    assertEquals("Failed requirement.", reply("").getString("error"));
    // A 101-character id is refused the same way, and the reply still echoes that id.
    String longId = "i".repeat(101);
    bridge.request("{\"id\":\"" + longId + "\",\"action\":\"release\"}");
    assertEquals("Failed requirement.", reply(longId).getString("error"));
  }
}
