/*
 * Reads the app's own package info through PackageManager to expose the first signing signature,
 * the version name and the version code. Each query gives null or 0 instead of throwing when no
 * context is resolved or the package lookup fails.
 */
package com.ixvoro.android.kit.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

/**
 * 安装包信息: 签名、版本
 */
@SuppressWarnings("unused")
public class ApkKit extends BestKit {

    ApkKit() {
        super();
    }

    /**
     * Null when requireContext yields no context or the package is not found; the lookup error is
     * logged.
     */
    private PackageInfo getPackageInfo(Context context, int flags) {
        Context ctx = requireContext(context);
        if (isNull(ctx)) {
            return null;
        }
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            log(e);
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public Signature getSignature(Context context) {
        // Only the first entry of the signature array is returned, and null when the array is
        // missing or empty.
        PackageInfo info = getPackageInfo(context, PackageManager.GET_SIGNATURES);
        if (info == null || info.signatures == null || info.signatures.length == 0) {
            return null;
        }
        return info.signatures[0];
    }

    public String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context, 0);
        return info == null ? null : info.versionName;
    }

    @SuppressWarnings("deprecation")
    public long getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context, 0);
        if (info == null) {
            return 0;
        }
        // From API 28, getLongVersionCode includes the major part of the version code; older
        // releases only have the int versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * 应用语言: 跟随系统, 返回原上下文
     */
    public Context setLocale(Context context) {
        // Returns its argument unchanged, so the system locale applies.
        return context;
    }
}
