package com.jalrano.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void launcherIntentRegistersTheSevenBridgesAndWrapsTheClient() {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    shadowOf(Looper.getMainLooper()).idle();
    MainActivity activity = controller.get();
    assertNotNull(activity.webView);
    ShadowWebView web = shadowOf(activity.webView);
    for (String name : new String[] {"JalraNoLocalExport", "JalraNoAndroidShare", "JalraNoWidget", "JalraNoSystemBars",
        "JalraNoDisplay", "JalraNoPrivacy", "JalraNoSyncTransfer", "ipc"}) {
      assertNotNull(name, web.getJavascriptInterface(name));
    }
    assertTrue(web.getWebViewClient() instanceof ReadingWebViewClient);
    assertEquals(WryActivity.START_URL, web.getLastLoadedUrl());
  }
}
