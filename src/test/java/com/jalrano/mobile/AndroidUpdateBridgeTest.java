/*
 * Sends update actions through the JalraNoLocalExport bridge exactly as the page does and parses
 * the result events it dispatches. The @Before step starts a local HTTP server over the served
 * map, and points the updater at it through a system property only while MainActivity is built. It
 * then signs the installed package, records what the package manager reports for the downloaded
 * archive, and publishes a manifest for channel test at version code 2. The tests cover the
 * version check, download verification, the install intent and the unknown-sources permission.
 */
package com.jalrano.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** The updater through the page's JalraNoLocalExport.request, against an update server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AndroidUpdateBridgeTest {
  private static final String APK = "SampleNote-1.2.3-arm64-v8a-test.apk";
  /**
   * Maps a request path, without its leading slash, to the response body. It is a concurrent map
   * because the server's handler thread reads it while the tests replace entries.
   */
  private final Map<String, byte[]> served = new ConcurrentHashMap<>();
  /**
   * These bytes are filled from a seeded Random, so the APK body and its SHA-256 in the manifest
   * are the same on every run.
   */
  private final byte[] apk = new byte[5000];
  /**
   * The installed app's signer. An archive that reports any other signer must be refused.
   */
  private final Signature signer = new Signature("0a0b0c");
  private HttpServer server;
  private MainActivity activity;
  private LocalExportBridge bridge;
  private ShadowPackageManager packages;
  private File part;
  private int calls;

  @Before
  public void setUp() throws Exception {
    // FileProvider keeps the roots it resolved per process; each test here has a new data folder
    ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    // Port 0 lets the system pick a free port, which is read back to build the base URL.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = served.get(exchange.getRequestURI().getPath().substring(1));
      // A length of -1 tells HttpServer that the 404 carries no body.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
    // The property is cleared in finally so it cannot leak into later tests even when building the
    // activity fails.
    System.setProperty("jalrano.update.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    try {
      activity = Robolectric.buildActivity(MainActivity.class,
          new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
      // This runs the main-looper tasks that onCreate posted, so the web view and its bridges
      // exist before the bridge is looked up.
      shadowOf(Looper.getMainLooper()).idle();
    } finally {
      System.clearProperty("jalrano.update.baseUrl");
    }
    bridge = (LocalExportBridge) shadowOf(activity.webView).getJavascriptInterface("JalraNoLocalExport");
    shadowOf(activity).clearNextStartedActivities();
    packages = shadowOf(activity.getPackageManager());
    PackageInfo installed = packages.getInternalMutablePackageInfo(activity.getPackageName());
    installed.signingInfo = signedBy(signer);
    packages.setCanRequestPackageInstalls(true);
    // The temporary download path. The tests check that it is gone after both success and failure.
    part = new File(bridge.updater.getCacheDir(), "download.part.apk");
    // Archive version code 2 and the installed signer match the default manifest, so a download
    // succeeds until a test changes either one.
    archive(2, signer);
    new Random(7).nextBytes(apk);
    served.put(APK, apk);
    manifest("test", 2);
  }

  @After
  public void tearDown() {
    server.stop(0);
    // Stops the updater's background threads so they do not outlive the test.
    bridge.updater.backgroundExecutor.shutdownNow();
  }

  private static SigningInfo signedBy(Signature signature) {
    SigningInfo info = new SigningInfo();
    shadowOf(info).setSignatures(new Signature[] {signature});
    return info;
  }

  /** What the package manager reads from the downloaded archive, at the part path and the kept path. */
  private void archive(long code, Signature signature) {
    PackageInfo info = new PackageInfo();
    info.packageName = activity.getPackageName();
    info.versionName = "1.2.3";
    info.setLongVersionCode(code);
    info.signingInfo = signedBy(signature);
    // The same info is registered for both the part path and the kept path, so the package manager
    // answers whichever path the updater inspects.
    packages.setPackageArchiveInfo(part.getAbsolutePath(), info);
    packages.setPackageArchiveInfo(bridge.updater.apkFile.getAbsolutePath(), info);
  }

  private void manifest(String channel, long code) throws Exception {
    // BigInteger with signum 1 reads the digest as unsigned, and %064x zero-pads it, so a leading
    // zero byte still gives 64 hex digits.
    String sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
    // The ABI comes from the device's first supported ABI, and the size comes from the APK array,
    // so only the channel and version code differ between calls.
    served.put("latest.android.json", String.format("{\"schema\":1,\"channel\":\"%s\",\"packageName\":\"%s\","
        + "\"version\":\"1.2.3\",\"versionCode\":%d,\"minSdk\":24,\"abi\":\"%s\",\"file\":\"%s\",\"sha256\":\"%s\","
        + "\"size\":%d,\"notes\":\"Faster sync\"}", channel, activity.getPackageName(), code, Build.SUPPORTED_ABIS[0],
        APK, sha256, apk.length).getBytes(UTF_8));
  }

  /** Sends the request as the page does and returns the result event's detail. */
  private JSONObject request(String action) throws Exception {
    String id = "u" + ++calls;
    bridge.request("{\"id\":\"" + id + "\",\"action\":\"" + action + "\"}");
    // Waiting on an empty task is used as a barrier behind the request's background work; idling
    // the main looper then runs the result dispatch.
    bridge.updater.backgroundExecutor.submit(() -> { }).get();
    shadowOf(Looper.getMainLooper()).idle();
    String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
    assertTrue(script, script.startsWith("window.dispatchEvent(new CustomEvent('jalrano-local-export-result',{detail:"));
    // Skips the 7 characters of "detail:" and drops the last three characters, which close the
    // options object, the CustomEvent and dispatchEvent, leaving only the JSON detail.
    JSONObject detail = new JSONObject(script.substring(script.indexOf("detail:") + 7, script.length() - 3));
    assertEquals(id, detail.getString("id"));
    return detail;
  }

  private Object value(String action) throws Exception {
    JSONObject detail = request(action);
    // A successful reply has a null error, and a failed one a null value; the two helpers assert
    // whichever side they expect.
    assertTrue(detail.toString(), detail.isNull("error"));
    return detail.get("value");
  }

  private String error(String action) throws Exception {
    JSONObject detail = request(action);
    assertTrue(detail.isNull("value"));
    return detail.getString("error");
  }

  @Test
  public void checkRepliesTheNewerReleaseElseNullAndDropsAStaleDownload() throws Exception {
    JSONObject release = (JSONObject) value("updateCheck");
    assertEquals("1.2.3", release.getString("version"));
    assertEquals("Faster sync", release.getString("notes"));
    assertEquals(apk.length, release.getLong("bytes"));

    // A manifest at version code 1 is not offered as an update, and the APK already kept on disk
    // is deleted as stale.
    manifest("test", 1);
    bridge.updater.apkFile.getParentFile().mkdirs();
    Files.write(bridge.updater.apkFile.toPath(), apk);
    assertEquals(JSONObject.NULL, value("updateCheck"));
    assertFalse(bridge.updater.apkFile.exists());
  }

  @Test
  public void checkRefusesAnotherChannelAndAnHttpError() throws Exception {
    manifest("beta", 2);
    assertEquals("更新清单与当前安装渠道不匹配", error("updateCheck"));
    served.remove("latest.android.json");
    assertEquals("更新服务器暂不可用（HTTP 404）", error("updateCheck"));
  }

  @Test
  public void downloadKeepsTheCheckedApk() throws Exception {
    value("updateCheck");
    assertEquals(true, value("updateDownload"));
    assertArrayEquals(apk, Files.readAllBytes(bridge.updater.apkFile.toPath()));
    assertFalse(part.exists());
  }

  @Test
  public void downloadRefusesAWrongHashAnOversizeBodyAnOlderArchiveAndAnotherSigner() throws Exception {
    value("updateCheck");
    byte[] changed = apk.clone();
    // Flipping one bit keeps the length the same but changes the SHA-256.
    changed[0] ^= 1;
    served.put(APK, changed);
    assertEquals("更新包校验失败，请重新下载", error("updateDownload"));
    // One extra byte makes the body larger than the manifest's size.
    served.put(APK, Arrays.copyOf(apk, apk.length + 1));
    assertEquals("更新包大小与清单不符", error("updateDownload"));
    served.put(APK, apk);
    // The archive now reports version code 1 against the manifest's 2.
    archive(1, signer);
    assertEquals("更新包与清单或当前安装不匹配", error("updateDownload"));
    archive(2, new Signature("0d0e0f"));
    assertEquals("更新包签名与已安装版本不一致", error("updateDownload"));
    // After all four failures, neither the kept APK nor the part file is left behind.
    assertFalse(bridge.updater.apkFile.exists());
    assertFalse(part.exists());
  }

  @Test
  public void installOpensTheSystemInstallerElseRepliesFalse() throws Exception {
    value("updateCheck");
    value("updateDownload");
    assertEquals(true, value("updateInstall"));
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    // The installer is handed a FileProvider content URI with a read grant, not a file path.
    assertEquals("content://com.jalrano.mobile.fileprovider/android_update/SampleNote-update.apk", install.getDataString());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    // Without permission to request installs, the reply is false and no activity is started.
    packages.setCanRequestPackageInstalls(false);
    assertEquals(false, value("updateInstall"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void permissionRepliesTrueWhenAllowedElseOpensTheSettingsScreen() throws Exception {
    assertEquals(true, value("updatePermission"));
    packages.setCanRequestPackageInstalls(false);
    assertEquals(false, value("updatePermission"));
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    // The settings screen is opened for this app's own package URI.
    assertEquals("package:com.jalrano.mobile", settings.getDataString());
  }
}
