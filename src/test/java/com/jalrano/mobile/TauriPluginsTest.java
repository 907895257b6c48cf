/*
 * Launches MainActivity so its plugins register with PluginManager, then calls them via runCommand
 * with JSON argument strings and drains the main looper so that answers posted there complete the
 * returned futures. The biometric tests drive the prompt through Robolectric's shadows. They check
 * the key kept in AndroidKeyStore under "jalrano-app-lock-" plus the key id, and how each prompt
 * outcome maps to a result string. The fs tests open file descriptors for FileProvider content
 * URIs and asset URIs and read them back from /proc.
 */
package com.jalrano.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.IBiometricServiceReceiver;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import androidx.core.content.FileProvider;

import app.tauri.plugin.JSObject;
import app.tauri.plugin.PluginManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** The plugins as the Rust core stand-in loads them at start, run through PluginManager.runCommand. */
@RunWith(RobolectricTestRunner.class)
public class TauriPluginsTest {
  /**
   * 32 hex characters; the three-character "abc" in the refusal test is rejected as malformed.
   */
  static final String KEY = "0123456789abcdef0123456789abcdef";
  ActivityController<MainActivity> controller;

  @Before
  public void launch() {
    PluginManager.activity = null; // else an earlier test's activity, never destroyed, keeps it
    ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear(); // roots of an earlier test's data folder
    // Static like PluginManager.activity, so it is emptied before the new activity is set up.
    PluginManager.plugins.clear();
    controller = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    // Runs the start-up work the activity posted to the main looper before any test command is
    // sent.
    idle();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * The future is returned whether or not it is done; a command waiting on a biometric prompt
   * stays incomplete until succeed() or an error ends the session.
   */
  static CompletableFuture<JSObject> run(String plugin, String command, String args) {
    CompletableFuture<JSObject> answer = PluginManager.INSTANCE.runCommand(plugin, command, args);
    idle();
    return answer;
  }

  /**
   * enroll picks the enrolment prompt or the unlock prompt, whose titles the tests check.
   */
  static CompletableFuture<JSObject> authenticate(boolean enroll) {
    return run("app-lock-biometric", "authenticate", "{\"keyId\":\"" + KEY + "\",\"enroll\":" + enroll + "}");
  }

  /**
   * Answers "pending" for an unfinished future; optString gives "" when the answer has no
   * "result".
   */
  static String result(CompletableFuture<JSObject> answer) {
    idle();
    return answer.isDone() ? answer.join().optString("result") : "pending";
  }

  /** One prompt: null = the user authenticates, else the prompt ends with that error code. */
  static String attempt(boolean enroll, Integer error) throws RemoteException {
    CompletableFuture<JSObject> answer = authenticate(enroll);
    if (error == null) {
      succeed();
    } else {
      // Ends the shown prompt's session with this error code, which reaches the plugin as an
      // authentication error.
      ShadowBiometricPrompt.authenticateCurrentSessionWithError(error, "error");
    }
    return result(answer);
  }

  /**
   * The system's answer to a recognised finger, through the prompt's own receiver: the shadow's
   * authenticateCurrentSessionSuccessfully() drops the CryptoObject the framework keeps.
   */
  static void succeed() throws RemoteException {
    ReflectionHelpers.<IBiometricServiceReceiver>getField(ShadowBiometricPrompt.getCurrentPrompt(),
        "mBiometricServiceReceiver").onAuthenticationSucceeded(BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
  }

  static boolean keyExists() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    // AndroidKeyStore takes a null load parameter; afterwards containsAlias shows whether the
    // plugin left its key.
    store.load(null);
    return store.containsAlias("jalrano-app-lock-" + KEY);
  }

  @Test
  public void availabilityFollowsTheBiometricManager() {
    ShadowBiometricManager manager = Shadow.extract(controller.get().getSystemService(BiometricManager.class));
    // With the shadow's defaults the manager reports it can authenticate.
    assertEquals("available", result(run("app-lock-biometric", "availability", "{}")));
    manager.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED); // the shadow answers this code
    assertEquals("notEnrolled", result(run("app-lock-biometric", "availability", "{}")));
    // With the type reset to 0 and authentication turned off, the answer falls to "unavailable".
    manager.setAuthenticatorType(0);
    manager.setCanAuthenticate(false);
    assertEquals("unavailable", result(run("app-lock-biometric", "availability", "{}")));
  }

  @Test
  public void enrolUnlockAndRemoveKey() throws Exception {
    CompletableFuture<JSObject> enrol = authenticate(true);
    // The key already exists while the enrolment prompt is still open, before the user has
    // authenticated.
    assertTrue(keyExists());
    assertEquals("开启 JalraNo 指纹解锁", ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());
    succeed();
    assertEquals("verified", result(enrol));

    controller.recreate(); // a rotation: the plugins now run on the new activity
    idle();
    CompletableFuture<JSObject> unlock = authenticate(false);
    assertEquals("解锁 JalraNo", ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());
    succeed();
    assertEquals("verified", result(unlock));
    // An unlock uses the key and leaves it in place.
    assertTrue(keyExists());

    // removeKey completes at once, with no prompt.
    assertTrue(run("app-lock-biometric", "removeKey", "{\"keyId\":\"" + KEY + "\"}").isDone());
    assertFalse(keyExists());
    // With the key gone, an unlock reports "invalidated" instead of showing a prompt to verify.
    assertEquals("invalidated", result(authenticate(false)));
  }

  @Test
  public void promptErrorsMapToResultsAndDropTheKeyWhereTheCodeSays() throws Exception {
    // A user cancel during enrolment gives "cancelled" and leaves no key, as the next line checks.
    assertEquals("cancelled", attempt(true, BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED));
    assertFalse(keyExists()); // a failed enrolment leaves no key
    assertEquals("verified", attempt(true, null));
    assertEquals("cancelled", attempt(false, BiometricPrompt.BIOMETRIC_ERROR_CANCELED));
    // Hardware being unavailable maps to "unavailable" and keeps the key.
    assertEquals("unavailable", attempt(false, BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE));
    assertTrue(keyExists());
    // No enrolled biometrics maps to "invalidated" and deletes the key.
    assertEquals("invalidated", attempt(false, BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS));
    assertFalse(keyExists());
  }

  @Test
  public void authenticateRefusesAMalformedKeyIdAPendingPromptAndAnAppNotInFront() throws Exception {
    assertEquals("unavailable", result(run("app-lock-biometric", "authenticate", "{\"keyId\":\"abc\"}")));
    CompletableFuture<JSObject> first = authenticate(true);
    // A second request while the first prompt is open is refused, and the first one still
    // completes normally.
    assertEquals("unavailable", result(authenticate(false)));
    succeed();
    assertEquals("verified", result(first));
    // Once the activity is paused, the app is not in front, so authenticate answers "unavailable".
    controller.pause();
    assertEquals("unavailable", result(authenticate(false)));
  }

  @Test
  @Config(shadows = ShadowDetachFd.class)
  public void getFileDescriptorOpensContentAndAssetUris() throws Exception {
    // getUriForFile throws unless the provider's configured paths cover this folder, so the file
    // is placed under the cache's android-update folder.
    File shared = new File(controller.get().getCacheDir(), "android-update/shared.txt");
    shared.getParentFile().mkdirs();
    Files.write(shared.toPath(), "content bytes".getBytes(StandardCharsets.UTF_8));
    String uri = FileProvider.getUriForFile(controller.get(), "com.jalrano.mobile.fileprovider", shared).toString();
    assertArrayEquals("content bytes".getBytes(StandardCharsets.UTF_8), readFd(uri));

    // a compressed framework asset (the app has none of its own): openFd fails, the copy is served
    try (InputStream in = controller.get().getAssets().open("geoid_map/README.md")) {
      assertArrayEquals(in.readAllBytes(), readFd("asset://localhost/geoid_map/README.md"));
    }

    // A missing asset makes the future fail, and get() wraps the FileNotFoundException in an
    // ExecutionException.
    ExecutionException missing = assertThrows(ExecutionException.class,
        () -> run("fs", "getFileDescriptor", "{\"uri\":\"asset://localhost/none.txt\",\"mode\":\"r\"}").get());
    assertTrue(missing.getCause() instanceof FileNotFoundException);
  }

  /**
   * Robolectric 4.18.1 stops in ParcelFileDescriptor.detachFd on SDK 35 (IoUtils.acquireRawFd calls
   * FileDescriptor.getOwnerId$, which no JVM has): this shadow hands out the descriptor's number
   * and, as detaching does, keeps it open.
   */
  @Implements(ParcelFileDescriptor.class)
  public static class ShadowDetachFd extends ShadowParcelFileDescriptor {
    /**
     * Holds every shadow whose descriptor was detached, keeping them referenced for the rest of
     * the run.
     */
    static final List<ShadowDetachFd> DETACHED = new ArrayList<>();

    @Implementation
    protected int detachFd() {
      DETACHED.add(this);
      return getFd();
    }
  }

  /**
   * The plugin runs in this JVM, so the returned fd number belongs to this process and can be read
   * through Linux's /proc/self/fd.
   */
  static byte[] readFd(String uri) throws Exception {
    int fd = run("fs", "getFileDescriptor", "{\"uri\":\"" + uri + "\",\"mode\":\"r\"}").get().getInt("fd");
    return Files.readAllBytes(Paths.get("/proc/self/fd/" + fd));
  }
}
