package com.plugin.fs;

import runtime.KotlinIntrinsics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

@TauriPlugin
public final class FsPlugin extends Plugin {
    public final Activity activity;

    public FsPlugin(Activity activity) {
        super(activity);
        KotlinIntrinsics.checkNotNullParameter("activity", activity);
        this.activity = activity;
    }

    @Command
    @SuppressLint({"Recycle"})
    public final void getFileDescriptor(Invoke invoke) throws IOException, IllegalAccessException,
            InvocationTargetException {
        KotlinIntrinsics.checkNotNullParameter("invoke", invoke);
        GetFileDescriptorArgs args = invoke.parseArgs(GetFileDescriptorArgs.class);
        JSObject response = new JSObject();
        boolean isAsset = args.getUri().startsWith("asset://localhost/");
        Context context = this.activity;
        if (isAsset) {
            String substring = args.getUri().substring(18);
            KotlinIntrinsics.checkNotNullExpressionValue("substring(...)", substring);
            try {
                AssetFileDescriptor openFd = context.getAssets().openFd(substring);
                ParcelFileDescriptor parcelFileDescriptor = openFd.getParcelFileDescriptor();
                // A missing ParcelFileDescriptor is reported as a null fd rather than as an error.
                response.put("fd", parcelFileDescriptor != null ? Integer.valueOf(parcelFileDescriptor.detachFd()) : null);
            } catch (IOException unused) {
                // Compressed assets cannot be opened as a descriptor; copy them to the cache first
                File file = new File(context.getCacheDir(), "_assets/".concat(substring));
                // The copy keeps the asset's relative path under cache/_assets. The false flag on
                // FileOutputStream makes every call overwrite the earlier copy.
                File parentFile = file.getParentFile();
                if (parentFile != null) {
                    parentFile.mkdirs();
                }
                // 3 is AssetManager.ACCESS_BUFFER.
                InputStream stream = context.getAssets().open(substring, 3);
                KotlinIntrinsics.checkNotNullExpressionValue("open(...)", stream);
                try (InputStream input = stream; FileOutputStream output = new FileOutputStream(file, false)) {
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int read = input.read(buffer);
                        // read returns -1 at end of stream; the loop also stops on 0.
                        if (read <= 0) {
                            break;
                        }
                        output.write(buffer, 0, read);
                    }
                }
                // Here the caller's mode string goes through ParcelFileDescriptor.parseMode, which
                // throws IllegalArgumentException for a mode it does not recognise.
                response.put("fd", ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(args.getMode())).detachFd());
            }
        } else {
            AssetFileDescriptor assetFileDescriptor = context.getContentResolver()
                    .openAssetFileDescriptor(Uri.parse(args.getUri()), args.getMode());
            Integer fd = null;
            // If the resolver returns null, or a descriptor without a ParcelFileDescriptor, the
            // command resolves with a null fd instead of failing.
            if (assetFileDescriptor != null) {
                ParcelFileDescriptor parcelFileDescriptor = assetFileDescriptor.getParcelFileDescriptor();
                if (parcelFileDescriptor != null) {
                    fd = parcelFileDescriptor.detachFd();
                }
            }
            response.put("fd", fd);
        }
        // The command resolves only when nothing was thrown. Failures from the content resolver or
        // the cache copy leave the method as exceptions.
        invoke.resolve(response);
    }
}
