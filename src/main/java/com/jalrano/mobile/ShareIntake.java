/*
 * Turns incoming Android share intents and quick notes into JSON records queued in the
 * "pending_shares" preference. handleShareIntent gathers text, HTML, subject and up to three
 * distinct stream URIs. It copies each file into app-private storage through importSharedFile,
 * which enforces a 20 MB cap, and it turns failures for individual files into warnings.
 * appendPendingShare then appends the record, keeps at most 100 entries and deletes the copied
 * files of entries it drops. addQuickNote queues a record of the same shape with kind
 * "quick-note". Preference updates are serialized on the instance's monitor.
 */
package com.jalrano.mobile;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.StringsKt;

public final class ShareIntake {
    /**
     * appendPendingShare locks on the instance it is called on, so callers must share this one
     * instance for concurrent updates to be serialized.
     */
    public static final ShareIntake INSTANCE = new ShareIntake();

    // Largest shared file that is imported (20 MB).
    private static final long MAX_FILE_BYTES = 20L * 1024 * 1024;
    // Most files imported from one share.
    private static final int MAX_ATTACHMENTS = 3;
    // Most pending shares kept in preferences.
    private static final int MAX_PENDING = 100;

    /**
     * Returns an empty array for blank input and for anything that fails to parse as a JSON array,
     * including a JSON object, so a corrupted stored value starts a fresh list.
     */
    public static JSONArray parseJsonArray(String value) {
        try {
            return new JSONArray(StringsKt.isBlank(value) ? "[]" : value);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Returns a descriptor with path, name, mimeType and size. The limit is checked twice: first
     * against the provider's reported _size, then again while streaming, because the provider may
     * report no size at all.
     */
    public static JSONObject importSharedFile(Context context, Uri uri, String mimeType) throws IOException,
            IllegalAccessException, InvocationTargetException, JSONException {
        ContentResolver contentResolver = context.getContentResolver();
        // Default name, used when the provider gives no usable display name.
        String name = "\u5206\u4eab\u6587\u4ef6";
        // -1 means unknown; it passes the early size check, which leaves the streaming check to
        // enforce the limit.
        long size = -1L;
        // A null cursor or an empty result keeps both defaults.
        Cursor cursor = contentResolver.query(uri, new String[]{"_display_name", "_size"}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex("_display_name");
                int sizeIndex = cursor.getColumnIndex("_size");
                if (nameIndex >= 0) {
                    String displayName = cursor.getString(nameIndex);
                    if (displayName == null) {
                        displayName = "";
                    }
                    // A null or blank display name keeps the default name.
                    if (!StringsKt.isBlank(displayName)) {
                        name = displayName;
                    }
                }
                // A null size column leaves size at -1 rather than reading it as 0.
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    size = cursor.getLong(sizeIndex);
                }
            }
        } finally {
            // Runs even if a column read throws, so the cursor is always closed.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Rejects before any file is created; for example, a reported 26,214,400 bytes (25 MB)
        // throws here, while 20,971,520 exactly passes.
        if (size > MAX_FILE_BYTES) {
            throw new IllegalArgumentException(name.concat(" \u8d85\u8fc7 20 MB\uff0c\u672a\u5bfc\u5165"));
        }
        File dir = new File(context.getFilesDir(), "jalrano-shares");
        // The result of mkdirs is ignored; if the directory is missing, opening the output stream
        // fails and the catch below runs.
        dir.mkdirs();
        // Replace characters that are not allowed in file names.
        Pattern pattern = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");
        // Replaces backslash, slash, colon, *, ?, double quote, <, >, | and control characters
        // with "_", then trims; for example, "a/b:c.txt" becomes "a_b_c.txt".
        String safeName = StringsKt.trim(pattern.matcher(name).replaceAll("_")).toString();
        // A name that is only whitespace falls back to the default name.
        if (StringsKt.isBlank(safeName)) {
            safeName = "\u5206\u4eab\u6587\u4ef6";
        }
        // The random UUID prefix stops two shares with the same name from overwriting each other's
        // copy.
        File target = new File(dir, UUID.randomUUID() + "-" + safeName);
        long copied = 0L;
        try {
            // A file URI into this app's own data folder is refused like an unreadable file, so
            // another app can't have a private file copied into the queue.
            boolean ownData = "file".equals(uri.getScheme()) && new File(uri.getPath()).getCanonicalPath()
                    .startsWith(new File(context.getApplicationInfo().dataDir).getCanonicalPath() + File.separator);
            // openInputStream can return null, and this method treats that as a failure that names
            // the file.
            InputStream input = ownData ? null : contentResolver.openInputStream(uri);
            if (input == null) {
                throw new IllegalArgumentException("\u65e0\u6cd5\u8bfb\u53d6 " + name);
            }
            // try-with-resources closes both streams before the catch below deletes the partial
            // file.
            try (InputStream source = input; FileOutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                // Bytes are counted before they are written, so the chunk that crosses the limit
                // is never written; with 8192-byte reads, at most one chunk beyond 20 MB is read.
                while ((read = source.read(buffer)) >= 0) {
                    copied += read;
                    if (copied > MAX_FILE_BYTES) {
                        throw new IllegalArgumentException(name + " \u8d85\u8fc7 20 MB\uff0c\u672a\u5bfc\u5165");
                    }
                    out.write(buffer, 0, read);
                }
            }
        } catch (Exception e) {
            target.delete();
            throw e;
        }
        JSONObject object = new JSONObject();
        object.put("path", target.getAbsolutePath());
        object.put("name", name);
        // The provider's MIME type wins; the mimeType argument is used only when the provider
        // reports none or a blank one.
        String type = contentResolver.getType(uri);
        if (type == null) {
            type = "";
        }
        object.put("mimeType", StringsKt.isBlank(type) ? mimeType : type);
        // The size recorded is the number of bytes actually copied, not the provider's reported
        // value.
        object.put("size", copied);
        return object;
    }

    /**
     * Performs a read-modify-write of the stored JSON array under this instance's lock, so
     * concurrent calls on the same instance do not lose entries; commit() writes synchronously.
     */
    public final void appendPendingShare(Context context, JSONObject item) {
        synchronized (this) {
            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences sharedPreferences = context.getSharedPreferences("jalrano_android_share", 0);
            String stored = sharedPreferences.getString("pending_shares", "[]");
            // A missing value maps to "", which parseJsonArray turns into an empty array.
            JSONArray array = parseJsonArray(stored == null ? "" : stored);
            array.put(item);
            // Drop the oldest shares and their copied files.
            while (array.length() > MAX_PENDING) {
                // Entries are oldest first because new ones are appended at the end; for example,
                // with 100 stored, adding one makes 101 and one pass removes index 0.
                JSONObject oldest = array.optJSONObject(0);
                JSONArray attachments = oldest != null ? oldest.optJSONArray("attachments") : null;
                if (attachments != null) {
                    int length = attachments.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject attachment = attachments.optJSONObject(i);
                        String path = attachment != null ? attachment.optString("path") : null;
                        if (path == null) {
                            path = "";
                        }
                        // Attachments without a path are skipped, and the result of the file
                        // delete is ignored.
                        if (!StringsKt.isBlank(path)) {
                            new File(path).delete();
                        }
                    }
                }
                array.remove(0);
            }
            sharedPreferences.edit().putString("pending_shares", array.toString()).commit();
        }
    }

    /**
     * Returns true only for SEND, SEND_MULTIPLE or PROCESS_TEXT intents that yield non-blank text,
     * non-blank HTML or at least one imported file, and in that case the record is queued.
     * Warnings alone never queue a record, so if every file fails and there is no text, the method
     * returns false and the warnings are dropped.
     */
    public final boolean handleShareIntent(Context context, Intent intent, String sourcePackage, boolean background) {
        try {
            if (intent != null && (Objects.equals(intent.getAction(), "android.intent.action.SEND")
                    || Objects.equals(intent.getAction(), "android.intent.action.SEND_MULTIPLE")
                    || Objects.equals(intent.getAction(), "android.intent.action.PROCESS_TEXT"))) {
                // A missing type becomes "", is stored as is, and is also handed to
                // importSharedFile as its fallback MIME type.
                String type = intent.getType();
                if (type == null) {
                    type = "";
                }
                CharSequence textExtra;
                // PROCESS_TEXT carries its text under its own extra instead of EXTRA_TEXT.
                if (Objects.equals(intent.getAction(), "android.intent.action.PROCESS_TEXT")) {
                    textExtra = intent.getCharSequenceExtra("android.intent.extra.PROCESS_TEXT");
                } else {
                    textExtra = intent.getCharSequenceExtra("android.intent.extra.TEXT");
                }
                String text = textExtra != null ? StringsKt.trim(textExtra.toString()).toString() : "";
                String htmlExtra = intent.getStringExtra("android.intent.extra.HTML_TEXT");
                String html = htmlExtra != null ? StringsKt.trim(htmlExtra).toString() : "";
                String subjectExtra = intent.getStringExtra("android.intent.extra.SUBJECT");
                String subject = subjectExtra != null ? StringsKt.trim(subjectExtra).toString() : "";
                JSONArray warnings = new JSONArray();
                JSONArray attachments = new JSONArray();
                // URIs are collected from the STREAM extra (a list for SEND_MULTIPLE, a single URI
                // otherwise) and then from ClipData, which may repeat them; the de-duplication
                // below handles that.
                ArrayList<Uri> uris = new ArrayList<>();
                if (Objects.equals(intent.getAction(), "android.intent.action.SEND_MULTIPLE")) {
                    ArrayList<Uri> streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                    if (streams != null) {
                        uris.addAll(streams);
                    }
                } else {
                    Uri stream = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
                    if (stream != null) {
                        uris.add(stream);
                    }
                }
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    int itemCount = clipData.getItemCount();
                    for (int i = 0; i < itemCount; i++) {
                        Uri uri = clipData.getItemAt(i).getUri();
                        if (uri != null) {
                            uris.add(uri);
                        }
                    }
                }
                // Remove duplicates while keeping the original order.
                HashSet<String> seen = new HashSet<>();
                ArrayList<Uri> unique = new ArrayList<>();
                for (Uri uri : uris) {
                    // URIs are compared by their string form, and the first occurrence wins.
                    if (seen.add(uri.toString())) {
                        unique.add(uri);
                    }
                }
                // For example, with 5 unique URIs a warning is added and only the first 3 are
                // imported.
                if (unique.size() > MAX_ATTACHMENTS) {
                    warnings.put("\u6bcf\u6b21\u6700\u591a\u63a5\u6536 3 \u4e2a\u6587\u4ef6\uff0c\u5df2\u4fdd\u7559\u524d 3 \u4e2a");
                }
                List<Uri> accepted = unique.subList(0, Math.min(unique.size(), MAX_ATTACHMENTS));
                for (Uri uri : accepted) {
                    // Each file is imported independently; a failure becomes one warning and the
                    // remaining files are still tried.
                    try {
                        attachments.put(importSharedFile(context, uri, type));
                    } catch (Exception e) {
                        // A null message is replaced with a generic warning text.
                        String message = e.getMessage();
                        if (message == null) {
                            message = "\u65e0\u6cd5\u8bfb\u53d6\u4e00\u4e2a\u5206\u4eab\u6587\u4ef6";
                        }
                        warnings.put(message);
                    }
                }
                // A subject alone does not count as content.
                if (!StringsKt.isBlank(text) || !StringsKt.isBlank(html) || attachments.length() != 0) {
                    JSONObject object = new JSONObject();
                    object.put("id", UUID.randomUUID().toString());
                    object.put("text", text);
                    object.put("html", html);
                    object.put("subject", subject);
                    object.put("mimeType", type);
                    object.put("sourcePackage", sourcePackage);
                    object.put("attachments", attachments);
                    object.put("warnings", warnings);
                    // Milliseconds since the epoch at the time the record is built.
                    object.put("receivedAt", System.currentTimeMillis());
                    object.put("background", background);
                    object.put("kind", "share");
                    appendPendingShare(context, object);
                    return true;
                }
            }
            // Reached for a null intent, another action, or a share with no content.
            return false;
        } catch (JSONException e) {
            // Rethrown unchecked, so the method signature does not declare JSONException.
            throw sneakyThrow(e);
        }
    }

    /**
     * Queues a trimmed note as a record shaped like a share, with this app as its source and
     * background set to true. An empty note after trimming returns false and writes nothing.
     */
    public final boolean addQuickNote(Context context, String note) {
        try {
            String text = StringsKt.trim(note).toString();
            if (text.length() == 0) {
                return false;
            }
            JSONObject object = new JSONObject();
            object.put("id", UUID.randomUUID().toString());
            object.put("text", text);
            object.put("html", "");
            object.put("subject", "");
            object.put("mimeType", "text/plain");
            object.put("sourcePackage", context.getPackageName());
            object.put("attachments", new JSONArray());
            object.put("warnings", new JSONArray());
            object.put("receivedAt", System.currentTimeMillis());
            object.put("background", true);
            object.put("kind", "quick-note");
            appendPendingShare(context, object);
            return true;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original exception propagates unchanged; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(e)", and the
        // method never returns normally.
        throw (T) thrown;
    }
}
