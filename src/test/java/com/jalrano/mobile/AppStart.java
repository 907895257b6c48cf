/*
 * The README's start command: under Robolectric, which plays Android's part, it starts each entry
 * point the way the system does (the launcher, the widget's and the tile's intents, the share
 * sheet, the widget update, the tile's click, the page's sync call) and prints what each shows.
 * It is not one of the tests: surefire runs it only when asked for by name.
 */
package com.jalrano.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.TextView;

import app.tauri.plugin.PluginManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
  /**
   * Each of these names is looked up on the main web view, and only the ones registered are
   * printed, so a missing bridge shows up as absent rather than as a failure.
   */
  static final String[] BRIDGES = {"JalraNoLocalExport", "JalraNoAndroidShare", "JalraNoWidget", "JalraNoSystemBars",
      "JalraNoDisplay", "JalraNoPrivacy", "JalraNoSyncTransfer", "ipc"};

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();

    MainActivity main = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    // Runs the main-looper tasks that onCreate posted, so the web view, its client and its bridges
    // exist before they are read.
    shadowOf(Looper.getMainLooper()).idle();
    List<String> bridges = new ArrayList<>();
    for (String name : BRIDGES) {
      if (shadowOf(main.webView).getJavascriptInterface(name) != null) {
        bridges.add(name);
      }
    }
    print("MainActivity (launcher)", "content " + main.webView.getClass().getSimpleName() + " loading "
        + shadowOf(main.webView).getLastLoadedUrl() + ", client " + main.webView.getWebViewClient().getClass().getSimpleName()
        + ", bridges " + bridges + ", plugins " + PluginManager.plugins.keySet());

    ShadowChoreographer.setPaused(true); // frames only when asked: the voice wave animates without end
    ActivityController<QuickNoteActivity> noteController = Robolectric.buildActivity(QuickNoteActivity.class,
        new Intent(app, QuickNoteActivity.class).addFlags(268468224)).setup();
    QuickNoteActivity note = noteController.get();
    print("QuickNoteActivity (widget/tile)", "title '" + ((TextView) note.findViewById(R.id.title)).getText()
        + "', hint '" + note.input.getHint() + "', save enabled " + note.saveButton.isEnabled()
        + ", voice button " + (note.voiceButton.getVisibility() == View.VISIBLE ? "shown" : "hidden (no recognition service)"));
    // The activity is torn down while frames are still paused, then frames resume for the entries
    // that follow.
    noteController.pause().stop().destroy();
    ShadowChoreographer.setPaused(false);

    ShareReceiverActivity share = Robolectric.buildActivity(ShareReceiverActivity.class,
        new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared from another app")).setup().get();
    // Polls at most 250 times with 20 ms apart, about 5 seconds, idling the main looper each time.
    // If the activity has not finished by then, it prints finished false instead of hanging.
    for (int i = 0; i < 250 && !share.isFinishing(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    print("ShareReceiverActivity (share sheet)", "toast '" + ShadowToast.getTextOfLatestToast() + "', finished "
        + share.isFinishing() + ", queue " + app.getSharedPreferences("jalrano_android_share", 0).getString("pending_shares", "[]"));

    // createWidget runs the provider's update, so the view read back shows what that update set.
    int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(QuickNoteWidget.class, R.layout.widget_quick_note);
    View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
    print("QuickNoteWidget (update)", "connection '" + ((TextView) widget.findViewById(R.id.widgetConnection)).getText()
        + "', button '" + ((TextView) widget.findViewById(R.id.widgetAdd)).getText() + "'");

    QuickNoteTileService tile = Robolectric.buildService(QuickNoteTileService.class).create().get();
    // Called before the click so the tile's state is set by the time getQsTile is read.
    tile.onStartListening();
    // The tile's system service is replaced with a proxy. startActivity sends the PendingIntent it
    // was handed, and every other call is answered with a default.
    ReflectionHelpers.setField(tile, "mService", Proxy.newProxyInstance(IQSService.class.getClassLoader(),
        new Class<?>[] {IQSService.class}, (proxy, method, args) -> {
          if (method.getName().equals("startActivity")) {
            ((android.app.PendingIntent) args[1]).send(); // the system UI starts what the tile hands it
          }
          // Methods returning boolean get false because a null return cannot be unboxed to a
          // primitive; all other methods get null.
          return method.getReturnType() == boolean.class ? false : null;
        }));
    tile.onClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The started activity is read from the application's shadow, because the sent PendingIntent
    // starts it rather than an activity doing so.
    Intent opened = shadowOf(app).getNextStartedActivity();
    print("QuickNoteTileService (tile)", "state " + (tile.getQsTile().getState() == Tile.STATE_INACTIVE ? "inactive" : "other")
        + ", click opens " + (opened == null ? "nothing" : opened.getComponent().getShortClassName()));

    // Builds the object behind the JalraNoSyncTransfer bridge directly around main and calls
    // begin, as the page would.
    boolean began = new MainActivity$onWebViewCreate$7(main).begin();
    // The service is created and started by hand with flags 0 and start id 1, because Robolectric
    // does not run services that other code asks to start.
    SyncTransferService sync = Robolectric.buildService(SyncTransferService.class).create().startCommand(0, 1).get();
    Notification notification = shadowOf(sync).getLastForegroundNotification();
    print("SyncTransferService (JalraNoSyncTransfer.begin " + began + ")", "foreground notification '"
        + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "'");
  }

  static void print(String entry, String shows) {
    // The [start] prefix lets these lines be picked out of the test output.
    System.out.println("[start] " + entry + ": " + shows);
  }
}
