/*
 * Calls the objects that MainActivity adds to its web view directly, the way page scripts reach
 * them. Each test checks what a call changes in the window, in stored preferences, in widgets or
 * in started activities. The @Before step starts a new activity through MainActivityTest.start.
 * The bridge helper fetches an interface by its JavaScript name, and idle runs whatever the
 * bridges post to the main looper. bars puts the window's ground colour, the top band colour and
 * the lightness of both icon sets into one string, so a single assertEquals checks them all.
 */
package com.jalrano.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** The bridges MainActivity registers on its web view, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class HostBridgesTest {
  MainActivity activity;

  @Before
  public void launch() {
    activity = MainActivityTest.start().get();
  }

  @SuppressWarnings("unchecked")
  <T> T bridge(String name) {
    // The cast is unchecked, so asking for the wrong type only fails with ClassCastException where
    // the caller assigns the result.
    return (T) shadowOf(activity.webView).getJavascriptInterface(name);
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** ground, top, light status bar icons, light navigation bar icons, as the window shows them. */
  String bars() {
    WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
    int window = ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    // The colour painted on the decor view must always equal the ground colour recorded on the
    // activity.
    assertEquals(window, activity.bandBackground.groundColor);
    return Integer.toHexString(window) + " " + Integer.toHexString(activity.bandBackground.topColor) + " "
        + bars.isAppearanceLightStatusBars() + " " + bars.isAppearanceLightNavigationBars();
  }

  @Test
  public void systemBarsPaintTheWindowStoreTheColoursAndPickTheIcons() {
    MainActivity$onWebViewCreate$4 systemBars = bridge("JalraNoSystemBars");
    SharedPreferences stored = activity.getSharedPreferences("jalrano_appearance", 0);
    // A light ground with a light top gives light appearance for both icon sets. The top colour is
    // stored under "top".
    systemBars.setBands(false, "#FAFAFA", "#E0E0E0");
    idle();
    assertEquals("fffafafa ffe0e0e0 true true", bars());
    assertEquals(0xFFE0E0E0, stored.getInt("top", 0));
    systemBars.setBands(false, "#FAFAFA", "#202020"); // light theme, dark band: light status icons
    idle();
    assertEquals("fffafafa ff202020 false true", bars());
    // setStyle puts the one colour on both the ground and the top, switches both icon sets to dark
    // appearance, and stores the ground.
    systemBars.setStyle(true, "#101010");
    idle();
    assertEquals("ff101010 ff101010 false false", bars());
    assertEquals(0xFF101010, stored.getInt("ground", 0));
    // With no colour given, the light fallback is white for both the ground and the top.
    systemBars.setDark(false);
    idle();
    assertEquals("ffffffff ffffffff true true", bars());
  }

  @Test
  public void unreadableColoursFallBackAndAreNotStored() {
    MainActivity$onWebViewCreate$4 systemBars = bridge("JalraNoSystemBars");
    SharedPreferences stored = activity.getSharedPreferences("jalrano_appearance", 0);
    systemBars.setBands(false, "#FAFAFA", "bogus"); // the top takes the ground
    idle();
    assertEquals("fffafafa fffafafa true true", bars());
    assertEquals(0xFFFAFAFA, stored.getInt("top", 0));
    systemBars.setBands(true, "bogus", "#FFFFFF"); // no ground: nothing stored, the dark fallback shown
    idle();
    assertEquals("ff0d0d0e ffffffff false false", bars());
    // "ground" still holds what the first call stored, since the unreadable ground was not
    // written.
    assertEquals(0xFFFAFAFA, stored.getInt("ground", 0));
  }

  @Test
  public void quickNoteAppearanceIsStoredAndRedrawsTheWidgetsOnlyOnChange() {
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
    // With views recreated on every update, a redraw shows up as a new View object, which
    // assertNotSame and assertSame detect.
    widgets.setAlwaysRecreateViewsDuringUpdate(true);
    int id = widgets.createWidget(QuickNoteWidget.class, R.layout.widget_quick_note);
    View before = widgets.getViewFor(id);
    MainActivity$onWebViewCreate$4 systemBars = bridge("JalraNoSystemBars");
    systemBars.setQuickNoteAppearance("weave", "dark");
    View changed = widgets.getViewFor(id);
    assertNotSame(before, changed);
    SharedPreferences stored = activity.getSharedPreferences("jalrano_quick_note_appearance", 0);
    assertEquals("weave dark", stored.getString("style", null) + " " + stored.getString("mode", null));
    // Repeating the same pair changes nothing, and the other two pairs are neither stored nor
    // drawn, so the stored style stays "weave dark" and the view stays the same object.
    systemBars.setQuickNoteAppearance("weave", "dark");
    systemBars.setQuickNoteAppearance("neon", "light");
    systemBars.setQuickNoteAppearance("modern", "dim");
    assertSame(changed, widgets.getViewFor(id));
    assertEquals("weave dark", stored.getString("style", null) + " " + stored.getString("mode", null));
  }

  @Test
  @Config(fontScale = 1.3f)
  public void displayReportsTheFontScale() {
    MainActivity$onWebViewCreate$5 display = bridge("JalraNoDisplay");
    // The bridge reports the font scale that @Config set, compared within 0.001 because it is a
    // float.
    assertEquals(1.3f, display.fontScale(), 0.001f);
  }

  @Test
  public void privacyProtectsTheWindowAndLiftsIt() {
    MainActivity$onWebViewCreate$6 privacy = bridge("JalraNoPrivacy");
    privacy.setProtected(true);
    idle();
    // Protection sets FLAG_SECURE on the window, and passing false clears it again.
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    privacy.setProtected(false);
    idle();
    assertFalse((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
  }

  @Test
  public void widgetBridgeCountsPinsAndAsksForTheTile() {
    MainActivity$onWebViewCreate$3 widget = bridge("JalraNoWidget");
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
    // The count follows the widgets the manager knows of: 0 before createWidget and 1 after it.
    assertEquals(0, widget.count());
    widgets.createWidget(QuickNoteWidget.class, R.layout.widget_quick_note);
    assertEquals(1, widget.count());
    widgets.setRequestPinAppWidgetSupported(false);
    // requestPin returns the manager's answer, so it follows whether pinning is supported.
    assertFalse(widget.requestPin());
    widgets.setRequestPinAppWidgetSupported(true);
    assertTrue(widget.requestPin());
    // The system answers the tile request later (never under Robolectric); a failed request would toast.
    widget.requestAddTile();
    idle();
    assertNull(ShadowToast.getLatestToast());
  }

  @Test
  public void permissionSettingsOpenTheMiuiEditorElseTheAppDetails() {
    MainActivity$onWebViewCreate$3 widget = bridge("JalraNoWidget");
    widget.openPermissionSettings();
    idle();
    // By default Robolectric records a started intent without resolving it, so the first call
    // succeeds with the vendor editor action and the package extra.
    Intent miui = shadowOf(activity).getNextStartedActivity();
    assertEquals("miui.intent.action.APP_PERM_EDITOR", miui.getAction());
    assertEquals(activity.getPackageName(), miui.getStringExtra("extra_pkgname"));
    // Where no MIUI editor exists, starting it throws and the app-details screen opens instead.
    Intent details = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", activity.getPackageName(), null));
    ResolveInfo settings = new ResolveInfo();
    settings.activityInfo = new android.content.pm.ActivityInfo();
    settings.activityInfo.packageName = "com.android.settings";
    settings.activityInfo.name = "Details";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(details, settings);
    // checkActivities(true) makes startActivity throw for an intent that nothing resolves, while
    // the resolve info added above lets the app-details intent through.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    widget.openPermissionSettings();
    idle();
    assertEquals(details.getData(), shadowOf(activity).getNextStartedActivity().getData());
  }
}
