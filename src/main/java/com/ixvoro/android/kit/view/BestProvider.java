/*
 * A FileProvider that also initialises BestKit when Android creates the provider, which happens
 * before Application.onCreate. It builds shareable file URIs under an authority made from the
 * package name.
 */
package com.ixvoro.android.kit.view;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.ixvoro.android.kit.core.BestKit;

import java.io.File;

public class BestProvider extends FileProvider {

    @Override
    public boolean onCreate() {
        BestKit.init(getContext());
        return super.onCreate();
    }

    public static String getAuthority(Context context) {
        // This must match the authority declared for the provider, or getUriForFile throws.
        return context.getPackageName().concat(".BestProvider");
    }

    /**
     * 7.0以下不使用getUriForFile
     *
     * @param context Context
     * @param file    File
     * @return Uri
     */
    public static Uri getUriFile(Context context, File file) {
        Uri uri;
        // From API 24 a content URI is returned through FileProvider; older versions get a plain
        // file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = BestProvider.getUriForFile(context, BestProvider.getAuthority(context), file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }
}
