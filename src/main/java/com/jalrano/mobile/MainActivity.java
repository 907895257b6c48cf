/*
 * Hosts the app's web page in a TauriActivity and connects it to Android. System bar icons and the
 * window and content backgrounds follow colors the page reports, and seven JavaScript bridges are
 * registered once the web view exists. File-picker and export results are routed back into the
 * export bridge. The webView and exportBridge fields stay null until onWebViewCreate runs, so
 * every lifecycle hook checks them first. Shared preferences carry the last appearance colors,
 * which onCreate restores before the page loads, and a JSON queue of pending shares that is read
 * and written only while holding the ShareIntake.INSTANCE lock.
 */
package com.jalrano.mobile;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import kotlin.Triple;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.text.StringsKt;

import activitycompat.AppDefaults;
import activitycompat.AppearanceConfig;
import activitycompat.ScrimColors;
import activitycompat.SystemBarsStrategyApi26;
import activitycompat.SystemBarsStrategyApi28;
import activitycompat.SystemBarsStrategyApi29;
import activitycompat.SystemBarsStrategyApi30;
import activitycompat.SystemBarsStrategyBase;

import app.runnables.DispatchTask;

import systembars.SystemBarsStrategy;

import runtime.KotlinIntrinsics;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.AbstractCollection;
import java.util.LinkedHashSet;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends TauriActivity {
  public static final int DEFAULT_FLAGS;
  /**
   * Set in onWebViewCreate and null before that, so onResume, onStop, back handling and share
   * delivery all skip the page when it is missing.
   */
  public WebView webView;
  /**
   * Created with the web view and set back to null in onDestroy after its executors are stopped;
   * onActivityResult forwards picker results only while it is non-null.
   */
  public LocalExportBridge exportBridge;
  /**
   * Set in onStop and read-and-cleared in one getAndSet by the privacy bridge, so each trip to the
   * background is reported to the page once.
   */
  public final AtomicBoolean backgrounded = new AtomicBoolean(false);
  /**
   * A single drawable serves as the content background; applySystemBars and onCreate change its
   * colors in place instead of installing a new one.
   */
  public final BandBackground bandBackground = new BandBackground();

  static {
    DEFAULT_FLAGS = 0;
  }

  /**
   * Paints the window and content background with the given ground and top band colors
   * and picks light or dark system bar icons to match.
   */
  public static final void applySystemBars(MainActivity activity, boolean dark, Integer ground, Integer top) {
    // A null ground falls back to a fixed dark color or -1, depending on the dark flag; a null top
    // then takes the ground color, which makes BandBackground skip the band.
    int groundColor;
    if (ground != null) {
      groundColor = ground;
    } else if (dark) {
      // dark fallback ground color
      groundColor = -15921906;
    } else {
      groundColor = -1;
    }
    int topColor;
    if (top != null) {
      topColor = top;
    } else {
      topColor = groundColor;
    }
    // The window background gets the ground color too, so the window behind the content view
    // matches it.
    activity.getWindow().setBackgroundDrawable(new ColorDrawable(groundColor));
    View content = activity.findViewById(android.R.id.content);
    BandBackground background = activity.bandBackground;
    background.groundColor = groundColor;
    background.topColor = topColor;
    // The colors are changed on a drawable that may already be installed, so invalidateSelf is
    // needed to redraw it with the new values.
    background.invalidateSelf();
    content.setBackground(background);
    Window window = activity.getWindow();
    View decorView = activity.getWindow().getDecorView();
    // The compat controller wraps the window's own insets controller on API 30 and above and uses
    // window-based helpers on older devices.
    WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);
    // Status bars are marked light only outside dark mode and when the top color's luminance
    // exceeds 0.5, so a light theme with a dark top band (for example luminance 0.2) keeps them
    // dark. Navigation bars follow the dark flag alone because the band only covers the top edge.
    controller.setAppearanceLightStatusBars(!dark && ColorUtils.calculateLuminance(topColor) > 0.5);
    controller.setAppearanceLightNavigationBars(!dark);
  }

  /**
   * Registered as JalraNoAndroidShare. Both methods hold the ShareIntake.INSTANCE lock, so taking
   * and restoring cannot interleave with other edits of the pending_shares queue that hold the
   * same lock.
   */
  public final class AndroidShareBridge {
    @JavascriptInterface
    public final void restorePendingShare(String payload) throws JSONException {
      KotlinIntrinsics.checkNotNullParameter("payload", payload);
      ShareIntake intake = ShareIntake.INSTANCE;
      Context context = MainActivity.this;
      synchronized (intake) {
        JSONObject share;
        try {
          share = new JSONObject(payload);
        } catch (Exception e) {
          // malformed payloads are dropped
          return;
        }
        SharedPreferences prefs = context.getSharedPreferences("jalrano_android_share", 0);
        String pendingRaw = prefs.getString("pending_shares", "[]");
        JSONArray pendingShares = ShareIntake.parseJsonArray(pendingRaw == null ? "" : pendingRaw);
        // the restored share goes back to the front of the queue
        JSONArray restored = new JSONArray().put(share);
        // JSONArray cannot insert at the front, so a new array is built with the share first and
        // the old entries copied after it in order; the queue [A,B] restoring S becomes [S,A,B].
        int length = pendingShares.length();
        for (int index = 0; index < length; index++) {
          restored.put(pendingShares.get(index));
        }
        prefs.edit().putString("pending_shares", restored.toString()).apply();
      }
    }

    @JavascriptInterface
    public final String takePendingShare() {
      ShareIntake intake = ShareIntake.INSTANCE;
      Context context = MainActivity.this;
      String nextShare;
      synchronized (intake) {
        SharedPreferences prefs = context.getSharedPreferences("jalrano_android_share", 0);
        String pendingRaw = prefs.getString("pending_shares", "[]");
        JSONArray pendingShares = ShareIntake.parseJsonArray(pendingRaw == null ? "" : pendingRaw);
        if (pendingShares.length() == 0) {
          // fall back to the single share stored by older versions
          nextShare = prefs.getString("pending_share", "");
          if (nextShare == null) {
            nextShare = "";
          }
          // The legacy key is removed only when it held a share; commit writes synchronously, so
          // the removal is stored before the share is returned.
          if (nextShare.length() > 0) {
            prefs.edit().remove("pending_share").commit();
          }
        } else {
          // An entry that is not a JSON object yields an empty string but is still removed, so a
          // bad entry cannot block the queue.
          JSONObject next = pendingShares.optJSONObject(0);
          String jsonString;
          if (next != null) {
            jsonString = next.toString();
          } else {
            jsonString = null;
          }
          nextShare = jsonString == null ? "" : jsonString;
          pendingShares.remove(0);
          prefs.edit().putString("pending_shares", pendingShares.toString()).commit();
        }
      }
      return nextShare;
    }
  }

  /** Solid ground color with an optional band of the top color across the top edge. */
  public static final class BandBackground extends Drawable {
    /**
     * Height of the band in pixels from the top edge; while it is zero or negative only the ground
     * color is drawn.
     */
    public int bandHeight;
    public int groundColor = -1;
    public int topColor = -1;
    public final Paint paint = new Paint();

    @Override
    public void draw(Canvas canvas) {
      KotlinIntrinsics.checkNotNullParameter("canvas", canvas);
      // The whole canvas is filled with the ground color first. The band is painted on top only
      // when it has height and its color differs, since a band in the ground color would look the
      // same.
      canvas.drawColor(this.groundColor);
      if (this.bandHeight > 0) {
        int topColor = this.topColor;
        if (topColor != this.groundColor) {
          Paint paint = this.paint;
          paint.setColor(topColor);
          // The band spans the full width of the bounds from y = 0 to bandHeight; with bounds 1080
          // wide and bandHeight 96, a 1080×96 rectangle is painted.
          canvas.drawRect(0.0f, 0.0f, getBounds().width(), this.bandHeight, paint);
        }
      }
    }

    @Override
    public int getOpacity() {
      return -1;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }
  }

  public static final class Companion {
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    try {
      LocalExportBridge localExportBridge = this.exportBridge;
      if (localExportBridge != null) {
        Executor activityResultExecutor = localExportBridge.executor;
        SelectedFilesPicker picker = localExportBridge.selectedFilesPicker;
        Function3 callback = picker.callback;
        // files picked for insertion
        if (requestCode == 41973) {
          SelectedFilesPicker.Pending pending = picker.pending;
          // A result with no pending request is dropped rather than passed to super.
          if (pending != null) {
            String requestId = pending.id;
            picker.pending = null;
            // -1 is RESULT_OK; any other result is reported to the page as a cancellation.
            if (resultCode != -1) {
              JSONObject cancelled = new JSONObject().put("cancelled", true);
              ((LocalExportBridge$selectedFiles$1) callback).invoke(requestId, cancelled, null);
              return;
            }
            // LinkedHashSet keeps the order of selection and drops a URI that appears both as the
            // intent data and in the clip data.
            AbstractCollection<Uri> files = new LinkedHashSet<>();
            if (intent != null) {
              Uri data = intent.getData();
              if (data != null) {
                files.add(data);
              }
            }
            if (intent != null) {
              ClipData clipData = intent.getClipData();
              if (clipData != null) {
                int itemCount = clipData.getItemCount();
                for (int index = 0; index < itemCount; index++) {
                  files.add(clipData.getItemAt(index).getUri());
                }
              }
            }
            // An OK result without any URI is answered with an error message instead of file data.
            if (files.isEmpty()) {
              ((LocalExportBridge$selectedFiles$1) callback)
                  .invoke(requestId, null,
                      "\u7cfb\u7edf\u6ca1\u6709\u8fd4\u56de\u53ef\u8bfb\u53d6\u7684\u6587\u4ef6\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9");
              return;
            }
            // More than 20 distinct URIs fails the whole batch before anything is read; 21 picked
            // files produce only the message.
            if (files.size() > 20) {
              ((LocalExportBridge$selectedFiles$1) callback)
                  .invoke(requestId, null,
                      "\u4e00\u6b21\u6700\u591a\u9009\u62e9 20 \u4e2a\u6587\u4ef6\uff0c\u8bf7\u5206\u6279\u63d2\u5165");
              return;
            }
            // The files are read on the picker's executor, off the UI thread, and the result is
            // matched to the request through the pending entry.
            picker.executor.execute(new BridgeTask(picker, files, pending, 2));
            return;
          }
          return;
        }
        // import ZIP chosen
        if (requestCode == 41972) {
          String pendingId = localExportBridge.pendingRequestId;
          if (pendingId != null) {
            localExportBridge.pendingRequestId = null;
            Uri uriData;
            if (intent != null) {
              uriData = intent.getData();
            } else {
              uriData = null;
            }
            // A destination is used only when the result is OK and a URI came back; otherwise the
            // import is completed as cancelled.
            if (resultCode == -1 && uriData != null) {
              activityResultExecutor.execute(new BridgeTask(localExportBridge, uriData, pendingId, 3));
              return;
            }
            LocalExportBridge.respond(localExportBridge, pendingId, new JSONObject().put("cancelled", true), null, 4);
            return;
          }
          return;
        }
        // save destination chosen
        if (requestCode == 41971) {
          Triple pending = localExportBridge.pendingSave;
          if (pending != null) {
            localExportBridge.pendingSave = null;
            Uri uriData;
            if (intent != null) {
              uriData = intent.getData();
            } else {
              uriData = null;
            }
            // As with the import, both RESULT_OK and a URI are needed; otherwise the save request is
            // completed as cancelled.
            if (resultCode == -1 && uriData != null) {
              activityResultExecutor.execute(new BridgeTask(localExportBridge, uriData, pending, 4));
              return;
            }
            LocalExportBridge.respond(localExportBridge, (String) pending.getFirst(), new JSONObject().put("cancelled", true), null, 4);
            return;
          }
          return;
        }
      }
      // Reached only for unrelated request codes or when no export bridge exists.
      super.onActivityResult(requestCode, resultCode, intent);
    } catch (Throwable thrown) {
      // The JSON calls above can throw JSONException; rethrow passes any throwable on unwrapped,
      // so this override needs no throws clause.
      throw rethrow(thrown);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    KotlinIntrinsics.checkNotNullParameter("newConfig", newConfig);
    super.onConfigurationChanged(newConfig);
    QuickNoteWidget.Companion companion = QuickNoteWidget.Companion;
    Context applicationContext = getApplicationContext();
    KotlinIntrinsics.checkNotNullExpressionValue("getApplicationContext(...)", applicationContext);
    companion.refreshOnThemeChange(applicationContext);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The WebView API requires this call before any WebView is created, so it comes before
    // super.onCreate.
    WebView.enableSlowWholeDocumentDraw();
    AndroidCredentialCipher.INSTANCE.initialize();
    AndroidImagePreview.INSTANCE.initialize();
    int lightScrim = ScrimColors.LIGHT;
    Function1 darkPredicate;
    // The status bar config passes 0 for both scrims, while the navigation bar gets the light and
    // dark scrim colors. Both bars then ask the same dark predicate, evaluated against the decor
    // view's resources.
    AppearanceConfig statusBarConfig = new AppearanceConfig(0, 0, darkPredicate = AppDefaults.darkPredicate);
    int navigationLightScrim = ScrimColors.LIGHT;
    int navigationDarkScrim = ScrimColors.DARK;
    AppearanceConfig navigationBarConfig = new AppearanceConfig(navigationLightScrim, navigationDarkScrim, darkPredicate);
    View decorView = getWindow().getDecorView();
    KotlinIntrinsics.checkNotNullExpressionValue("window.decorView", decorView);
    Resources resources = decorView.getResources();
    KotlinIntrinsics.checkNotNullExpressionValue("view.resources", resources);
    boolean statusBarDark = (Boolean) darkPredicate.invoke(resources);
    Resources resources2 = decorView.getResources();
    KotlinIntrinsics.checkNotNullExpressionValue("view.resources", resources2);
    boolean navigationBarDark = (Boolean) darkPredicate.invoke(resources2);
    int sdk = Build.VERSION.SDK_INT;
    SystemBarsStrategy strategy;
    // The newest applicable strategy is chosen first, so each device uses the highest API level it
    // supports.
    if (sdk >= 30) {
      strategy = new SystemBarsStrategyApi30();
    } else if (sdk >= 29) {
      strategy = new SystemBarsStrategyApi29();
    } else if (sdk >= 28) {
      strategy = new SystemBarsStrategyApi28();
    } else if (sdk >= 26) {
      strategy = new SystemBarsStrategyApi26();
    } else {
      strategy = new SystemBarsStrategyBase();
    }
    Window window = getWindow();
    KotlinIntrinsics.checkNotNullExpressionValue("window", window);
    // The system bar setup and cutout mode are applied before super.onCreate.
    strategy.setUp(statusBarConfig, navigationBarConfig, window, decorView, statusBarDark, navigationBarDark);
    Window window2 = getWindow();
    KotlinIntrinsics.checkNotNullExpressionValue("window", window2);
    strategy.adjustCutoutMode(window2);
    super.onCreate(savedInstanceState);
    // ask once for the notification permission used by sync transfers
    if (sdk >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0 && !getPreferences(0).getBoolean("syncNotificationRequested", false)) {
      getPreferences(0).edit().putBoolean("syncNotificationRequested", true).apply();
      requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 12019);
    }
    View content = findViewById(android.R.id.content);
    SharedPreferences prefs = getSharedPreferences("jalrano_appearance", 0);
    boolean hasGround = prefs.contains("ground");
    Integer topValue = null;
    Number groundValue;
    // contains is checked first because getInt with a default of 0 cannot tell a missing color
    // from a stored 0.
    if (hasGround) {
      groundValue = prefs.getInt("ground", 0);
    } else {
      groundValue = null;
    }
    // restore the last colors before the web content loads
    if (groundValue != null) {
      int groundColor = groundValue.intValue();
      getWindow().setBackgroundDrawable(new ColorDrawable(groundColor));
      BandBackground bandBackground = this.bandBackground;
      bandBackground.groundColor = groundColor;
      SharedPreferences prefs2 = getSharedPreferences("jalrano_appearance", 0);
      if (prefs2.contains("top")) {
        topValue = prefs2.getInt("top", 0);
      }
      // A missing top color falls back to the ground color, so no band is drawn.
      bandBackground.topColor = topValue != null ? topValue.intValue() : groundColor;
      content.setBackground(bandBackground);
      // A restored top color with luminance 0.5 or less forces the status bars to non-light before
      // the page reports its own colors; lighter tops leave the strategy's setting in place.
      if (!(ColorUtils.calculateLuminance(bandBackground.topColor) > 0.5)) {
        Window window3 = getWindow();
        View decorView2 = getWindow().getDecorView();
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window3, decorView2);
        controller.setAppearanceLightStatusBars(false);
      }
    }
    ActivityCallbacks insetsListener = new ActivityCallbacks(this);
    ViewCompat.setOnApplyWindowInsetsListener(content, insetsListener);
    // The listener is attached first, then requestApplyInsets triggers the first dispatch to it.
    ViewCompat.requestApplyInsets(content);
    // The back callback is tied to this activity's lifecycle.
    getOnBackPressedDispatcher().addCallback(this, new MainActivity$onCreate$3(this));
    // When the intent carried a share, the page is told through a post on the web view. On a first
    // launch the web view is usually still null, and the pending-queue check in onWebViewCreate
    // picks the share up instead.
    if (handleIncomingShare(getIntent())) {
      WebView webView = this.webView;
      if (webView != null) {
        webView.post(new ActivityActions(this, 2));
      }
    }
  }

  @Override
  public void onDestroy() {
    LocalExportBridge localExportBridge = this.exportBridge;
    if (localExportBridge != null) {
      localExportBridge.destroyed = true;
      SelectedFilesPicker picker = localExportBridge.selectedFilesPicker;
      picker.running = true;
      picker.executor.shutdownNow();
      localExportBridge.updater.backgroundExecutor.shutdownNow();
      localExportBridge.mainHandler.removeCallbacksAndMessages(null);
      WebView webView = localExportBridge.renderView;
      if (webView != null) {
        ViewParent parent = webView.getParent();
        // The extra web view is removed from its parent only when that parent is a ViewGroup; it
        // is destroyed in either case.
        ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (viewGroup != null) {
          viewGroup.removeView(webView);
        }
        webView.destroy();
      }
      localExportBridge.renderView = null;
      localExportBridge.executor.shutdownNow();
    }
    this.exportBridge = null;
    super.onDestroy();
  }

  @Override
  public void onNewIntent(Intent intent) {
    KotlinIntrinsics.checkNotNullParameter("intent", intent);
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this intent rather than the one that started
    // the activity.
    setIntent(intent);
    if (handleIncomingShare(intent)) {
      WebView webView = this.webView;
      if (webView != null) {
        webView.post(new ActivityActions(this, 2));
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    QuickNoteWidget.Companion companion = QuickNoteWidget.Companion;
    Context applicationContext = getApplicationContext();
    KotlinIntrinsics.checkNotNullExpressionValue("getApplicationContext(...)", applicationContext);
    companion.refreshOnThemeChange(applicationContext);
    WebView webView = this.webView;
    if (webView != null) {
      webView.evaluateJavascript("window.dispatchEvent(new Event('jalrano-app-foregrounded'))", null);
    }
  }

  @Override
  public void onStop() {
    // The flag is set before the event is dispatched, so it already reads true when the page
    // reacts.
    this.backgrounded.set(true);
    WebView webView = this.webView;
    if (webView != null) {
      webView.evaluateJavascript("window.dispatchEvent(new Event('jalrano-app-backgrounded'))", null);
    }
    super.onStop();
  }

  @Override
  public void onWebViewCreate(RustWebView rustWebView) {
    KotlinIntrinsics.checkNotNullParameter("webView", rustWebView);
    this.webView = rustWebView;
    if (Build.VERSION.SDK_INT >= 26) {
      rustWebView.post(new DispatchTask(5, this, rustWebView));
    }
    rustWebView.addJavascriptInterface(this.exportBridge = new LocalExportBridge(this, new MainActivity$onWebViewCreate$2(rustWebView, this)),
        "JalraNoLocalExport");
    rustWebView.addJavascriptInterface(new AndroidShareBridge(), "JalraNoAndroidShare");
    rustWebView.addJavascriptInterface(new MainActivity$onWebViewCreate$3(this), "JalraNoWidget");
    rustWebView.addJavascriptInterface(new MainActivity$onWebViewCreate$4(this), "JalraNoSystemBars");
    rustWebView.addJavascriptInterface(new MainActivity$onWebViewCreate$5(this), "JalraNoDisplay");
    rustWebView.addJavascriptInterface(new MainActivity$onWebViewCreate$6(this), "JalraNoPrivacy");
    rustWebView.addJavascriptInterface(new MainActivity$onWebViewCreate$7(this), "JalraNoSyncTransfer");
    SharedPreferences prefs3 = getSharedPreferences("jalrano_android_share", 0);
    // A queue of exactly "[]" with no legacy key means nothing is waiting. Otherwise
    // ActivityActions(this, 1) is posted with a 300 ms delay.
    if (KotlinIntrinsics.areEqual(prefs3.getString("pending_shares", "[]"), "[]") && !prefs3.contains("pending_share")) {
      return;
    }
    rustWebView.postDelayed(new ActivityActions(this, 1), 300L);
  }

  public final boolean handleIncomingShare(Intent intent) {
    String packageName = getCallingPackage();
    String sourcePackage = "";
    if (packageName == null) {
      packageName = "";
    }
    if (StringsKt.isBlank(packageName)) {
      // no calling package: fall back to the referrer the sender supplied
      packageName = null;
      Uri referrer;
      String referrerText;
      if (intent != null && (referrer = (Uri) intent.getParcelableExtra("android.intent.extra.REFERRER")) != null) {
        referrerText = referrer.toString();
      } else {
        referrerText = null;
      }
      if (referrerText == null) {
        referrerText = "";
      }
      if (!StringsKt.isBlank(referrerText)) {
        sourcePackage = StringsKt.trim((CharSequence) StringsKt.removePrefix(referrerText, "android-app://")).toString();
      } else {
        if (intent != null) {
          packageName = intent.getStringExtra("android.intent.extra.REFERRER_NAME");
        }
        if (packageName != null) {
          sourcePackage = packageName;
        }
      }
    } else {
      sourcePackage = packageName;
    }
    return ShareIntake.INSTANCE.handleShareIntent(this, intent, sourcePackage, false);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
