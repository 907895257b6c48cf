/*
 * Drives MainActivity under Robolectric through launch, window insets, back handling, background
 * trips and renderer loss, checking results through the WebView shadow, the window and the
 * activity shadow. Each test launches through start(), which drains the main looper after setup so
 * posted work, such as the first page load and the notification request, has already run when the
 * assertions look. The top-band drawable is checked through its fields and a recording Canvas
 * rather than by rendering pixels.
 */
package com.jalrano.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Launches with a launcher intent and runs the full create, start and resume path through
   * setup(). It then idles the main looper so callers see the state after posted work has
   * finished; the other test classes reuse it for that reason.
   */
  static ActivityController<MainActivity> start() {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  /**
   * Reads the flag back through a new controller on the activity's own window and decor view;
   * false means the system draws light status-bar icons.
   */
  static boolean lightStatusBars(MainActivity activity) {
    return new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView()).isAppearanceLightStatusBars();
  }

  @Test
  public void launcherIntentRegistersTheSevenBridgesAndWrapsTheClient() {
    MainActivity activity = start().get();
    assertNotNull(activity.webView);
    ShadowWebView web = shadowOf(activity.webView);
    // The loop checks eight names, and the name is passed as the assertion message so a failure
    // says which bridge is missing.
    for (String name : new String[] {"JalraNoLocalExport", "JalraNoAndroidShare", "JalraNoWidget", "JalraNoSystemBars",
        "JalraNoDisplay", "JalraNoPrivacy", "JalraNoSyncTransfer", "ipc"}) {
      assertNotNull(name, web.getJavascriptInterface(name));
    }
    assertTrue(web.getWebViewClient() instanceof ReadingWebViewClient);
    assertEquals(WryActivity.START_URL, web.getLastLoadedUrl());
  }

  @Test
  public void launchRestoresTheLastColoursAndAsksForNotificationsOnce() {
    // commit() writes synchronously, so the colours are stored before onCreate reads them.
    RuntimeEnvironment.getApplication().getSharedPreferences("jalrano_appearance", 0).edit()
        .putInt("ground", 0xFFFAFAFA).putInt("top", 0xFF202020).commit();
    MainActivity activity = start().get();
    assertEquals(0xFFFAFAFA, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    assertSame(activity.bandBackground, activity.findViewById(android.R.id.content).getBackground());
    assertEquals(0xFF202020, activity.bandBackground.topColor);
    assertFalse(lightStatusBars(activity)); // a dark top band gets light icons before the page speaks
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(12019, asked.requestCode);
    assertArrayEquals(new String[] {"android.permission.POST_NOTIFICATIONS"}, asked.requestedPermissions);
    // A second launch in the same process records no new request, so the request is remembered
    // across launches rather than repeated.
    assertNull(shadowOf(start().get()).getLastRequestedPermission());
  }

  @Test
  public void insetsPadTheContentAndTheTopBandIsDrawnAcrossTheStatusBar() {
    MainActivity activity = start().get();
    View content = activity.findViewById(android.R.id.content);
    // The system bars give a bottom inset of 30 and the keyboard gives 300. The expected padding
    // keeps the bars' left, top and right values and takes the larger bottom value, so it reads 4
    // 60 8 300.
    ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(4, 60, 8, 30))
        .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build());
    assertEquals("4 60 8 300", content.getPaddingLeft() + " " + content.getPaddingTop() + " "
        + content.getPaddingRight() + " " + content.getPaddingBottom());
    assertEquals(60, activity.bandBackground.bandHeight);
    List<String> drawn = new ArrayList<>();
    // Records each fill and rectangle as text instead of drawing, so the order and geometry of the
    // drawing can be compared as strings.
    Canvas canvas = new Canvas() {
      @Override
      public void drawColor(int color) {
        drawn.add("fill " + Integer.toHexString(color));
      }

      @Override
      public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        drawn.add(Integer.toHexString(paint.getColor()) + " " + left + "," + top + "," + right + "," + bottom);
      }
    };
    MainActivity.BandBackground band = activity.bandBackground;
    band.groundColor = 0xFFFFFFFF;
    band.topColor = 0xFF112233;
    // With bounds 100 by 500 and the 60-pixel band height taken from the insets, the band
    // rectangle runs from 0,0 to 100,60, drawn over a full ground fill.
    band.setBounds(0, 0, 100, 500);
    band.draw(canvas);
    band.topColor = band.groundColor; // a band in the ground colour is not drawn
    band.draw(canvas);
    // The two draws give three entries: the first fills the ground and paints the band, and the
    // second only fills.
    assertEquals(List.of("fill ffffffff", "ff112233 0.0,0.0,100.0,60.0", "fill ffffffff"), drawn);
  }

  @Test
  public void backGoesToThePageFirstAndElseSendsTheTaskBack() {
    MainActivity activity = start().get();
    activity.getOnBackPressedDispatcher().onBackPressed();
    ShadowWebView web = shadowOf(activity.webView);
    // Back is offered to the page first as a cancelable event in evaluated script. The callback's
    // string result decides what the activity does.
    assertTrue(web.getLastEvaluatedJavascript().contains("'jalrano-mobile-back', {cancelable:true}"));
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("true"); // the page handled it
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    // A "false" result means the page did not take the event, so the activity moves its task back.
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(shadowOf(activity).isTaskMovedToBack());

    // This activity is only created and started, with no idle, so no page answer is awaited and
    // back moves the task at once.
    MainActivity noPage = Robolectric.buildActivity(MainActivity.class).create().start().get();
    noPage.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(shadowOf(noPage).isTaskMovedToBack());
  }

  @Test
  public void aTripToTheBackgroundIsToldToThePageAndReportedOnce() {
    ActivityController<MainActivity> controller = start();
    MainActivity activity = controller.get();
    Object privacy = shadowOf(activity.webView).getJavascriptInterface("JalraNoPrivacy");
    // The JalraNoPrivacy object is cast to its concrete class to reach takeBackgrounded. That
    // method reports a background trip once and then reads false until the next trip.
    MainActivity$onWebViewCreate$6 bridge = (MainActivity$onWebViewCreate$6) privacy;
    assertFalse(bridge.takeBackgrounded());
    // Pause plus stop sends the backgrounded event, and the return through restart, start and
    // resume sends the foregrounded event.
    controller.pause().stop();
    assertEquals("window.dispatchEvent(new Event('jalrano-app-backgrounded'))", shadowOf(activity.webView).getLastEvaluatedJavascript());
    controller.restart().start().resume();
    assertEquals("window.dispatchEvent(new Event('jalrano-app-foregrounded'))", shadowOf(activity.webView).getLastEvaluatedJavascript());
    assertTrue(bridge.takeBackgrounded());
    assertFalse(bridge.takeBackgrounded());
  }

  @Test
  public void aLostRendererDropsThePageAndItsDialogClosesTheApp() {
    MainActivity activity = start().get();
    WebView page = activity.webView;
    RenderProcessGoneDetail crashed = new RenderProcessGoneDetail() {
      @Override
      public boolean didCrash() {
        return true;
      }

      @Override
      public int rendererPriorityAtExit() {
        return 0;
      }
    };
    // A true return tells the WebView the loss was handled. The client then detaches the page from
    // its parent and destroys it.
    assertTrue(shadowOf(page).getWebViewClient().onRenderProcessGone(page, crashed));
    assertNull(page.getParent());
    assertTrue(shadowOf(page).wasDestroyCalled());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("阅读页面已停止", shadowOf(dialog).getTitle());
    // The dialog cannot be cancelled, so its positive button is the only way out.
    assertFalse(shadowOf(dialog).isCancelable());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The idle lets the posted work after the click run, which finishes the activity and kills the
    // process.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }
}
