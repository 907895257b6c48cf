/*
 * Runs one local-export operation, picked by an integer code, using a bridge object, a request id
 * and a JSON parameter object. The operations are: opening the system file picker, rendering HTML
 * in an offscreen WebView, returning one page as a PNG data URI, publishing pages to the shared
 * Pictures collection, offering a ZIP for saving, bundling page images, or deleting a working
 * directory. Most branches find their working directory through the bridge from a token in params.
 * Those branches expect images.json there, holding count and title, plus page images named
 * page-1.png upward. Results and errors go back through LocalExportBridge.respond or another
 * bridge callback, so most failures become messages rather than exceptions.
 */
package com.jalrano.mobile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

/**
 * Each instance carries everything one operation needs. run() does the work once, so the task can
 * be posted to any executor or handler as a plain Runnable.
 */
public final class LocalExportTask implements Runnable {
    /**
     * Selects the branch in run(): 0 picker, 1 render, 2 preview, 3 gallery save, 4 ZIP save, 5
     * image bundle. Any other value runs the cleanup branch.
     */
    public final int opCode;
    public final LocalExportBridge bridge;
    public final String requestId;
    /**
     * Request parameters; each branch reads only the keys it needs, and a missing key throws
     * JSONException inside that branch's try.
     */
    public final JSONObject params;

    /**
     * Takes the request id before params; the second constructor takes them in the opposite order
     * but fills the same fields.
     */
    public LocalExportTask(LocalExportBridge bridge, String requestId, JSONObject params, int opCode) {
        this.opCode = opCode;
        this.bridge = bridge;
        this.requestId = requestId;
        this.params = params;
    }

    /**
     * Turns the page images into one file for saving. A single page is handed over as page-1.png
     * as it is. Several pages are zipped into images.zip with entries named after the sanitized
     * title. The result is handed to a FileSaveTask on the UI thread. Any Exception is reported as
     * an error response instead.
     */
    private final void prepareImageFiles() {
        try {
            LocalExportBridge bridge = this.bridge;
            JSONObject params = this.params;
            String requestId = this.requestId;

            try {
                String token = params.getString("token");
                // The token only ever reaches the file system through resolveTokenDir, so every
                // path below is relative to the directory it returns.
                File dir = bridge.resolveTokenDir(token);

                // 读取图片清单配置
                String readUtf8 = FilesKt.readText(new File(dir, "images.json"), Charsets.UTF_8);
                JSONObject json = new JSONObject(readUtf8);

                // count decides both the single-file shortcut and how many page files are read; a
                // missing page file makes FileInputStream throw, and the whole request fails.
                int count = json.getInt("count");
                String title = json.getString("title");

                String safeTitle = LocalExportBridge.sanitizeFileName(title);

                File f;
                // With exactly one page no archive is built, so the saved file keeps its PNG form.
                if (count == 1) {
                    // 只有一张图时直接使用 page-1.png
                    f = new File(dir, "page-1.png");
                } else {
                    // 多张图打包为 images.zip
                    File zipFile = new File(dir, "images.zip");
                    // The archive is rebuilt from scratch on each call because FileOutputStream
                    // truncates any earlier images.zip.
                    ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), 8192));
                    try {
                        int i = 1;
                        // The guard skips the loop when count is zero or negative, which leaves an
                        // archive with no entries.
                        if (1 <= i ? i <= count : false) {
                            while (true) {
                                // Entry numbers are zero-padded to two digits, so page 3 of "Trip"
                                // becomes "Trip-03.png"; from page 100 on, the width simply grows
                                // ("Trip-100.png").
                                String format = String.format(Locale.ROOT, "%02d", Arrays.copyOf(new Object[]{Integer.valueOf(i)}, 1));
                                zipStream.putNextEntry(new ZipEntry(safeTitle + "-" + format + ".png"));

                                String imgPath = "page-" + i + ".png";
                                File tmpImg = new File(dir, imgPath);

                                // The source file stays page-N.png while the entry name uses the
                                // title, so the archive gets readable names without renaming
                                // anything on disk.
                                FileInputStream inStream = new FileInputStream(tmpImg);
                                try {
                                    ByteStreamsKt.copyTo(inStream, zipStream, 8192);
                                } catch (Throwable copyError) {
                                    // On a copy failure the input stream is passed along with the
                                    // error before rethrowing, so the file handle is not left open
                                    // when the outer catch turns the error into a response.
                                    CloseableKt.closeFinally(inStream, copyError);
                                    throw copyError;
                                }
                                inStream.close();
                                zipStream.closeEntry();
                                // The loop ends right after writing entry count, so entries
                                // 1..count are each written exactly once.
                                if (i != count) {
                                    i++;
                                } else {
                                    break;
                                }
                            }
                        }
                    } catch (Throwable zipError) {
                        CloseableKt.closeFinally(zipStream, zipError);
                        throw zipError;
                    }

                    // The stream is closed before the file is handed on; closing writes the ZIP
                    // central directory, and without it the archive would be incomplete.
                    zipStream.close();

                    f = zipFile;
                }

                // count goes along with the file and title so the save step knows whether it
                // received a single image or an archive.
                bridge.activity.runOnUiThread(new FileSaveTask(bridge, requestId, f, safeTitle, count));
                return;

            } catch (Exception e) {
                String message = e.getMessage();
                // A null exception message falls back to a fixed text, so the caller always
                // receives some error string.
                LocalExportBridge.respond(bridge, requestId, null, message == null ? "准备图片文件失败" : message, 2);
                return;
            }
        } catch (Throwable th) {
            // Only Errors or unchecked failures outside the inner catch reach here, and they are
            // rethrown unchanged.
            throw sneakyThrow(th);
        }
    }

    /**
     * Dispatches on opCode. Every branch ends in its own return, and nearly all of them report
     * their outcome through the bridge rather than by throwing.
     */
    @Override
    public final void run() {
        String mimeFilter;
        try {
            switch (this.opCode) {
                case 0: {
                    String requestId0 = this.requestId;
                    JSONObject params0 = this.params;
                    SelectedFilesPicker picker = this.bridge.selectedFilesPicker;
                    boolean stored = false;
                    try {
                        // Only one picker request may be outstanding, because the result arrives
                        // later through startActivityForResult and is matched to the stored
                        // pending request.
                        if (picker.pending != null) {
                            throw new IllegalArgumentException("请先完成当前文件选择");
                        }

                        JSONArray all = params0.optJSONArray("extensions");
                        if (all == null) {
                            all = new JSONArray();
                        }

                        // At most 30 extension entries are accepted before any of them are read;
                        // an absent array becomes empty and means no filter.
                        if (all.length() > 30) {
                            throw new IllegalArgumentException("文件类型设置无效");
                        }

                        // Walks indices 0..length-1 and lower-cases each entry, so "PNG" and "png"
                        // count as the same extension.
                        IntRange indices = RangesKt.until(0, all.length());
                        ArrayList<String> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
                        Iterator it = indices.iterator();
                        while (it.hasNext()) {
                            String string = all.getString(((IntProgressionIterator) it).nextInt());
                            String lower = string.toLowerCase(Locale.ROOT);
                            arrayList.add(lower);
                        }

                        // Copying into a Set drops duplicates, so ["PNG","png","jpg"] leaves two
                        // extensions to validate and map.
                        Set<String> singleton = CollectionsKt.toSet(arrayList);

                        Iterator iterator2 = singleton.iterator();
                        while (iterator2.hasNext()) {
                            String next = (String) iterator2.next();
                            // Each extension must be 1 to 12 lowercase letters or digits with no
                            // dot; "tar.gz" or an empty string rejects the whole request.
                            if (!Pattern.compile("[a-z0-9]{1,12}").matcher(next).matches()) {
                                throw new IllegalArgumentException("文件类型设置无效");
                            }
                        }

                        // Extensions the platform MIME table does not know are skipped here; they
                        // are also what keeps the MIME_TYPES extra off further down.
                        ArrayList<String> mimes = new ArrayList<>();
                        for (String ext : singleton) {
                            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                            if (mime != null) {
                                mimes.add(mime);
                            }
                        }

                        // The LinkedHashSet collapses extensions that share a MIME type, such as
                        // jpg and jpeg, while keeping first-seen order.
                        Collection mimeTypes = CollectionsKt.toList(new LinkedHashSet<>(mimes));

                        // 只有全部扩展名都是图片时才限定为图片
                        boolean allowImages = false;
                        if (!singleton.isEmpty()) {
                            allowImages = true;
                            for (String ext : singleton) {
                                if (!ArraysKt.asList(new String[]{"png", "jpg", "jpeg", "gif", "webp", "bmp"}).contains(ext)) {
                                    allowImages = false;
                                    break;
                                }
                            }
                        }

                        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                        intent.addCategory("android.intent.category.OPENABLE");
                        if (allowImages) {
                            mimeFilter = "image/*";
                        } else {
                            mimeFilter = "*/*";
                        }
                        intent.setType(mimeFilter);

                        // 所有扩展名都能映射到 MIME 类型时才设置 MIME 过滤
                        if (!mimeTypes.isEmpty()) {
                            // The extra is added only when every extension maps. A partial list
                            // would otherwise hide files whose extensions have no MIME type.
                            boolean allHaveMime = true;
                            for (String ext : singleton) {
                                if (MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) == null) {
                                    allHaveMime = false;
                                    break;
                                }
                            }
                            if (allHaveMime) {
                                // Passes the de-duplicated MIME list as a String array, as the
                                // OPEN_DOCUMENT extra expects.
                                intent.putExtra("android.intent.extra.MIME_TYPES", (String[]) mimeTypes.toArray(new String[0]));
                            }
                        }

                        // Multiple selection is always allowed; the set of extensions travels with
                        // the pending request below.
                        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                        // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, so the returned
                        // documents can be read.
                        intent.addFlags(1);
                        // The pending request is stored before the picker starts, so a second call
                        // made while the picker is open hits the check above.
                        picker.pending = new SelectedFilesPicker.Pending(requestId0, singleton);
                        stored = true;
                        picker.activity.startActivityForResult(intent, 41973);
                        return;
                    } catch (Exception e) {
                        // On failure the pending slot is cleared only if this request filled it,
                        // and the message goes straight to the picker callback with a null result.
                        if (stored) picker.pending = null;
                        Function3 callback = picker.callback;
                        String message = e.getMessage();
                        ((LocalExportBridge$selectedFiles$1) callback).invoke(requestId0, null, message == null ? "无法打开系统文件选择器" : message);
                        return;
                    }
                }

                case 1: {
                    JSONObject params1 = this.params;
                    LocalExportBridge bridge1 = this.bridge;
                    MainActivity activity = bridge1.activity;
                    // Only one render may run at a time; a second request is refused at once with
                    // an error response instead of being queued.
                    boolean busy = bridge1.rendering;
                    String requestId = this.requestId;

                    if (busy) {
                        LocalExportBridge.respond(bridge1, requestId, null, "正在生成另一篇笔记，请稍后重试", 2);
                    } else {
                        // A fresh random token names this render's working directory; the same
                        // token is what later operations use to find it.
                        String token = UUID.randomUUID().toString();
                        File dir = bridge1.exportDir;
                        File targetDir = new File(dir, token);

                        Ref.ObjectRef holder = new Ref.ObjectRef();
                        Ref.BooleanRef guard = new Ref.BooleanRef();
                        AtomicBoolean done = new AtomicBoolean(false);

                        final Exception exceptionRef;
                        try {
                            String html = params1.getString("html");

                            // HTML longer than 25165824 characters is rejected before any
                            // directory or view is created.
                            if (html.length() > 25165824) {
                                throw new IllegalArgumentException("笔记图片过多，请拆分后导出");
                            }

                            String title = params1.getString("title");

                            String safeTitle = LocalExportBridge.sanitizeFileName(title);
                            // The directory is created before rendering starts, so the page client
                            // and the failure path both have the same targetDir to work in or
                            // clean up.
                            targetDir.mkdirs();
                            // The busy flag is set only after input checks pass; an exception
                            // thrown before this line goes to failRender with the flag still
                            // false.
                            bridge1.rendering = true;

                            // 离屏 WebView，固定 1080x1600 布局用于渲染
                            WebView wv = new WebView(activity);
                            holder.element = wv;
                            bridge1.renderView = wv;
                            // -1 is opaque white, so transparent page areas do not come out
                            // transparent in captured images.
                            wv.setBackgroundColor(-1);
                            // Layer type 1 is LAYER_TYPE_SOFTWARE, which renders the WebView in
                            // software rather than through a hardware layer.
                            wv.setLayerType(1, null);
                            wv.setFocusable(false);
                            wv.setFocusableInTouchMode(false);
                            // Mode 4 is IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, which
                            // keeps the offscreen view and its content out of accessibility
                            // services, just as focus is disabled above.
                            wv.setImportantForAccessibility(4);

                            WebSettings settings = wv.getSettings();
                            settings.setJavaScriptEnabled(true);
                            // Scripts may run, but file, content and network loads are all
                            // blocked, so the page can only use what is inlined in the HTML
                            // string.
                            settings.setAllowFileAccess(false);
                            settings.setAllowContentAccess(false);
                            settings.setBlockNetworkLoads(true);
                            settings.setBlockNetworkImage(true);
                            settings.setUseWideViewPort(true);
                            settings.setLoadWithOverviewMode(true);
                            settings.setDefaultTextEncodingName("UTF-8");
                            settings.setTextZoom(100);

                            ((ViewGroup) activity.findViewById(android.R.id.content))
                                    .addView(wv, 0, new ViewGroup.LayoutParams(1080, 1600));

                            // 1073741824 is MeasureSpec.EXACTLY. Forcing measure and layout to
                            // 1080x1600 gives the view a fixed size at once instead of waiting for
                            // the parent's layout pass.
                            wv.measure(View.MeasureSpec.makeMeasureSpec(1080, 1073741824), View.MeasureSpec.makeMeasureSpec(1600, 1073741824));
                            wv.layout(0, 0, 1080, 1600);

                            Ref.BooleanRef webGuard = new Ref.BooleanRef();
                            Ref.BooleanRef failGuard = guard;
                            AtomicBoolean pageState = done;
                            WebView targetWebView = wv;
                            // The page client and the 90000 ms timeout runnable receive the same
                            // failGuard, AtomicBoolean and holder. Because they share these
                            // objects, whichever finishes first can be seen by the other.
                            targetWebView.setWebViewClient(new LocalExportBridge$render$3(
                                    failGuard, bridge1, pageState, holder, requestId, targetDir, webGuard, targetWebView, token, safeTitle
                            ));

                            // 90 秒超时
                            bridge1.mainHandler.postDelayed(new ExportFailureReporter(
                                    failGuard, bridge1, pageState, holder, requestId, targetDir, 0
                            ), 90000L);

                            // The HTML is loaded with a fixed base URL in the reserved .invalid
                            // domain, so it never resolves. With network loads blocked as well,
                            // relative URLs cannot fetch anything.
                            targetWebView.loadDataWithBaseURL("https://jalrano-export.invalid/", html, "text/html", "UTF-8", null);
                            return;

                        } catch (Exception e) {
                            exceptionRef = e;
                        }

                        Exception thrown = exceptionRef;
                        String message = thrown.getMessage();
                        // Setup failures go through failRender with the same guard, flag, holder
                        // and directory that the page client and timeout use, so the directory and
                        // state from this attempt are handled in one place.
                        LocalExportBridge.finishRender(guard, bridge1, done, holder, requestId, targetDir, message == null ? "创建图片预览失败" : message);
                        return;
                    }
                    return;
                }

                case 2: {
                    LocalExportBridge bridge2 = this.bridge;
                    JSONObject params2 = this.params;
                    String requestId = this.requestId;

                    try {
                        String previewToken = params2.getString("token");

                        // The token is resolved again through the bridge, so the preview reads
                        // from the same directory the render used.
                        File dir = bridge2.resolveTokenDir(previewToken);
                        int i = params2.getInt("index");

                        String readUtf8 = FilesKt.readText(new File(dir, "images.json"), Charsets.UTF_8);
                        JSONObject json = new JSONObject(readUtf8);

                        // index is zero-based here while page files are one-based, so index 0 maps
                        // to page-1.png, and index equal to count is rejected.
                        if (i < 0 || i >= json.getInt("count")) {
                            throw new IllegalArgumentException("图片页码无效");
                        }

                        // When preview.png exists it is returned for every index, and the page
                        // file is used only when it is absent.
                        File f = new File(dir, "preview.png");
                        if (!f.isFile()) {
                            f = null;
                        }

                        if (f == null) {
                            String tmpName = "page-" + (i + 1) + ".png";
                            f = new File(dir, tmpName);
                        }

                        // Files over 12582912 bytes are refused before reading, because the whole
                        // image is held in memory and base64-encoded, which makes it about a third
                        // larger again.
                        if (f.length() > 12582912) {
                            throw new IllegalArgumentException("图片过大，无法预览");
                        }

                        // Flag 2 is Base64.NO_WRAP, so the data URI carries no line breaks.
                        String b64 = Base64.encodeToString(FilesKt.readBytes(f), Base64.NO_WRAP);
                        LocalExportBridge.respond(bridge2, requestId, "data:image/png;base64," + b64, null, 4);
                        return;

                    } catch (Exception e) {
                        String message = e.getMessage();
                        String msg = message == null ? "读取预览失败" : message;
                        LocalExportBridge.respond(bridge2, requestId, null, msg, 2);
                        return;
                    }
                }

                case 3: {
                    String mediaRequestId = this.requestId;
                    JSONObject mediaParams = this.params;

                    LocalExportBridge bridge3 = this.bridge;
                    Context ctx = bridge3.activity;
                    ArrayList<Uri> insertedUris = new ArrayList<>();

                    try {
                        String mediaToken = mediaParams.getString("token");
                        // The relative_path and is_pending MediaStore columns used below need API
                        // 29, so older devices are refused before anything is inserted.
                        if (Build.VERSION.SDK_INT < 29) {
                            throw new IllegalArgumentException("Android 10 以下请使用另存为文件");
                        }

                        File dir = bridge3.resolveTokenDir(mediaToken);
                        String manifest = FilesKt.readText(new File(dir, "images.json"), Charsets.UTF_8);
                        JSONObject json = new JSONObject(manifest);

                        int count = json.getInt("count");
                        // File names are sanitized title, timestamp and page number, for example
                        // "Trip-20240101-093005-120-01.png". The millisecond timestamp keeps names
                        // from clashing with earlier saves of the same note.
                        StringBuilder append = new StringBuilder().append(LocalExportBridge.sanitizeFileName(json.getString("title"))).append('-');

                        Locale locale = Locale.ROOT;
                        // SimpleDateFormat is created per request with Locale.ROOT, so digits are
                        // always ASCII and no shared formatter is touched.
                        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", locale);
                        String timestamp = fmt.format(new Date());
                        String baseName = append.append(timestamp).toString();

                        ContentResolver cr = ctx.getContentResolver();

                        int i = 1;
                        if (1 <= count) {
                            while (true) {
                                ContentValues cv = new ContentValues();
                                // The same baseName is reused for every page, so all images from
                                // one save share one timestamp and differ only in the two-digit
                                // suffix.
                                String sb = new StringBuilder().append(baseName).append('-').toString();
                                String formatted = String.format(Locale.ROOT, "%02d", Arrays.copyOf(new Object[]{Integer.valueOf(i)}, 1));
                                cv.put("_display_name", sb + formatted + ".png");
                                cv.put("mime_type", "image/png");
                                cv.put("relative_path", "Pictures/JalraNo");
                                // Each row is inserted as pending, so other apps do not list it
                                // while its bytes are still being written.
                                cv.put("is_pending", 1);

                                // A URI is recorded right after a successful insert, so the
                                // rollback below can remove it even if writing fails later.
                                Uri insertUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                                if (!(insertUri == null)) {
                                    insertedUris.add(insertUri);
                                    // openOutputStream may return null; the row already exists and
                                    // is in insertedUris, so the thrown error leads to its
                                    // deletion.
                                    OutputStream out = cr.openOutputStream(insertUri);
                                    if (out == null) {
                                        throw new IllegalStateException("无法写入相册图片");
                                    }

                                    // 内部流复制
                                    try {
                                        String tmpPath2 = "page-" + i + ".png";
                                        File tmpFile2 = new File(dir, tmpPath2);
                                        FileInputStream tmpStream = new FileInputStream(tmpFile2);
                                        try {
                                            ByteStreamsKt.copyTo(tmpStream, out, 8192);
                                        } catch (Throwable copyError) {
                                            CloseableKt.closeFinally(tmpStream, copyError);
                                            throw copyError;
                                        }
                                        tmpStream.close();
                                    } catch (Throwable writeError) {
                                        CloseableKt.closeFinally(out, writeError);
                                        throw writeError;
                                    }
                                    out.close();
                                    // The loop ends after page count; a count below 1 skips it and
                                    // reports zero pages with an empty uris array.
                                    if (i == count) {
                                        break;
                                    }
                                    i++;
                                } else {
                                    throw new IllegalStateException("无法创建相册图片");
                                }
                            }
                        }

                        // 全部写完后再取消 pending 状态
                        for (Uri uri : insertedUris) {
                            // Pending is cleared only after every page has been written, so a
                            // failure midway never leaves a partly saved set visible.
                            ContentValues finalizeCV = new ContentValues();
                            finalizeCV.put("is_pending", 0);
                            // Each publish must update exactly one row; any other result sends
                            // control to the rollback, which deletes all inserted rows, including
                            // ones already published.
                            if (cr.update(uri, finalizeCV, null, null) != 1) {
                                throw new IllegalArgumentException("相册图片发布失败");
                            }
                        }

                        // The response holds the page count, the shared folder path and every
                        // inserted URI as a string.
                        JSONObject response = new JSONObject().put("count", count).put("location", "Pictures/JalraNo");
                        ArrayList<String> uriStrList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(insertedUris, 10));
                        for (Uri uri : insertedUris) {
                            uriStrList.add(uri.toString());
                        }

                        LocalExportBridge.respond(bridge3, mediaRequestId, response.put("uris", new JSONArray(uriStrList)), null, 4);
                        return;

                    } catch (Exception exception) {
                        // 回滚已插入的图片
                        boolean deleteFailed = false;
                        // Rollback tries every recorded URI even after one fails, and it only
                        // remembers that some deletion failed.
                        for (Uri uri : insertedUris) {
                            try {
                                ContentResolver cr2 = ctx.getContentResolver();
                                int rows = cr2.delete(uri, null, null);
                                if (!(rows == 1)) {
                                    deleteFailed = true;
                                }
                            } catch (Exception e) {
                                deleteFailed = true;
                            }
                        }

                        // A failed deletion adds a note that some images may remain in the
                        // gallery, since the user would otherwise think nothing was saved.
                        String msg = "保存相册失败：" + exception.getMessage() +
                                (deleteFailed ? "；部分图片可能已保存，请检查相册" : "");
                        LocalExportBridge.respond(bridge3, mediaRequestId, null, msg, 2);
                        return;
                    }
                }

                case 4: {
                    LocalExportBridge bridge5 = this.bridge;
                    String zipRequestId = this.requestId;
                    JSONObject zipParams = this.params;

                    try {
                        String zipToken = zipParams.getString("token");

                        File dir = bridge5.resolveTokenDir(zipToken);
                        File zipF = new File(dir, "notes.zip");

                        String fileName = zipParams.getString("fileName");

                        String baseName = LocalExportBridge.sanitizeFileName(fileName);
                        // Only a lowercase ".zip" ending is stripped before one is added, so
                        // "notes" and "notes.zip" both become "notes.zip".
                        if (baseName.endsWith(".zip")) {
                            baseName = baseName.substring(0, baseName.length() - 4);
                        }

                        String finalName = baseName.concat(".zip");
                        // The saved file is always notes.zip from the token directory; fileName
                        // only sets the name shown in the save dialog.
                        bridge5.openSaveDialog(zipRequestId, zipF, finalName, "application/zip");
                        return;
                    } catch (Exception e) {
                        String emsg = e.getMessage();
                        emsg = emsg == null ? "无法打开文件保存界面" : emsg;
                        LocalExportBridge.respond(bridge5, zipRequestId, null, emsg, 2);
                        return;
                    }
                }

                // Bundling runs in its own method; it reports its own errors and never reaches the
                // outer catch for them.
                case 5:
                    prepareImageFiles();
                    return;

                // Cleanup reports failure as a FALSE result with no error message, so the caller
                // tells success from failure by that value alone.
                default: {
                    LocalExportBridge bridge6 = this.bridge;
                    JSONObject cleanupParams = this.params;
                    String cleanupRequestId = this.requestId;
                    try {
                        String cleanupToken = cleanupParams.getString("token");

                        File dir = bridge6.resolveTokenDir(cleanupToken);
                        // The whole token directory is removed, including page images, the
                        // manifest and any archive.
                        FilesKt.deleteRecursively(dir);
                        LocalExportBridge.respond(bridge6, cleanupRequestId, Boolean.TRUE, null, 4);
                        return;
                    } catch (Exception e) {
                        // Any exception, including a missing token or a directory resolveTokenDir
                        // will not accept, ends up as FALSE here.
                        LocalExportBridge.respond(bridge6, cleanupRequestId, Boolean.FALSE, null, 4);
                        return;
                    }
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Same fields as the first constructor, with params taken before requestId.
     */
    public LocalExportTask(LocalExportBridge bridge, JSONObject params, String requestId, int opCode) {
        this.opCode = opCode;
        this.bridge = bridge;
        this.params = params;
        this.requestId = requestId;
    }

    /**
     * Relies on erasure: the cast to T is unchecked, so any Throwable, checked or not, is thrown
     * as it is. The RuntimeException return type only lets callers write "throw sneakyThrow(th)"
     * so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
