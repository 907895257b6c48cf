/*
 * Checks the home-screen widget through ShadowAppWidgetManager, the JalraNoWidget page bridge that
 * feeds it a connection, and the Quick Settings tile and the messages shown after adding it. It
 * also checks QuickNoteAppearance's stored selection and palettes. The widget reads the appearance
 * preferences that the quick-note dialog also uses, so tests write them before creating it. The
 * widget view is fetched again with getViewFor after each update so that the newest state is read.
 */
package com.jalrano.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The home-screen widget, the Quick Settings tile and the appearance they share. */
@RunWith(RobolectricTestRunner.class)
public class QuickNoteWidgetTest {
  final Application app = RuntimeEnvironment.getApplication();
  final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

  SharedPreferences prefs(String name) {
    return app.getSharedPreferences(name, 0);
  }

  /**
   * Returns null for a hidden line, so a hidden line and an empty one can be told apart.
   */
  String text(View widget, int id) {
    TextView view = widget.findViewById(id);
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  /**
   * Clicking runs the view's pending intent; the activity it started is returned.
   */
  Intent click(View widget, int id) {
    widget.findViewById(id).performClick();
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void widgetShowsTheLookAndTheConnectionAndOpensNoteAndApp() {
    prefs("jalrano_quick_note_appearance").edit().putString("style", "zhiji").putString("mode", "light").commit();
    int id = widgets.createWidget(QuickNoteWidget.class, R.layout.widget_quick_note);
    View widget = widgets.getViewFor(id);
    assertEquals(0xFF000000 | 2827809, ((TextView) widget.findViewById(R.id.widgetTitle)).getCurrentTextColor());
    assertEquals(app.getString(R.string.quick_note_widget_empty), text(widget, R.id.widgetConnection));
    assertNull(text(widget, R.id.widgetShared));
    Intent note = click(widget, R.id.widgetAdd);
    assertEquals(QuickNoteActivity.class.getName(), note.getComponent().getClassName());
    // The note opens with the same launch flags the quick-note dialog test uses.
    assertEquals(0x10008000, note.getFlags() & 0x10008000);
    assertEquals(Intent.ACTION_MAIN, click(widget, R.id.widgetOpenApp).getAction());
    prefs("jalrano_widget").edit().putString("connection", "{\"seed\":\"Tea\",\"related\":\"Kyoto\"}").commit();
    // The package-replaced broadcast makes the widget re-read the stored connection, shown as seed
    // and related joined by a double arrow.
    app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Tea  ↔  Kyoto", text(widgets.getViewFor(id), R.id.widgetConnection));
  }

  @Test
  public void pageConnectionAndANightSwitchRefreshTheWidget() {
    int id = widgets.createWidget(QuickNoteWidget.class, R.layout.widget_quick_note); // mode "system", day
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    shadowOf(Looper.getMainLooper()).idle();
    MainActivity$onWebViewCreate$3 page =
        (MainActivity$onWebViewCreate$3) shadowOf(main.get().webView).getJavascriptInterface("JalraNoWidget");
    String empty = app.getString(R.string.quick_note_widget_empty);
    // Blank shared words are dropped and the rest are joined with " · ". A shared list with only
    // blanks hides the line. A blank related value, or text that is not JSON, falls back to the
    // empty text.
    String[][] cases = { // setConnection's JSON, the connection line, the shared line (null: hidden)
        {"{\"seed\":\"Tea\",\"related\":\"Kyoto\",\"shared\":[\"green\",\" \",\"trip\"]}", "Tea  ↔  Kyoto",
            "都提到：green · trip"},
        {"{\"seed\":\"Tea\",\"related\":\"Kyoto\",\"shared\":[\"\"]}", "Tea  ↔  Kyoto", null},
        {"{\"seed\":\"Tea\",\"related\":\" \",\"shared\":[\"green\"]}", empty, null},
        {"not json", empty, null}};
    for (String[] c : cases) {
      page.setConnection(c[0]);
      View widget = widgets.getViewFor(id);
      assertEquals(c[0], c[1], text(widget, R.id.widgetConnection));
      assertEquals(c[0], c[2], text(widget, R.id.widgetShared));
    }
    int lightText = 0xFF000000 | 1118481;
    assertEquals(lightText, ((TextView) widgets.getViewFor(id).findViewById(R.id.widgetTitle)).getCurrentTextColor());
    RuntimeEnvironment.setQualifiers("+night");
    // In system mode, the night configuration passed to the activity refreshes the widget's
    // colours to the dark palette.
    main.configurationChange(app.getResources().getConfiguration());
    assertEquals(0xFF000000 | 15921906,
        ((TextView) widgets.getViewFor(id).findViewById(R.id.widgetTitle)).getCurrentTextColor());
  }

  @Test
  public void tileShowsInactiveAndAClickOpensTheQuickNote() {
    for (boolean locked : new boolean[] {false, true}) {
      QuickNoteTileService tile = Robolectric.buildService(QuickNoteTileService.class).create().get();
      // The state is set to active first, so the reset to inactive by onStartListening is visible.
      tile.getQsTile().setState(Tile.STATE_ACTIVE);
      tile.onStartListening();
      assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
      // The system UI starts what the tile hands it (on SDK 34+ a PendingIntent through mService).
      ReflectionHelpers.setField(tile, "mService", Proxy.newProxyInstance(IQSService.class.getClassLoader(),
          new Class<?>[] {IQSService.class}, (proxy, method, args) -> {
            // The proxy stands in for the system UI and sends the PendingIntent it is given, which
            // starts the activity.
            if (method.getName().equals("startActivity")) {
              ((PendingIntent) args[1]).send();
            }
            // Methods that return boolean get false, since null cannot be unboxed to a primitive;
            // all other methods get null.
            return method.getReturnType() == boolean.class ? false : null;
          }));
      shadowOf(tile).setLocked(locked);
      tile.onClick();
      Intent opened = shadowOf(app).getNextStartedActivity();
      assertEquals(QuickNoteActivity.class.getName(), opened.getComponent().getClassName());
    }
  }

  @Test
  public void tileAddResultsAreExplained() {
    Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    TileAddResultConsumer consumer = new TileAddResultConsumer(new QuickNoteTileService$Companion$requestAdd$toast$1(activity));
    String manual = "请下拉控制中心，进入编辑，把「记一笔」添加进去";
    // Result 2 reports the tile added and 1 reports it already there. 0 shows no toast, while 3
    // and null both show the manual instructions.
    Object[][] cases = {{2, "已添加到控制中心"}, {1, "控制中心里已经有「记一笔」了"}, {0, null}, {3, manual}, {null, manual}};
    for (Object[] c : cases) {
      ShadowToast.reset();
      consumer.accept(c[0]);
      assertEquals(String.valueOf(c[0]), c[1], ShadowToast.getTextOfLatestToast());
    }
  }

  @Test
  public void appearanceFallsBackToDefaultsAndHasEightPalettes() {
    // A null style and mode give modern and system. An unknown style falls back to modern while a
    // valid mode is kept. The mode match is case-sensitive, so "Dark" falls back to system.
    String[][] cases = {{null, null, "modern", "system"}, {"retro", "dark", "modern", "dark"}, {"ziqi", "Dark", "ziqi", "system"}};
    for (String[] c : cases) {
      prefs("jalrano_quick_note_appearance").edit().putString("style", c[0]).putString("mode", c[1]).commit();
      QuickNoteAppearance.Selection selection = QuickNoteAppearance.loadSelection(app);
      assertEquals(c[2] + "/" + c[3], selection.style + "/" + selection.mode);
    }
    Set<QuickNoteAppearance.Palette> palettes = new HashSet<>();
    for (String style : QuickNoteAppearance.STYLES) {
      for (boolean dark : new boolean[] {false, true}) {
        QuickNoteAppearance.Palette palette = new QuickNoteAppearance.Selection(style, "light").resolvePalette(dark);
        assertEquals(style.equals("zhiji"), palette.serifTitle);
        // The AND keeps the alpha byte at 0xFF only when all three colours are fully opaque.
        assertEquals(0xFF000000, palette.surface & palette.text & palette.accent & 0xFF000000);
        palettes.add(palette);
      }
    }
    // Every style in both light and dark gives a palette, and these come to eight distinct
    // palettes by equality.
    assertEquals(8, palettes.size());
  }
}
