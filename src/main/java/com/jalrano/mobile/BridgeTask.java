/*
 * Bundles up to three untyped arguments with an integer kind, and run() dispatches on that kind to
 * one job: handling a share intent, loading a URL, sending a local-export result to page script,
 * writing a staged file to a chosen document, staging an import ZIP, copying picked files into a
 * cache folder, or answering an update request. Each constructor fixes its field order, and run()
 * casts the fields back per kind, so callers must pass exactly the types the matching branch
 * expects. Results return through sendResult or a callback's e(...) call, never as return values,
 * and exceptions are caught and turned into error strings. Kind 0 update requests can post new
 * kind 1 tasks to the UI thread.
 */
package com.jalrano.mobile;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Triple;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import runtime.KotlinIntrinsics;

/**
 * Every field is final and set once in a constructor, so a task can be built on one thread and run
 * on another.
 */
public final class BridgeTask implements Runnable {
    /**
     * Selects the branch in run(): 0 through 6 each have a case, and any other value falls through
     * to the share-intent branch.
     */
    public final int kind;
    /**
     * What each field holds depends on kind, and constructors assign them in different positional
     * orders, so the number in a field's name says nothing about parameter position.
     */
    public final Object arg2, arg3, arg1;

    /**
     * Generic constructor taking arguments in the order arg2, arg3, arg1, with kind last; used for
     * kinds without a dedicated overload, such as 2, 4 and 5.
     */
    public BridgeTask(final Object arg2, final Object arg3, final Object arg1, final int kind) {
        this.kind = kind;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg1 = arg1;
    }

    /**
     * Builds a kind 1 task, which runs uiAction.invoke() and reports its value to the bridge's
     * callbacks; case 0 posts these with runOnUiThread.
     */
    public BridgeTask(final AndroidUpdateBridge arg1, final String arg2, final Function0 arg3) {
        this.kind = 1;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    /**
     * Builds a kind 6 task that calls loadUrl with the given extra HTTP headers on whatever thread
     * runs it.
     */
    public BridgeTask(final RustWebView arg3, final String arg2, final Map arg1) {
        this.kind = 6;
        this.arg3 = arg3;
        this.arg2 = arg2;
        this.arg1 = arg1;
    }

    /**
     * Shared by tasks whose payload is a Parcelable: the share branch reads arg1 as an Intent and
     * kind 3 reads it as a Uri, so the caller's kind decides which cast applies.
     */
    public BridgeTask(final Object arg3, final Parcelable arg1, final String arg2, final int kind) {
        this.kind = kind;
        this.arg3 = arg3;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    /**
     * Builds a kind 0 update request from an action name, the bridge and the callback id the reply
     * must carry.
     */
    public BridgeTask(final String arg2, final AndroidUpdateBridge arg1, final String arg3) {
        this.kind = 0;
        this.arg2 = arg2;
        this.arg1 = arg1;
        this.arg3 = arg3;
    }

    /**
     * Kind 4: writes the staged file held in pendingFileRequest's second value to the user-chosen document uri,
     * then reports the final name, a readable location label and the uri under the request id in
     * pendingFileRequest's first value.
     */
    private final void saveToUri() {
        final LocalExportBridge localExportBridge = (LocalExportBridge) this.arg2;
        final Uri uri = (Uri) this.arg3;
        final Triple pendingFileRequest = (Triple) this.arg1;
        KotlinIntrinsics.checkNotNullParameter("this$0", localExportBridge);
        final Context context = localExportBridge.activity;
        KotlinIntrinsics.checkNotNullParameter("$pending", pendingFileRequest);
        final String id = (String) pendingFileRequest.getFirst();
        try {
            // Mode "wt" truncates the document, so a shorter file never leaves bytes from older,
            // longer content behind.
            final OutputStream openOutputStream = context.getContentResolver().openOutputStream(uri, "wt");
            // A provider can return null instead of throwing; this turns that into an exception so
            // the outer catch deletes the document and reports the error.
            if (openOutputStream == null) {
                throw new IllegalStateException("所选位置不可写，请重新选择位置");
            }
            try {
                // Nested try blocks close both streams on every path: a failure hands each stream
                // and the throwable to CloseableKt.closeFinally before rethrowing, and on success the input closes
                // before the output.
                final FileInputStream fileInputStream = new FileInputStream((File) pendingFileRequest.getSecond());
                try {
                    ByteStreamsKt.copyTo(fileInputStream, openOutputStream, 8192);
                } catch (final Throwable t) {
                    CloseableKt.closeFinally(fileInputStream, t);
                    throw t;
                }
                fileInputStream.close();
            } catch (final Throwable t) {
                CloseableKt.closeFinally(openOutputStream, t);
                throw t;
            }
            // Closing the output can still throw, and that failure also reaches the outer catch,
            // so a document that did not fully flush is deleted rather than reported as saved.
            openOutputStream.close();
            // Prefer the name the provider reports; keep the requested one if the lookup fails.
            Object name = pendingFileRequest.getThird();
            // Name lookup failures are swallowed so a save that has already succeeded is never
            // reported as failed just because the provider will not describe the document.
            try {
                final ContentResolver contentResolver = context.getContentResolver();
                final Cursor query = contentResolver.query(uri, new String[]{"_display_name"}, null, null, null);
                if (query != null) {
                    try {
                        if (query.moveToFirst()) {
                            final String string = query.getString(0);
                            KotlinIntrinsics.checkNotNullExpressionValue("getString(...)", string);
                            name = string;
                        }
                    } catch (final Throwable t) {
                        CloseableKt.closeFinally(query, t);
                        throw t;
                    }
                    query.close();
                }
            } catch (final Exception ignored) {
            }
            // Generic label used when the uri comes from neither known provider or when document
            // id parsing fails.
            String location = "系统文件管理器中所选的位置";
            try {
                // getDocumentId throws for a uri that is not a document uri; the catch below then
                // keeps the generic label.
                final String documentId = DocumentsContract.getDocumentId(uri);
                if (KotlinIntrinsics.areEqual(uri.getAuthority(), "com.android.externalstorage.documents")) {
                    KotlinIntrinsics.checkNotNull(documentId);
                    // For ids under "primary:", folder is the part of relativePath before the
                    // index returned by lastIndexOf, or empty when it returns -1; the label is "内部存储/"
                    // followed by folder, so a top-level file yields just the prefix.
                    if (documentId.startsWith("primary:")) {
                        final String relativePath = StringsKt.removePrefix(documentId, "primary:");
                        String folder = "";
                        final int slashIndex = relativePath.lastIndexOf('/');
                        if (slashIndex != -1) {
                            folder = relativePath.substring(0, slashIndex);
                            KotlinIntrinsics.checkNotNullExpressionValue("substring(...)", folder);
                        }
                        final StringBuilder sb = new StringBuilder();
                        sb.append("内部存储/");
                        sb.append(folder);
                        location = sb.toString();
                    }
                }
                else if (KotlinIntrinsics.areEqual(uri.getAuthority(), "com.android.providers.downloads.documents")) {
                    // The downloads provider's ids do not map to a folder path, so it gets a fixed
                    // label.
                    location = "下载";
                }
            }
            catch (final Exception ignored) {}
            // The success payload always carries cancelled set to false, so the page can tell a
            // finished save from a cancelled picker.
            LocalExportBridge.respond(localExportBridge, id, new JSONObject().put("cancelled", false).put("name", name).put("location", location).put("uri", uri.toString()), null, 4);
        }
        catch (final Exception ex) {
            // The document may already exist half-written or empty, so deletion is attempted
            // first; any deletion error is ignored so the failure report below is still sent.
            try {
                DocumentsContract.deleteDocument(context.getContentResolver(), uri);
            }
            catch (final Exception ignored) {}
            // The exception message is placed between a fixed prefix and a hint about checking
            // space or choosing another location.
            LocalExportBridge.respond(localExportBridge, id, null, "保存文件失败：" + ex.getMessage() + "；请检查空间或重新选择位置", 2);
        }
    }

    @Override
    public final void run() {
        // Branches read only the fields their constructor filled, so a kind must always be paired
        // with the matching constructor argument types.
        switch (this.kind) {
            // Any kind outside 0 to 6 lands here. If handleShareIntent throws, the result stays
            // false rather than escaping this background job.
            default: {
                final ShareReceiverActivity shareReceiverActivity = (ShareReceiverActivity) this.arg3;
                final Intent intent = (Intent) this.arg1;
                final String shareType = (String) this.arg2;
                boolean handleShareIntent = false;
                try {
                    final ShareIntake instance = ShareIntake.INSTANCE;
                    final Context applicationContext = shareReceiverActivity.getApplicationContext();
                    KotlinIntrinsics.checkNotNullExpressionValue("getApplicationContext(...)", applicationContext);
                    // The application context is passed instead of the activity, so intake does
                    // not hold a reference to an activity that may be closing.
                    handleShareIntent = instance.handleShareIntent(applicationContext, intent, shareType, true);
                }
                catch (final Exception ex) {}
                // Posted whether intake succeeded or not, so the activity always gets a follow-up
                // on its UI thread carrying the boolean outcome.
                shareReceiverActivity.runOnUiThread(new DeferredActivityAction(shareReceiverActivity, handleShareIntent, 2));
                return;
            }
            // Kind 6 only forwards a queued URL load, so it needs to run on the thread that owns
            // the web view.
            case 6: {
                final RustWebView rustWebView = (RustWebView) this.arg3;
                final String url = (String) this.arg2;
                final Map<String, String> map = (Map<String, String>) this.arg1;
                KotlinIntrinsics.checkNotNullParameter("this$0", rustWebView);
                KotlinIntrinsics.checkNotNullParameter("$url", url);
                KotlinIntrinsics.checkNotNullParameter("$additionalHttpHeaders", map);
                rustWebView.loadUrl(url, map);
                return;
            }
            // Kind 5 delivers a JSON response to the page as a DOM CustomEvent whose detail is the
            // response object.
            case 5: {
                final MainActivity mainActivity = (MainActivity) this.arg2;
                final WebView webView = (WebView) this.arg3;
                final JSONObject jsonObject = (JSONObject) this.arg1;
                KotlinIntrinsics.checkNotNullParameter("this$0", mainActivity);
                KotlinIntrinsics.checkNotNullParameter("$webView", webView);
                KotlinIntrinsics.checkNotNullParameter("$response", jsonObject);
                // The task may run after the activity was destroyed or its web view replaced, and
                // either check drops the stale response instead of sending it to a dead or
                // different page.
                if (mainActivity.isDestroyed()) {
                    return;
                }
                if (mainActivity.webView != webView) {
                    return;
                }
                final StringBuilder sb = new StringBuilder();
                // JSONObject.toString() yields a JSON literal that is also a valid script object
                // literal: for example {"id":"a"} becomes window.dispatchEvent(new
                // CustomEvent('…',{detail:{"id":"a"}})).
                sb.append("window.dispatchEvent(new CustomEvent('jalrano-local-export-result',{detail:");
                sb.append(jsonObject);
                sb.append("}))");
                webView.evaluateJavascript(sb.toString(), null);
                return;
            }
            case 4: {
                this.saveToUri();
                return;
            }
            // Kind 3 copies a chosen ZIP into a fresh staging directory, checks that it opens as a
            // non-empty archive, and reports the directory name as a token.
            case 3: {
                final LocalExportBridge localExportBridge = (LocalExportBridge) this.arg3;
                final Uri uri = (Uri) this.arg1;
                final String id = (String) this.arg2;
                KotlinIntrinsics.checkNotNullParameter("this$0", localExportBridge);
                KotlinIntrinsics.checkNotNullParameter("$id", id);
                // A random UUID directory name keeps concurrent imports apart, and the same name
                // becomes the token returned on success.
                final File file = new File(localExportBridge.importsDir, UUID.randomUUID().toString());
                file.mkdirs();
                try {
                    final File zipTarget = new File(file, "import.zip");
                    // A null stream leaves copied null, which turns into the "file not readable"
                    // error below.
                    final InputStream openInputStream = localExportBridge.activity.getContentResolver().openInputStream(uri);
                    Unit copied;
                    if (openInputStream != null) {
                        try {
                            final FileOutputStream fileOutputStream = new FileOutputStream(zipTarget);
                            final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 8192);
                            try {
                                // A 64 KiB read buffer sits in front of an 8 KiB buffered writer,
                                // and the byte total is updated before each write.
                                final byte[] buffer = new byte[65536];
                                long total = 0L;
                                while (true) {
                                    final int read = openInputStream.read(buffer);
                                    if (read < 0) {
                                        break;
                                    }
                                    total += read;
                                    // 1073741824 is 1024³ bytes (1 GiB). Because the check runs
                                    // before the write, the chunk that crosses the limit is never
                                    // written and the copy aborts.
                                    if (total > 1073741824L) {
                                        throw new IllegalArgumentException("导入包超过 1 GB，请分批导入");
                                    }
                                    bufferedOutputStream.write(buffer, 0, read);
                                }
                            } catch (final Throwable t) {
                                CloseableKt.closeFinally(bufferedOutputStream, t);
                                throw t;
                            }
                            bufferedOutputStream.close();
                        } catch (final Throwable t) {
                            CloseableKt.closeFinally(openInputStream, t);
                            throw t;
                        }
                        openInputStream.close();
                        // copied is non-null only after the stream opened and both streams closed
                        // normally, and it serves as the success marker tested next.
                        copied = Unit.INSTANCE;
                    }
                    else {
                        copied = null;
                    }
                    if (copied == null) {
                        throw new IllegalStateException("所选文件不可读");
                    }
                    // Opening with ZipFile throws for data that is not a ZIP archive, and size()
                    // rejects an archive with no entries; both end in the catch below.
                    final ZipFile zipFile = new ZipFile(zipTarget);
                    try {
                        if (zipFile.size() <= 0) {
                            throw new IllegalArgumentException("ZIP 内没有文件");
                        }
                    } catch (final Throwable t) {
                        CloseableKt.closeFinally(zipFile, t);
                        throw t;
                    }
                    zipFile.close();
                    // Only the directory name is returned, so the page refers to staged data by
                    // token instead of by a file path.
                    LocalExportBridge.respond(localExportBridge, id, new JSONObject().put("token", file.getName()), null, 4);
                    return;
                }
                catch (final Exception ex) {
                    // Every failure, including the 1 GiB limit and a bad archive, passes the
                    // staging directory to FilesKt.deleteRecursively and reports the exception message after a
                    // fixed prefix.
                    FilesKt.deleteRecursively(file);
                    LocalExportBridge.respond(localExportBridge, id, null, "读取导入包失败：" + ex.getMessage(), 2);
                }
                return;
            }
            // Kind 2 copies each picked content uri into exportDir/index/fileName, writes a
            // manifest of paths and byte counts, and reports exportDir's name as the token.
            case 2: {
                final SelectedFilesPicker selectedFilesPicker = (SelectedFilesPicker) this.arg2;
                final LinkedHashSet<Uri> set = (LinkedHashSet<Uri>) this.arg3;
                final SelectedFilesPicker.Pending pending = (SelectedFilesPicker.Pending) this.arg1;
                KotlinIntrinsics.checkNotNullParameter("this$0", selectedFilesPicker);
                KotlinIntrinsics.checkNotNullParameter("$selected", pending);
                // A fresh UUID folder per pick means one selection never mixes with another's
                // files.
                final File exportDir = new File(new File(selectedFilesPicker.activity.getCacheDir(), "jalrano-exports"), UUID.randomUUID().toString());
                try {
                    // mkdirs returns false both when creation fails and when the directory already
                    // exists, and either case aborts the whole selection.
                    if (!exportDir.mkdirs()) {
                        throw new IllegalArgumentException("无法创建文件读取缓存");
                    }
                    final JSONArray jsonArray = new JSONArray();
                    int index = 0;
                    long totalBytes = 0L;
                    // The LinkedHashSet keeps the picker's order and holds each uri once, so index
                    // numbers follow the selection order.
                    for (final Uri selectedUri : set) {
                        if (!KotlinIntrinsics.areEqual(selectedUri.getScheme(), "content")) {
                            throw new IllegalArgumentException("系统返回了不支持的文件地址，请从文件管理器重新选择");
                        }
                        // When the cursor is null or a column is missing, the defaults stay in
                        // place: the name "文件" and a size of -1.
                        final Cursor query = selectedFilesPicker.activity.getContentResolver().query(selectedUri, new String[] { "_display_name", "_size" }, null, null, null);
                        String extension = "";
                        String displayName = "文件";
                        long reportedSize = -1L;
                        if (query != null) {
                            try {
                                if (query.moveToFirst()) {
                                    final int columnIndex = query.getColumnIndex("_display_name");
                                    final int columnIndex2 = query.getColumnIndex("_size");
                                    if (columnIndex >= 0) {
                                        displayName = query.getString(columnIndex);
                                        if (displayName == null) {
                                            displayName = "";
                                        }
                                        if (StringsKt.isBlank(displayName)) {
                                            displayName = "文件";
                                        }
                                    }
                                    // A null or absent size leaves reportedSize at -1, so the
                                    // early limit check passes and only the limit enforced during
                                    // streaming applies.
                                    if (columnIndex2 >= 0 && !query.isNull(columnIndex2)) {
                                        reportedSize = query.getLong(columnIndex2);
                                    }
                                }
                            } catch (final Throwable t) {
                                CloseableKt.closeFinally(query, t);
                                throw t;
                            }
                            query.close();
                        }
                        // Path separators, characters reserved in file names and control
                        // characters each become "_", so "a/b:c.txt" becomes "a_b_c.txt".
                        final String replaceAll = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]").matcher(displayName).replaceAll("_");
                        KotlinIntrinsics.checkNotNullExpressionValue("replaceAll(...)", replaceAll);
                        final String trimmed = StringsKt.trim(replaceAll).toString();
                        // Strip leading and trailing dots.
                        final char[] trimChars = { '.' };
                        KotlinIntrinsics.checkNotNullParameter("<this>", trimmed);
                        // The scan first moves start past leading dots; once it sees a non-dot it
                        // walks end back over trailing dots. "..notes.txt.." gives "notes.txt",
                        // and an all-dot name leaves start past end, producing an empty string.
                        int start = 0;
                        int end = trimmed.length() - 1;
                        boolean startFound = false;
                        while (start <= end) {
                            final char current = trimmed.charAt(startFound ? end : start);
                            int matchIndex = -1;
                            for (int n = 0; n < trimChars.length; n++) {
                                if (current == trimChars[n]) {
                                    matchIndex = n;
                                    break;
                                }
                            }
                            final boolean matches = matchIndex >= 0;
                            if (!startFound) {
                                if (!matches) {
                                    startFound = true;
                                }
                                else {
                                    ++start;
                                }
                            }
                            else {
                                if (!matches) {
                                    break;
                                }
                                --end;
                            }
                        }
                        String baseName = trimmed.subSequence(start, end + 1).toString();
                        // A name that became empty or was rejected by isBlank after cleaning falls back
                        // to the default.
                        if (StringsKt.isBlank(baseName)) {
                            baseName = "文件";
                        }
                        // getType can return null, and the empty string used instead makes the
                        // MIME lookup below find no extension.
                        String mimeType = selectedFilesPicker.activity.getContentResolver().getType(selectedUri);
                        if (mimeType == null) {
                            mimeType = "";
                        }
                        // When indexOf returns a negative index, an extension from the MIME type is
                        // appended, so "photo" with image/png becomes "photo.png".
                        if (baseName.indexOf('.') < 0) {
                            final String extensionFromMimeType = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                            if (extensionFromMimeType != null) {
                                final StringBuilder sb2 = new StringBuilder();
                                sb2.append(baseName);
                                sb2.append(".");
                                sb2.append(extensionFromMimeType);
                                baseName = sb2.toString();
                            }
                        }
                        // The lower-cased result of substringAfterLast is compared against the picker's allowed
                        // extensions, and an empty allowed set accepts every type.
                        final String lowerCase = StringsKt.substringAfterLast(baseName, '.', "").toLowerCase(Locale.ROOT);
                        KotlinIntrinsics.checkNotNullExpressionValue("toLowerCase(...)", lowerCase);
                        // An unsupported type aborts the whole selection, not just that file, and
                        // the message lists the allowed extensions joined with "、".
                        if (!pending.extensions.isEmpty() && !pending.extensions.contains(lowerCase)) {
                            final StringBuilder sb3 = new StringBuilder();
                            sb3.append("不支持的文件类型：");
                            sb3.append(baseName);
                            sb3.append("，请选择 ");
                            sb3.append(CollectionsKt.joinToString(pending.extensions, "、", "", "", -1, "...", null));
                            throw new IllegalArgumentException(sb3.toString());
                        }
                        // The extension is stored with its leading dot, for example ".png", and
                        // stays empty when lowerCase is empty.
                        if (lowerCase.length() > 0) {
                            final StringBuilder sb4 = new StringBuilder();
                            sb4.append(".");
                            sb4.append(lowerCase);
                            extension = sb4.toString();
                        }
                        if (extension.length() > 0) {
                            baseName = StringsKt.dropLast(baseName, extension.length());
                        }
                        // Shorten the base name until the whole name fits in 180 bytes.
                        while (true) {
                            // Only baseName changes inside this loop, so the extension is always
                            // kept, and the 180 limit applies to the encoded byte count rather
                            // than the character count.
                            final byte[] bytes = (baseName + extension).getBytes(Charsets.UTF_8);
                            KotlinIntrinsics.checkNotNullExpressionValue("getBytes(...)", bytes);
                            // An extension alone over the limit ends the loop once the base name is empty.
                            if (bytes.length <= 180 || baseName.isEmpty()) {
                                break;
                            }
                            baseName = StringsKt.dropLast(baseName, 1);
                        }
                        final String fileName = baseName + extension;
                        // Pickers restricted to image types use the lower per-file limit.
                        long limit;
                        // A non-empty allow list made only of image extensions gets 31457280 bytes
                        // (30 MB). Any other extension in the list, or no list at all, gets
                        // 104857600 bytes (100 MB). For example {png, jpg} gives 30 MB and {png,
                        // pdf} gives 100 MB.
                        if (!pending.extensions.isEmpty()) {
                            final Set<String> extensions = pending.extensions;
                            limit = 31457280L;
                            if (!extensions.isEmpty()) {
                                final Iterator<String> iterator3 = extensions.iterator();
                                while (iterator3.hasNext()) {
                                    if (!SetsKt.setOf(new String[] { "png", "jpg", "jpeg", "gif", "webp", "bmp" }).contains(iterator3.next())) {
                                        limit = 104857600L;
                                        break;
                                    }
                                }
                            }
                        }
                        else {
                            limit = 104857600L;
                        }
                        // The size reported by the provider rejects an oversized file before any
                        // copying, and the message shows the limit in whole MB.
                        if (reportedSize > limit) {
                            final StringBuilder sb7 = new StringBuilder();
                            sb7.append(fileName);
                            sb7.append(" 超过 ");
                            sb7.append(limit / 1024L / 1024L);
                            sb7.append(" MB，请选择较小文件");
                            throw new IllegalArgumentException(sb7.toString());
                        }
                        // The per-index subfolder lets two picks with the same cleaned name
                        // coexist, for example 0/a.png and 1/a.png.
                        final File target = new File(exportDir, index + "/" + fileName);
                        final File parentFile = target.getParentFile();
                        KotlinIntrinsics.checkNotNull(parentFile);
                        if (!parentFile.mkdirs()) {
                            throw new IllegalArgumentException("无法创建文件缓存");
                        }
                        // A null stream leaves copied null, which produces the "cannot read" error
                        // naming the file.
                        final InputStream openInputStream2 = selectedFilesPicker.activity.getContentResolver().openInputStream(selectedUri);
                        Unit copied;
                        long copiedBytes = 0L;
                        if (openInputStream2 != null) {
                            try {
                                final FileOutputStream fileOutputStream2 = new FileOutputStream(target);
                                final BufferedOutputStream bufferedOutputStream2 = new BufferedOutputStream(fileOutputStream2, 8192);
                                try {
                                    final byte[] buffer = new byte[65536];
                                    while (true) {
                                        // Checked before every read, so a change to the flag or a
                                        // thread interrupt stops a long copy within one 64 KiB
                                        // chunk.
                                        if (selectedFilesPicker.running || Thread.currentThread().isInterrupted()) {
                                            throw new IllegalStateException("文件读取已中断，请重新选择");
                                        }
                                        final int read2 = openInputStream2.read(buffer);
                                        if (read2 < 0) {
                                            break;
                                        }
                                        // copiedBytes counts bytes for this file only, while
                                        // totalBytes carries across all files, so the 200 MB total
                                        // (209715200 bytes) can trip partway through a later file.
                                        copiedBytes += read2;
                                        totalBytes += read2;
                                        if (copiedBytes > limit) {
                                            final StringBuilder sb8 = new StringBuilder();
                                            sb8.append(fileName);
                                            sb8.append(" 超过 ");
                                            sb8.append(limit / 1024L / 1024L);
                                            sb8.append(" MB");
                                            throw new IllegalArgumentException(sb8.toString());
                                        }
                                        // Both limits are checked before the chunk is written, so
                                        // the bytes that cross either limit never reach the cache
                                        // file.
                                        if (totalBytes > 209715200L) {
                                            throw new IllegalArgumentException("所选文件总计超过 200 MB，请分批插入");
                                        }
                                        bufferedOutputStream2.write(buffer, 0, read2);
                                    }
                                } catch (final Throwable t) {
                                    CloseableKt.closeFinally(bufferedOutputStream2, t);
                                    throw t;
                                }
                                bufferedOutputStream2.close();
                            } catch (final Throwable t) {
                                CloseableKt.closeFinally(openInputStream2, t);
                                throw t;
                            }
                            openInputStream2.close();
                            copied = Unit.INSTANCE;
                        }
                        else {
                            copied = null;
                        }
                        if (copied == null) {
                            final StringBuilder sb9 = new StringBuilder();
                            sb9.append("无法读取 ");
                            sb9.append(fileName);
                            sb9.append("，请重新选择或先将文件下载到本机");
                            throw new IllegalStateException(sb9.toString());
                        }
                        // Each manifest entry records the path relative to exportDir and the bytes
                        // actually copied, not the size the provider reported.
                        jsonArray.put(new JSONObject().put("path", index + "/" + fileName).put("bytes", copiedBytes));
                        ++index;
                    }
                    // The flag is checked once more after the loop, so a change that arrived after
                    // the last read still discards the result.
                    if (selectedFilesPicker.running) {
                        throw new IllegalStateException("文件读取已中断");
                    }
                    // The manifest is written before the token is sent, so whoever receives the
                    // token can read the full file list immediately.
                    final File listFile = new File(exportDir, "selected-files.json");
                    final String jsonObject = new JSONObject().put("files", jsonArray).toString();
                    KotlinIntrinsics.checkNotNullExpressionValue("toString(...)", jsonObject);
                    FilesKt.writeText(listFile, jsonObject, Charsets.UTF_8);
                    ((LocalExportBridge$selectedFiles$1) selectedFilesPicker.callback).invoke(pending.id, new JSONObject().put("token", exportDir.getName()), null);
                    return;
                }
                catch (final Exception ex) {
                    // The whole export folder is passed to FilesKt.deleteRecursively on any failure.
                    FilesKt.deleteRecursively(exportDir);
                    // An error is reported only while running is false; otherwise the failure ends
                    // silently with no callback.
                    if (!selectedFilesPicker.running) {
                        final String message = ex.getMessage();
                        final String error = message == null ? "读取所选文件失败" : message;
                        ((LocalExportBridge$selectedFiles$1) selectedFilesPicker.callback).invoke(pending.id, null, error);
                    }
                }
                return;
            }
            // Kind 1 refuses to act for a finishing or destroyed activity, otherwise reports
            // uiAction.invoke()'s result, and falls back to a fixed message when an exception has none.
            case 1: {
                final AndroidUpdateBridge androidUpdateBridge = (AndroidUpdateBridge) this.arg1;
                final String callbackId = (String) this.arg2;
                final Function0 uiAction = (Function0) this.arg3;
                final Function3 callbacks = androidUpdateBridge.callbacks;
                final Activity activity = androidUpdateBridge.activity;
                try {
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        throw new IllegalArgumentException("请回到 JalraNo 后重试");
                    }
                    // Whatever the action returns is passed unchanged as the success value.
                    final Object result = uiAction.invoke();
                    ((LocalExportBridge$updater$1) callbacks).invoke(callbackId, result, null);
                }
                catch (final Exception ex) {
                    final String message = ex.getMessage();
                    String error;
                    if ((error = message) == null) {
                        error = "无法打开 Android 安装界面";
                    }
                    ((LocalExportBridge$updater$1) callbacks).invoke(callbackId, null, error);
                }
                return;
            }
            // Kind 0 dispatches an update action by name, and every path through the handled
            // actions either sends one callback itself or posts a kind 1 task that sends it.
            case 0: {
                final String action = (String) this.arg2;
                final AndroidUpdateBridge androidUpdateBridge = (AndroidUpdateBridge) this.arg1;
                final String callbackId = (String) this.arg3;
                KotlinIntrinsics.checkNotNullParameter("this$0", androidUpdateBridge);
                final Activity activity = androidUpdateBridge.activity;
                final File apkFile = androidUpdateBridge.apkFile;
                final Function3 callbacks = androidUpdateBridge.callbacks;
                try {
                    // An unrecognised action hits the default branch, which sends no callback at
                    // all.
                    switch (action) {
                        default: {
                            break;
                        }
                        case "updateDownload": {
                            // Download and install both need latestRelease, which only updateCheck
                            // sets, so a check must come first.
                            final AndroidUpdateBridge.Release latestRelease = androidUpdateBridge.latestRelease;
                            if (latestRelease == null) {
                                throw new IllegalArgumentException("请先检查更新");
                            }
                            // The download runs in this task before true is reported, so the
                            // callback arrives only after download returns.
                            androidUpdateBridge.download(latestRelease);
                            ((LocalExportBridge$updater$1) callbacks).invoke(callbackId, Boolean.TRUE, null);
                            break;
                        }
                        case "updateInstall": {
                            final AndroidUpdateBridge.Release latestRelease = androidUpdateBridge.latestRelease;
                            if (latestRelease == null) {
                                throw new IllegalArgumentException("请先检查更新");
                            }
                            // The downloaded file is checked against the release before install is
                            // prepared, so a stale or replaced file is refused.
                            if (!AndroidUpdateBridge.verifiedFile(latestRelease, apkFile)) {
                                throw new IllegalArgumentException("更新包已失效，请重新下载");
                            }
                            androidUpdateBridge.verifyPackage(latestRelease, apkFile);
                            // The install and permission steps need the UI thread; each is wrapped
                            // in a kind 1 task, and that task sends the callback instead of this
                            // branch.
                            final InstallLauncher installAction = new InstallLauncher(androidUpdateBridge);
                            activity.runOnUiThread(new BridgeTask(androidUpdateBridge, callbackId, installAction));
                            break;
                        }
                        case "updatePermission": {
                            final UnknownSourcesCheck permissionAction = new UnknownSourcesCheck(androidUpdateBridge);
                            activity.runOnUiThread(new BridgeTask(androidUpdateBridge, callbackId, permissionAction));
                            break;
                        }
                        case "updateCheck": {
                            // latestRelease is overwritten even with null, which clears an older
                            // release; a null result is reported as success with a null payload.
                            final AndroidUpdateBridge.Release release = (AndroidUpdateBridge.Release) androidUpdateBridge.fetch("latest.android.json", new ManifestReader(androidUpdateBridge));
                            androidUpdateBridge.latestRelease = release;
                            final JSONObject jsonObject = release != null
                                    ? new JSONObject().put("version", release.version).put("notes", release.notes).put("bytes", release.size)
                                    : null;
                            ((LocalExportBridge$updater$1) callbacks).invoke(callbackId, jsonObject, null);
                            break;
                        }
                    }
                }
                catch (final Exception ex) {
                    // An exception without a message falls back to a generic update-failure text,
                    // so the callback always carries a non-null error.
                    final String message = ex.getMessage();
                    String error;
                    if ((error = message) == null) {
                        error = "更新操作失败";
                    }
                    ((LocalExportBridge$updater$1) callbacks).invoke(callbackId, null, error);
                }
                return;
            }
        }
    }
}
