/*
 * Robolectric tests that feed share intents to ShareReceiverActivity, MainActivity and
 * ShareIntake, then read back the JSON queue kept in the "jalrano_android_share" preferences.
 * Helpers build plain-text ACTION_SEND intents and register content URIs on the shadow content
 * resolver, optionally with a name and size cursor. They also list the copies written under
 * files/jalrano-shares. The tests check how entries are built (trimmed text, attachments,
 * warnings), how the page drains and restores them through the JavaScript bridge, and how the
 * queue is capped.
 */
package com.jalrano.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Shares from other apps: the share sheet's target, MainActivity given a share, and the queue's rules. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
  /**
   * MainActivity is expected to evaluate exactly this script in the WebView once a share is
   * queued; the tests compare it with the WebView's last evaluated JavaScript.
   */
  static final String SHARE_EVENT = "window.dispatchEvent(new CustomEvent('jalrano-android-share'))";
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Entries live here as one JSON array under "pending_shares"; the tests read index 0 as the
   * share they just made, so they rely on the queue being empty when each test starts.
   */
  final SharedPreferences queue = app.getSharedPreferences("jalrano_android_share", 0);

  /**
   * A missing key yields "[]", so an empty queue parses to a zero-length array instead of failing.
   */
  JSONArray pending() throws Exception {
    return new JSONArray(queue.getString("pending_shares", "[]"));
  }

  /**
   * The shape other apps send for a text share; tests chain more extras onto it.
   */
  static Intent send(String text) {
    return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
  }

  /**
   * Registers the given stream under a content URI. With displayName null no cursor is set, so the
   * code under test sees no name or size and must fall back, as in the first test, where "a"
   * becomes "分享文件" with size 3 taken from the bytes copied.
   */
  Uri file(String name, InputStream content, String displayName, Long size) {
    Uri uri = Uri.parse("content://files.test/" + name);
    shadowOf(app.getContentResolver()).registerInputStream(uri, content);
    if (displayName != null) {
      RoboCursor cursor = new RoboCursor();
      cursor.setColumnNames(Arrays.asList("_display_name", "_size"));
      cursor.setResults(new Object[][] {{displayName, size}});
      shadowOf(app.getContentResolver()).setCursor(uri, cursor);
    }
    return uri;
  }

  /**
   * listFiles gives null when the folder was never created, so that case is mapped to an empty
   * array and length checks still work.
   */
  File[] copies() {
    File[] files = new File(app.getFilesDir(), "jalrano-shares").listFiles();
    return files == null ? new File[0] : files;
  }

  /**
   * Polls up to 250 rounds of 20 ms (about 5 s), each sleeping and then draining the main looper
   * so the intake's posted toast and finish() can run; it returns the text of the latest toast.
   */
  String shareSheet(Intent intent) throws Exception {
    Activity receiver = Robolectric.buildActivity(ShareReceiverActivity.class, intent).setup().get();
    for (int i = 0; i < 250 && !receiver.isFinishing(); i++) { // intake runs on its own thread
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(receiver.isFinishing());
    return ShadowToast.getTextOfLatestToast();
  }

  /**
   * A single share carries padded text, HTML, a padded subject and one file given both as
   * EXTRA_STREAM and in ClipData. The test expects trimmed fields, kind "share", background true,
   * and only one attachment, because the repeated URI is taken once.
   */
  @Test
  public void shareSheetQueuesTextHtmlSubjectAndFileThenToastsAndFinishes() throws Exception {
    Uri uri = file("a", new ByteArrayInputStream("abc".getBytes()), null, null);
    Intent intent = send(" hello ").putExtra(Intent.EXTRA_HTML_TEXT, "<b>hello</b>")
        .putExtra(Intent.EXTRA_SUBJECT, " Subject ").putExtra(Intent.EXTRA_STREAM, uri);
    intent.setClipData(ClipData.newRawUri("", uri)); // the same file again
    assertEquals("已收进织记，打开应用后自动整理", shareSheet(intent));
    JSONObject share = pending().getJSONObject(0);
    assertEquals("hello|<b>hello</b>|Subject|text/plain|share|true", share.getString("text") + "|" + share.getString("html")
        + "|" + share.getString("subject") + "|" + share.getString("mimeType") + "|" + share.getString("kind") + "|"
        + share.getBoolean("background"));
    JSONArray attachments = share.getJSONArray("attachments");
    assertEquals(1, attachments.length());
    JSONObject copy = attachments.getJSONObject(0);
    // No cursor was registered, so the name is the fallback and the size, 3, is the byte count
    // copied; the type comes from the intent's text/plain.
    assertEquals("分享文件|text/plain|3", copy.getString("name") + "|" + copy.getString("mimeType") + "|" + copy.getLong("size"));
    // The stored path points at the private copy, which holds the same bytes as the shared stream.
    assertEquals("abc", new String(Files.readAllBytes(new File(copy.getString("path")).toPath())));

    // A subject alone counts as nothing to collect: the sheet says so, still finishes, and the
    // queue stays at one entry.
    assertEquals("没有可以收集的内容", shareSheet(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, "only")));
    assertEquals(1, pending().length());
  }

  /**
   * A share that launches MainActivity is queued with background false and announced to the page.
   * The bridge hands out one entry per take and "" once empty. A restored entry is the next one
   * taken. A later intent to the running activity is handled the same way, and a value under the
   * older single "pending_share" key is still handed out once.
   */
  @Test
  public void mainActivityTakesSharesAndThePageTakesAndRestoresThem() throws Exception {
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, send("first")).setup();
    // Lets main-thread work posted up to 300 ms ahead run before the event is checked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    ShadowWebView web = shadowOf(main.get().webView);
    assertEquals(SHARE_EVENT, web.getLastEvaluatedJavascript());
    MainActivity.AndroidShareBridge page = (MainActivity.AndroidShareBridge) web.getJavascriptInterface("JalraNoAndroidShare");
    String first = page.takePendingShare();
    assertEquals("first", new JSONObject(first).getString("text"));
    assertFalse(new JSONObject(first).getBoolean("background"));
    page.restorePendingShare(first);
    assertEquals(first, page.takePendingShare());
    assertEquals("", page.takePendingShare());

    main.get().webView.evaluateJavascript("", null); // so that only a new event can match below
    main.newIntent(send("second"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(SHARE_EVENT, web.getLastEvaluatedJavascript());
    assertEquals("second", new JSONObject(page.takePendingShare()).getString("text"));
    queue.edit().putString("pending_share", "{\"text\":\"legacy\"}").commit(); // an older version's single share
    // The legacy value comes back exactly as stored, and the next take gives "", so reading it
    // also consumes it.
    assertEquals("{\"text\":\"legacy\"}", page.takePendingShare());
    assertEquals("", page.takePendingShare());
  }

  /**
   * Four files go straight through ShareIntake. The cap of three drops "fourth" with the first
   * warning. "big" declares 25 << 20 = 26214400 bytes in its cursor and is refused by size.
   * "endless" has no cursor, so it can only be stopped while copying, and its partial copy must be
   * removed. Only "small" remains.
   */
  @Test
  public void filesAreLimitedToThreeOf20MbEachFailureWarned() throws Exception {
    // This stream never returns -1, so only a byte limit applied during the copy can end reading
    // it.
    InputStream endless = new InputStream() {
      @Override
      public int read() {
        return 0;
      }

      @Override
      public int read(byte[] b, int off, int len) {
        return len;
      }
    };
    ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(
        file("small", new ByteArrayInputStream("abc".getBytes()), "a/b:c.txt", 3L),
        file("big", new ByteArrayInputStream(new byte[1]), "big.mp4", 25L << 20),
        file("endless", endless, null, null),
        file("fourth", new ByteArrayInputStream(new byte[1]), null, null)));
    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    assertTrue(ShareIntake.INSTANCE.handleShareIntent(app, intent, "pkg", true));
    JSONObject share = pending().getJSONObject(0);
    assertEquals("[\"每次最多接收 3 个文件，已保留前 3 个\",\"big.mp4 超过 20 MB，未导入\",\"分享文件 超过 20 MB，未导入\"]",
        share.getJSONArray("warnings").toString());
    JSONObject copy = share.getJSONArray("attachments").getJSONObject(0);
    assertEquals("a/b:c.txt", copy.getString("name"));
    // The stored name keeps "a/b:c.txt" as given, while the file on disk replaces the slash and
    // colon with underscores.
    assertTrue(copy.getString("path").endsWith("-a_b_c.txt"));
    assertEquals(1, share.getJSONArray("attachments").length());
    assertEquals(1, copies().length); // the cut-off copy is deleted

    // PROCESS_TEXT's selected text becomes a second entry, appended after the file share.
    Intent processText = new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "picked");
    assertTrue(ShareIntake.INSTANCE.handleShareIntent(app, processText, "pkg", true));
    assertEquals("picked", pending().getJSONObject(1).getString("text"));
    // ACTION_VIEW is not taken even when it carries text, and a null intent is refused too; both
    // return false and queue nothing.
    assertFalse(ShareIntake.INSTANCE.handleShareIntent(app, new Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_TEXT, "x"),
        "pkg", true));
    assertFalse(ShareIntake.INSTANCE.handleShareIntent(app, null, "pkg", true));
  }

  @Test
  public void aFileUriIntoTheAppsOwnDataIsWarnedAndNotCopied() throws Exception {
    File own = new File(app.getFilesDir(), "own.txt");
    File outside = File.createTempFile("outside", ".txt");
    outside.deleteOnExit();
    Files.write(own.toPath(), new byte[1]);
    Files.write(outside.toPath(), new byte[1]);
    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(
        Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(own), Uri.fromFile(outside))));
    assertTrue(ShareIntake.INSTANCE.handleShareIntent(app, intent, "pkg", true));
    JSONObject share = pending().getJSONObject(0);
    assertEquals("[\"无法读取 分享文件\"]", share.getJSONArray("warnings").toString());
    assertEquals(1, share.getJSONArray("attachments").length()); // the file outside is still taken
  }

  /**
   * The queue is pre-filled to 100 entries, and only id "0" names a real file. Adding a quick note
   * drops that oldest entry, keeps 100 with the note last, and deletes the file its attachment
   * path pointed to.
   */
  @Test
  public void queueKeepsTheNewest100AndDeletesTheDroppedFiles() throws Exception {
    File oldCopy = new File(app.getFilesDir(), "old.txt");
    Files.write(oldCopy.toPath(), new byte[1]);
    JSONArray full = new JSONArray();
    for (int i = 0; i < 100; i++) {
      full.put(new JSONObject().put("id", "" + i)
          .put("attachments", new JSONArray().put(new JSONObject().put("path", i == 0 ? oldCopy.getPath() : ""))));
    }
    queue.edit().putString("pending_shares", full.toString()).commit();
    assertTrue(ShareIntake.INSTANCE.addQuickNote(app, "newest"));
    JSONArray kept = pending();
    assertEquals(100, kept.length());
    assertEquals("1", kept.getJSONObject(0).getString("id"));
    assertEquals("newest", kept.getJSONObject(99).getString("text"));
    assertFalse(oldCopy.exists());
  }
}
