/*
 * Exercises the chrome client and page plumbing installed on MainActivity's WebView. JavaScript
 * alerts, confirms and prompts are answered through AlertDialogs, and page media requests are
 * mapped to Android runtime permissions. The file chooser is routed through activity results,
 * lifecycle events are forwarded to plugins in the global PluginManager, and page callbacks, ipc
 * messages and HTML loads are exercised too. launch() gives each test a freshly started activity
 * and its chrome client, and the results list keeps every JsPromptResult in call order so one
 * assertion can check all the answers.
 */
package com.jalrano.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The page's dialogs, permission requests and file chooser through the chrome client WryActivity installs. */
@RunWith(RobolectricTestRunner.class)
public class PageChromeTest {
  static final String AUDIO = "android.permission.RECORD_AUDIO";
  static final String CAMERA = "android.permission.CAMERA";
  ActivityController<MainActivity> controller;
  MainActivity activity;
  RustWebView page;
  RustWebChromeClient chrome;
  /**
   * Filled by result() in the order the dialogs are opened; the final assertion depends on that
   * order.
   */
  final List<JsPromptResult> results = new ArrayList<>();

  @Before
  public void launch() {
    controller = MainActivityTest.start();
    activity = controller.get();
    page = (RustWebView) activity.webView;
    chrome = (RustWebChromeClient) shadowOf(page).getWebChromeClient();
  }

  /**
   * Each result gets a receiver that does nothing; its outcome is read afterwards from the result
   * and its shadow.
   */
  JsPromptResult result() {
    results.add(new JsPromptResult(r -> { }));
    return results.get(results.size() - 1);
  }

  /** Presses a button of the open dialog, or cancels it (0). */
  static void answer(int button) {
    // Acts on the newest dialog and then idles the looper so the click or cancel handler has
    // answered the page before the next call.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (button == 0) {
      dialog.cancel();
    } else {
      dialog.getButton(button).performClick();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void alertConfirmAndPromptAnswerThePage() {
    chrome.onJsAlert(page, WryActivity.START_URL, "Saved", result());
    assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    answer(AlertDialog.BUTTON_POSITIVE);
    chrome.onJsAlert(page, WryActivity.START_URL, "Saved", result());
    answer(0);
    // Confirm and prompt each get a positive press, a negative press and a cancel, in that order.
    int[] confirmPresses = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, 0};
    for (int press : confirmPresses) {
      chrome.onJsConfirm(page, WryActivity.START_URL, "Delete?", result());
      answer(press);
    }
    for (int press : confirmPresses) {
      chrome.onJsPrompt(page, WryActivity.START_URL, "Name?", "  hi \n", result());
      answer(press);
    }
    List<String> answers = new ArrayList<>();
    for (JsPromptResult result : results) {
      // Robolectric's JsResult records cancel() instead of answering
      answers.add(shadowOf(result).wasCancelled() ? "cancel" : result.getResult() + " " + result.getStringResult());
    }
    // In order: alert OK gives "true null" and alert cancel gives cancel. Confirm OK gives "true
    // null", while its negative press and its cancel both give cancel. Prompt OK returns the
    // default text trimmed from "  hi \n" to "hi", while its negative press and its cancel give
    // cancel.
    assertEquals(List.of("true null", "cancel", "true null", "cancel", "cancel", "true hi", "cancel", "cancel"), answers);
  }

  /**
   * A stub page request that records whether the client granted or denied it; its origin is always
   * the app's start URL.
   */
  static final class Request extends PermissionRequest {
    final String[] resources;
    String outcome;

    Request(String... resources) {
      this.resources = resources;
    }

    @Override
    public Uri getOrigin() {
      return Uri.parse(WryActivity.START_URL);
    }

    @Override
    public String[] getResources() {
      return resources;
    }

    @Override
    public void grant(String[] granted) {
      outcome = "granted";
    }

    @Override
    public void deny() {
      outcome = "denied";
    }
  }

  /** Asks for the request's permissions and answers Android's dialog with the given grants. */
  Request ask(int[] grants, String... resources) {
    Request request = new Request(resources);
    chrome.onPermissionRequest(request);
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    if (grants != null) {
      activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants);
    }
    return request;
  }

  @Test
  public void pagePermissionsAreGrantedOnlyWhenAndroidGrantsThemAll() {
    // Audio capture maps to RECORD_AUDIO and video capture to CAMERA, asked in that order. One
    // refusal (-1) out of two is enough to deny the whole request.
    Request both = ask(new int[] {0, -1}, PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    assertArrayEquals(new String[] {AUDIO, CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    assertEquals("denied", both.outcome);
    assertEquals("granted", ask(new int[] {0, 0}, PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE).outcome);
    // With RECORD_AUDIO already held, the request is granted with no Android dialog answered.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AUDIO);
    assertEquals("granted", ask(null, PermissionRequest.RESOURCE_AUDIO_CAPTURE).outcome);
  }

  @Test
  public void fileChooserOpensThePickerAndRoutesItsResult() {
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    };
    // A true return means the client takes the callback and starts the picker intent for a result.
    assertTrue(chrome.onShowFileChooser(page, uris -> { }, params));
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals("image/*", picker.intent.getType());
    // The client's own listener ends in FileChooserParams.parseResult, which needs the device's
    // WebView provider (absent under Robolectric), so the routed result is caught one step before.
    List<ActivityResult> routed = new ArrayList<>();
    chrome.activityResultListener = routed::add;
    Uri picked = Uri.parse("content://media/images/7");
    // The result reaches the activity, which hands it on to the chrome client's listener along
    // with its result code and data.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertEquals(Activity.RESULT_OK, routed.get(0).getResultCode());
    assertEquals(picked, routed.get(0).getData().getData());
  }

  @Test
  public void lifecycleAndIntentsReachTheLoadedPlugins() {
    List<String> seen = new ArrayList<>();
    // The plugin goes into the global PluginManager, so it is removed again at the end of the test
    // to keep it from reaching other tests.
    PluginManager.INSTANCE.load("recorder", new Plugin(null) {
      @Override
      public void onNewIntent(Intent intent) {
        seen.add(intent.getAction());
      }

      @Override
      public void onConfigurationChanged(Configuration configuration) {
        seen.add("configuration");
      }

      @Override
      public void triggerOnRestart$tauri_android_release(Activity restarted) {
        seen.add("restart");
      }

      @Override
      public void triggerOnDestroy$tauri_android_release(Activity destroyed) {
        seen.add("destroy");
      }

      @Override
      public void onResume() {
        seen.add("resume");
      }

      @Override
      public void onPause() {
        seen.add("pause");
      }

      @Override
      public void onStop() {
        seen.add("stop");
      }
    });
    controller.newIntent(new Intent("open"));
    Configuration night = new Configuration(activity.getResources().getConfiguration());
    night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
    controller.configurationChange(night);
    // The plugin is loaded after the activity resumed, so the record starts with pause. Start is
    // not recorded because the plugin does not override it.
    controller.pause().stop().restart().start().resume().pause().stop().destroy();
    PluginManager.plugins.remove("recorder");
    assertEquals(List.of("open", "configuration", "pause", "stop", "restart", "resume", "pause", "stop", "destroy"), seen);
  }

  @Test
  public void pageCallbacksAndMessagesReachTheCoreAndHtmlLoads() {
    ReadingWebViewClient reading = (ReadingWebViewClient) shadowOf(page).getWebViewClient();
    reading.onPageStarted(page, WryActivity.START_URL + "notes", null);
    // onPageStarted on the reading client is passed on to its delegate, which records the URL.
    assertEquals(WryActivity.START_URL + "notes", ((RustWebViewClient) reading.delegate).currentUrl); // the URL Ipc sends
    Ipc ipc = (Ipc) shadowOf(page).getJavascriptInterface("ipc");
    // These calls must only return without throwing; the null message is the edge case.
    ipc.postMessage("{\"cmd\":\"ping\"}");
    ipc.postMessage(null);
    new EvalValueCallback(page, 7).onReceiveValue("42");
    // The HTML holds "%", "#" and non-ASCII text, and each of these would be mangled in a plain
    // data URL.
    new RustWebViewLoadRunnable(page, "<p>100% #1 笔记</p>", 0).run();
    ShadowWebView.LoadData html = shadowOf(page).getLastLoadData();
    assertEquals("base64", html.encoding); // else "#" ends the data URL and "%" starts an escape
    // Decoding the base64 payload as UTF-8 gives back the exact original string, Chinese text
    // included.
    assertEquals("<p>100% #1 笔记</p>", new String(Base64.decode(html.data, Base64.DEFAULT), StandardCharsets.UTF_8));
  }
}
