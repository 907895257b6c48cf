/*
 * Runs one of several deferred actions chosen by an integer kind, so a single Runnable type can be
 * posted to handlers or executors for many unrelated jobs. Each instance carries a target object
 * and one argument, which run() casts according to kind, from 2 to 7. The audio-metering branch
 * loops on the thread that runs it until the meter stops, while the other branches do one short
 * action and return.
 */
package app.runnables;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.tauri.plugin.Invoke;

import com.jalrano.mobile.AppLockBiometricPlugin;
import com.jalrano.mobile.LevelMeter;
import com.jalrano.mobile.LevelUpdater;
import com.jalrano.mobile.LocalExportBridge;
import com.jalrano.mobile.MainActivity;
import com.jalrano.mobile.QuickNoteTileService;
import com.jalrano.mobile.ReadingWebViewClient;

/**
 * Every case casts target and argument without checking, so the constructor's kind must match the
 * types passed, or run() throws ClassCastException.
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DispatchTask(int index, Object obj, Object obj2) {
        this.kind = index;
        this.target = obj;
        this.argument = obj2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2:
                ((AppLockBiometricPlugin) this.target).runAuthenticate((Invoke) this.argument);
                return;
            case 3:
                LevelMeter meter = (LevelMeter) this.target;
                AudioRecord recorder = (AudioRecord) this.argument;

                // 800 samples of 16-bit PCM are read per pass, and the buffer is reused on every
                // pass.
                short[] bufferArray = new short[800];
                try {
                    while (meter.running) {
                        int readResult = recorder.read(bufferArray, 0, 800);
                        // A zero or negative read (end of data or an AudioRecord error code) ends
                        // the loop, and the finally block still stops and releases the recorder.
                        if (readResult <= 0) break;

                        double sumSquares = 0.0;
                        for (int i = 0; i < readResult; i++) {
                            double sample = (double) bufferArray[i];
                            sumSquares += sample * sample;
                        }

                        // Root-mean-square of the samples actually read, so a short read is
                        // averaged over readResult and not over 800.
                        double rms = Math.sqrt(sumSquares / readResult);
                        if (rms > 1.0) {
                            meter.confirmed = true;
                        }

                        // map RMS to a 0..1 level on a dBFS scale
                        double normalizedRms = rms / 32768.0;
                        // Floors the ratio at 1e-6, which is -120 dB, so log10 never gets zero;
                        // that value is then clamped to level 0.
                        if (normalizedRms < 0.000001d) normalizedRms = 0.000001d;

                        double logValue = Math.log10(normalizedRms) * 20.0;
                        // Maps -50 dBFS to 0 and -12 dBFS to 1. Example: rms 3276.8 gives a ratio
                        // of 0.1, which is -20 dB, and (-20 + 50) / 38 is about 0.79.
                        double finalLevel = (logValue + 50.0) / 38.0;
                        
                        if (finalLevel < 0.0) finalLevel = 0.0;
                        else if (finalLevel > 1.0) finalLevel = 1.0;

                        float level = (float) finalLevel;
                        // Counts the buffers whose level is above 0.45, besides posting every
                        // level.
                        if (level > 0.45f) {
                            meter.level++;
                        }
                        // The level is posted to meter.handler rather than applied here, because
                        // this loop runs on whatever thread executes the task.
                        meter.handler.post(new LevelUpdater(meter, level));
                    }
                } finally {
                    // stop() may throw if recording never started, so that is swallowed and
                    // release() always runs.
                    try {
                        recorder.stop();
                    } catch (Exception ignored) {
                    }
                    recorder.release();
                }
                return;
            case 4:
                LocalExportBridge localExportBridge = (LocalExportBridge) this.target;
                String requestId = (String) this.argument;
                boolean stored = false;
                try {
                    // Only one picker request may be pending at a time; a second request fails
                    // through the catch below without replacing the first id.
                    if (localExportBridge.pendingRequestId != null) throw new IllegalArgumentException("请先完成当前文件选择");
                    // The id is stored before the picker starts, so the activity result can be
                    // matched back to it.
                    localExportBridge.pendingRequestId = requestId;
                    stored = true;
                    MainActivity activity = localExportBridge.activity;
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("*/*");
                    intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"application/zip", "application/x-zip-compressed", "application/octet-stream"});
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivityForResult(intent, 41972);
                } catch (Exception e2) {
                    // Clears the id only if this request stored it, so a refused second request
                    // keeps the first, then reports the error with a fallback text when the
                    // exception has no message.
                    if (stored) localExportBridge.pendingRequestId = null;
                    String message = e2.getMessage();
                    LocalExportBridge.respond(localExportBridge, requestId, null, message != null ? message : "无法打开文件选择界面", 2);
                }
                return;
            case 5:
                MainActivity mainActivity = (MainActivity) this.target;
                WebView webView = (WebView) this.argument;
                // only wrap the client if the activity still shows this web view
                if (!mainActivity.isDestroyed() && mainActivity.webView == webView) {
                    WebViewClient webViewClient = webView.getWebViewClient();
                    // The current client is handed to the new ReadingWebViewClient rather than
                    // discarded.
                    webView.setWebViewClient(new ReadingWebViewClient(webViewClient, mainActivity));
                }
                return;
            case 6:
                QuickNoteTileService service = (QuickNoteTileService) this.target;
                Intent intent2 = (Intent) this.argument;

                // From API 34 the PendingIntent overload is used, because the Intent overload of
                // startActivityAndCollapse is deprecated there; FLAG_IMMUTABLE is set because
                // newer Android versions require a mutability flag.
                if (android.os.Build.VERSION.SDK_INT >= 34) {
                    service.startActivityAndCollapse(PendingIntent.getActivity(
                            service,
                            3,
                            intent2,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    ));
                } else {
                    service.startActivityAndCollapse(intent2);
                }
                return;
            case 7:
                WebView view = (WebView) this.target;
                String url = (String) this.argument;
                view.loadUrl(url);
                return;
        }
    }
}
