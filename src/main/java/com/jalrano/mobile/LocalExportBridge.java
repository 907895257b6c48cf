package com.jalrano.mobile;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.runnables.DispatchTask;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalExportBridge {

    public final MainActivity activity;

    public final D1.l_2 resultSink;

    public final ExecutorService executor;

    public final Handler mainHandler;

    public final File exportDir;

    public final SelectedFilesPicker selectedFiles;

    public final AndroidUpdateBridge updater;

    public u1.e_2 pendingSave;

    public String pendingRequestId;

    public boolean rendering;

    public WebView renderView;

    public volatile boolean destroyed;

    public static final class Companion {
    }

    public LocalExportBridge(MainActivity mainActivity, D1.l_2 resultSink) {
        this.activity = mainActivity;
        this.resultSink = resultSink;
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
        this.executor = newSingleThreadExecutor;
        this.mainHandler = new Handler(Looper.getMainLooper());
        File file = new File(mainActivity.getCacheDir(), "jalrano-exports");
        file.mkdirs();
        this.exportDir = file;
        this.selectedFiles = new SelectedFilesPicker(mainActivity, new LocalExportBridge$selectedFiles$1(this));
        this.updater = new AndroidUpdateBridge(mainActivity, new LocalExportBridge$updater$1(this));
        newSingleThreadExecutor.execute(new DirectoryCleaner(1, this));
    }

    /**
     * Ends a render only once: tears down the offscreen WebView and, when an error is given,
     * cancels the work, removes the export files and reports the error.
     */
    public static final void finishRender(E1.h finished, LocalExportBridge bridge, AtomicBoolean cancelled,
            E1.j_2 webViewRef, String id, File exportFile, String error) {
        if (finished.i || bridge.destroyed) {
            return;
        }
        finished.i = true;
        bridge.rendering = false;
        bridge.mainHandler.removeCallbacksAndMessages(null);
        if (error != null) {
            cancelled.set(true);
        }
        WebView webView = (WebView) webViewRef.j;
        if (webView != null) {
            ViewParent parent = webView.getParent();
            ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (viewGroup != null) {
                viewGroup.removeView(webView);
            }
            webView.stopLoading();
            webView.destroy();
        }
        bridge.renderView = null;
        if (error != null) {
            bridge.executor.execute(new DirectoryCleaner(0, exportFile));
            respondWithDefaults(bridge, id, null, error, 2);
        }
    }

    public static void respondWithDefaults(LocalExportBridge localExportBridge, String str, Object obj, String str2, int mask) {
        if ((mask & 2) != 0) {
            obj = null;
        }
        if ((mask & 4) != 0) {
            str2 = null;
        }
        localExportBridge.respond(str, obj, str2);
    }

    public static String sanitizeFileName(String str) {
        String replaceAll = Pattern.compile("").matcher(str).replaceAll("_");
        E1.e_2.d("replaceAll(...)", replaceAll);
        String trimmed = M1.c_2.r0(M1.c_2.q0(60, replaceAll)).toString();
        return M1.c_2.k0(trimmed) ? "" : trimmed;
    }

    /** Resolves an export id to its directory, which must sit directly inside the export folder. */
    public final File resolveExportDir(String str) throws IOException {
        if (!Pattern.compile("").matcher(str).matches()) {
            throw new IllegalArgumentException("导出任务无效，请重新生成");
        }
        File file = new File(this.exportDir, str);
        File canonicalFile = file.getCanonicalFile();
        File canonicalExportDir = this.exportDir.getCanonicalFile();
        if (E1.e_2.a(canonicalFile.getParentFile(), canonicalExportDir) && canonicalFile.isDirectory()) {
            return canonicalFile;
        }
        throw new IllegalArgumentException("导出预览已失效，请重新生成");
    }

    public final void respond(String profile, Object obj, String str) {
        if (this.destroyed) {
            return;
        }
        try {
            JSONObject result = new JSONObject().put("", profile).put("value", obj == null ? JSONObject.NULL : obj).put("error", str == null ? JSONObject.NULL : str);
            E1.e_2.d("put(...)", result);
            ((MainActivity$onWebViewCreate$2) this.resultSink).d(result);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public final void startSaveDocument(String profile, File source, String str, String str2) {
        if (this.pendingSave != null) {
            throw new IllegalArgumentException("请先完成当前文件保存");
        }
        if (!source.isFile()) {
            throw new IllegalArgumentException("导出文件已失效，请重新生成");
        }
        this.pendingSave = new u1.e_2(profile, source, str);
        try {
            MainActivity mainActivity = this.activity;
            Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType(str2);
            intent.putExtra("android.intent.extra.TITLE", str);
            intent.addFlags(2);
            mainActivity.startActivityForResult(intent, 41971);
        } catch (Exception e2) {
            this.pendingSave = null;
            throw e2;
        }
    }

    @JavascriptInterface
    public final void request(String raw) {
        AndroidUpdateBridge androidUpdateBridge;
        E1.e_2.e("raw", raw);
        String replyId = "";
        try {
            if (raw.length() > 33554432) {
                throw new IllegalArgumentException("笔记过大，请拆分后导出");
            }
            JSONObject json = new JSONObject(raw);
            String id = json.getString("");
            E1.e_2.d("getString(...)", id);
            replyId = id;
            int length = id.length();
            if (1 > length || length >= 101) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            String action = json.getString("");
            if (action != null) {
                switch (action.hashCode()) {
                    case -1996977039:
                        if (action.equals("updateDownload")) {
                            androidUpdateBridge = this.updater;
                            String payload = json.getString("");
                            E1.e_2.d("getString(...)", payload);
                            androidUpdateBridge.getClass();
                            androidUpdateBridge.backgroundExecutor.execute(new BridgeTask(payload, androidUpdateBridge, id));
                            return;
                        }
                        break;
                    case -1801309320:
                        if (action.equals("updatePermission")) {
                            androidUpdateBridge = this.updater;
                            String payload = json.getString("");
                            E1.e_2.d("getString(...)", payload);
                            androidUpdateBridge.getClass();
                            androidUpdateBridge.backgroundExecutor.execute(new BridgeTask(payload, androidUpdateBridge, id));
                            return;
                        }
                        break;
                    case -1460193578:
                        if (action.equals("pickFiles")) {
                            this.activity.runOnUiThread(new LocalExportTask(this, id, json, 0));
                            return;
                        }
                        break;
                    case -934592106:
                        if (action.equals("render")) {
                            this.activity.runOnUiThread(new LocalExportTask(this, id, json, 1));
                            return;
                        }
                        break;
                    case -599666241:
                        if (action.equals("updateCheck")) {
                            androidUpdateBridge = this.updater;
                            String payload = json.getString("");
                            E1.e_2.d("getString(...)", payload);
                            androidUpdateBridge.getClass();
                            androidUpdateBridge.backgroundExecutor.execute(new BridgeTask(payload, androidUpdateBridge, id));
                            return;
                        }
                        break;
                    case -318184504:
                        if (action.equals("preview")) {
                            this.executor.execute(new LocalExportTask(this, json, id, 2));
                            return;
                        }
                        break;
                    case -57442171:
                        if (action.equals("saveArchive")) {
                            this.activity.runOnUiThread(new LocalExportTask(this, id, json, 4));
                            return;
                        }
                        break;
                    case 92896879:
                        if (action.equals("album")) {
                            this.executor.execute(new LocalExportTask(this, id, json, 3));
                            return;
                        }
                        break;
                    case 461619346:
                        if (action.equals("updateInstall")) {
                            androidUpdateBridge = this.updater;
                            String payload = json.getString("");
                            E1.e_2.d("getString(...)", payload);
                            androidUpdateBridge.getClass();
                            androidUpdateBridge.backgroundExecutor.execute(new BridgeTask(payload, androidUpdateBridge, id));
                            return;
                        }
                        break;
                    case 1090594823:
                        if (action.equals("release")) {
                            this.executor.execute(new LocalExportTask(this, json, id, 6));
                            return;
                        }
                        break;
                    case 1420011642:
                        if (action.equals("saveImageFile")) {
                            this.executor.execute(new LocalExportTask(this, json, id, 5));
                            return;
                        }
                        break;
                    case 2068349734:
                        if (action.equals("pickImport")) {
                            this.activity.runOnUiThread(new DispatchTask(4, this, id));
                            return;
                        }
                        break;
                }
            }
            respondWithDefaults(this, id, null, "不支持的本地导出操作", 2);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message == null) {
                message = "本地导出失败";
            }
            respondWithDefaults(this, replyId, null, message, 2);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
