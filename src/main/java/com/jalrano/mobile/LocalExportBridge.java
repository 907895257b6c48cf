/*
 * Connects page JavaScript to local export work. request() parses a JSON message carrying an id
 * and an action, then dispatches it to the UI thread, this class's single-thread executor, or the
 * update bridge's background executor. Every outcome comes back through respond(), which builds an
 * {id, value, error} JSONObject and passes it to resultSink. Image rendering uses an offscreen
 * WebView held in renderView and torn down only by finishRender. pendingSave allows one system
 * save dialog at a time. Once the volatile destroyed flag is set, replies and render teardown
 * stop.
 */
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

import kotlin.Triple;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import runtime.KotlinIntrinsics;

public final class LocalExportBridge {

    public final MainActivity activity;

    /**
     * Receives every reply JSONObject built by respond.
     */
    public final Function1 resultSink;

    /**
     * Has a single thread, so cleanup, preview, album, image-save and release tasks run one at a
     * time in submission order.
     */
    public final ExecutorService executor;

    /**
     * Posts to the main looper. finishRender clears every pending message on this handler, not
     * just those of the current render.
     */
    public final Handler mainHandler;

    /**
     * Created in the constructor. resolveTokenDir accepts only its direct subdirectories.
     */
    public final File exportDir;

    /**
     * Only the path is built here, and the constructor does not create the directory.
     */
    public final File importsDir;

    public final SelectedFilesPicker selectedFilesPicker;

    public final AndroidUpdateBridge updater;

    /**
     * Holds (request id, source file, suggested name) while a save dialog is open. While it is
     * non-null, openSaveDialog refuses another save.
     */
    public Triple pendingSave;

    public String pendingRequestId;

    /**
     * Cleared by finishRender when a render ends.
     */
    public boolean rendering;

    /**
     * Reset to null by finishRender after the WebView is destroyed.
     */
    public WebView renderView;

    /**
     * Volatile because it is read on executor and callback threads as well as the main thread.
     */
    public volatile boolean destroyed;

    public static final class Companion {
    }

    public LocalExportBridge(MainActivity mainActivity, Function1 resultSink) {
        this.activity = mainActivity;
        this.resultSink = resultSink;
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
        this.executor = newSingleThreadExecutor;
        this.mainHandler = new Handler(Looper.getMainLooper());
        File file = new File(mainActivity.getCacheDir(), "jalrano-exports");
        // The return value of mkdirs is ignored, so an existing or uncreatable directory does not
        // stop construction.
        file.mkdirs();
        this.exportDir = file;
        this.importsDir = new File(mainActivity.getCacheDir(), "jalrano-imports");
        this.selectedFilesPicker = new SelectedFilesPicker(mainActivity, new LocalExportBridge$selectedFiles$1(this));
        this.updater = new AndroidUpdateBridge(mainActivity, new LocalExportBridge$updater$1(this));
        // This is queued before any request can arrive, so it runs on the executor ahead of every
        // later export task.
        newSingleThreadExecutor.execute(new DirectoryCleaner(1, this));
    }

    /**
     * Ends a render only once: tears down the offscreen WebView and, when an error is given,
     * cancels the work, removes the export files and reports the error.
     */
    public static final void finishRender(Ref.BooleanRef finished, LocalExportBridge bridge, AtomicBoolean cancelled,
            Ref.ObjectRef webViewRef, String id, File exportFile, String error) {
        // Both render callbacks and the renderer share the finished flag, so only the first call
        // tears down. A destroyed bridge skips teardown entirely.
        if (finished.element || bridge.destroyed) {
            return;
        }
        finished.element = true;
        bridge.rendering = false;
        // Drops every pending message on mainHandler, including any readiness check still waiting,
        // so no step of the ended render runs later.
        bridge.mainHandler.removeCallbacksAndMessages(null);
        if (error != null) {
            // With a null error, the cancel flag, the export files and the reply are all left for
            // the caller to handle.
            cancelled.set(true);
        }
        WebView webView = (WebView) webViewRef.element;
        if (webView != null) {
            // The WebView is detached from any parent before stopLoading and destroy.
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
            // Queued on the single-thread executor, so the export folder is cleaned only after
            // tasks already queued there, then the error is sent.
            bridge.executor.execute(new DirectoryCleaner(0, exportFile));
            respond(bridge, id, null, error, 2);
        }
    }

    /**
     * The mask replaces arguments with null. Bit 2 clears the value and bit 4 clears the error, so
     * respond(bridge, id, null, msg, 2) sends a null value with msg as the error.
     */
    public static void respond(LocalExportBridge localExportBridge, String str, Object obj, String str2, int mask) {
        if ((mask & 2) != 0) {
            obj = null;
        }
        if ((mask & 4) != 0) {
            str2 = null;
        }
        localExportBridge.respond(str, obj, str2);
    }

    public static String sanitizeFileName(String str) {
        // Replaces backslash, slash, colon, *, ?, quote, <, >, | and control characters with '_'.
        // For example, "a/b:c" becomes "a_b_c".
        String replaceAll = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]").matcher(str).replaceAll("_");
        KotlinIntrinsics.checkNotNullExpressionValue("replaceAll(...)", replaceAll);
        // Cuts the name to 60 characters before trimming, so the result can be shorter than 60. A
        // name that ends up blank, such as "   ", becomes "JalraNo".
        String trimmed = StringsKt.trim(StringsKt.take(replaceAll, 60)).toString();
        return StringsKt.isBlank(trimmed) ? "JalraNo" : trimmed;
    }

    /** Resolves an export id to its directory, which must sit directly inside the export folder. */
    public final File resolveTokenDir(String str) throws IOException {
        // The id must be exactly 36 lowercase hex digits or hyphens, the length of a hyphenated
        // UUID string. Anything else is rejected before touching the file system.
        if (!Pattern.compile("[a-f0-9-]{36}").matcher(str).matches()) {
            throw new IllegalArgumentException("导出任务无效，请重新生成");
        }
        File file = new File(this.exportDir, str);
        // Both paths are made canonical so that symbolic links and relative segments are resolved
        // before the parent check.
        File canonicalFile = file.getCanonicalFile();
        File canonicalExportDir = this.exportDir.getCanonicalFile();
        // The directory must exist and its canonical parent must equal the canonical export
        // folder. Otherwise the preview is reported as expired.
        if (KotlinIntrinsics.areEqual(canonicalFile.getParentFile(), canonicalExportDir) && canonicalFile.isDirectory()) {
            return canonicalFile;
        }
        throw new IllegalArgumentException("导出预览已失效，请重新生成");
    }

    public final void respond(String profile, Object obj, String str) {
        // After destroy, replies are dropped instead of reaching resultSink.
        if (this.destroyed) {
            return;
        }
        try {
            // Null value or error become JSONObject.NULL, so all three keys are always present in
            // the reply.
            JSONObject result = new JSONObject().put("id", profile).put("value", obj == null ? JSONObject.NULL : obj).put("error", str == null ? JSONObject.NULL : str);
            KotlinIntrinsics.checkNotNullExpressionValue("put(...)", result);
            this.resultSink.invoke(result);
        } catch (JSONException e) {
            // JSONException is checked but this method declares nothing, so it is rethrown
            // unchanged as an unchecked throw.
            throw sneakyThrow(e);
        }
    }

    public final void openSaveDialog(String profile, File source, String str, String str2) {
        // Only one save may be in flight. A second request fails while the first dialog's result
        // is still pending.
        if (this.pendingSave != null) {
            throw new IllegalArgumentException("请先完成当前文件保存");
        }
        if (!source.isFile()) {
            throw new IllegalArgumentException("导出文件已失效，请重新生成");
        }
        // Set before launching the dialog. It is cleared again if the launch throws, so a failed
        // launch does not block later saves.
        this.pendingSave = new Triple(profile, source, str);
        try {
            MainActivity mainActivity = this.activity;
            Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType(str2);
            intent.putExtra("android.intent.extra.TITLE", str);
            // The value 2 is Intent.FLAG_GRANT_WRITE_URI_PERMISSION.
            intent.addFlags(2);
            // The chosen document comes back in the activity's onActivityResult under this request
            // code.
            mainActivity.startActivityForResult(intent, 41971);
        } catch (Exception e2) {
            this.pendingSave = null;
            throw e2;
        }
    }

    @JavascriptInterface
    public final void request(String raw) {
        AndroidUpdateBridge androidUpdateBridge;
        KotlinIntrinsics.checkNotNullParameter("raw", raw);
        // Stays empty until the id is parsed, so a failure before that replies with the id "".
        String replyId = "";
        try {
            // Rejects messages over 33554432 characters (32 × 1024 × 1024) before any JSON
            // parsing.
            if (raw.length() > 33554432) {
                throw new IllegalArgumentException("笔记过大，请拆分后导出");
            }
            JSONObject json = new JSONObject(raw);
            String id = json.getString("id");
            KotlinIntrinsics.checkNotNullExpressionValue("getString(...)", id);
            replyId = id;
            int length = id.length();
            // The id must be 1 to 100 characters long.
            if (1 > length || length >= 101) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            String action = json.getString("action");
            if (action != null) {
                // The switch picks a case by hashCode, and equals then confirms the exact action.
                // The four update actions go to the updater's background executor; pickFiles,
                // render, saveArchive and pickImport go to the UI thread; preview, album,
                // saveImageFile and release go to the single-thread executor.
                switch (action.hashCode()) {
                    case -1996977039:
                        if (action.equals("updateDownload")) {
                            androidUpdateBridge = this.updater;
                            androidUpdateBridge.getClass();
                            androidUpdateBridge.backgroundExecutor.execute(new BridgeTask(action, androidUpdateBridge, id));
                            return;
                        }
                        break;
                    case -1801309320:
                        if (action.equals("updatePermission")) {
                            androidUpdateBridge = this.updater;
                            androidUpdateBridge.getClass();
                            androidUpdateBridge.backgroundExecutor.execute(new BridgeTask(action, androidUpdateBridge, id));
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
                            androidUpdateBridge.getClass();
                            androidUpdateBridge.backgroundExecutor.execute(new BridgeTask(action, androidUpdateBridge, id));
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
                            androidUpdateBridge.getClass();
                            androidUpdateBridge.backgroundExecutor.execute(new BridgeTask(action, androidUpdateBridge, id));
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
            // An unknown action, including one whose hashCode matches but whose text differs, gets
            // an error reply.
            respond(this, id, null, "不支持的本地导出操作", 2);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message == null) {
                message = "本地导出失败";
            }
            respond(this, replyId, null, message, 2);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast is not checked at run time, so the original exception
        // propagates. The RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
