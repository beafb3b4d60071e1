/*
 * Resolves the SDK's directories under one base: the app files directory or, when WalkieTalkie has
 * no context yet, the JVM temp directory. For example, getDirectory("output") gives
 * <filesDir>/daltedex/output.
 */
package com.daltedex.telecom.actionmanager.facility;

import android.content.Context;

import com.daltedex.telecom.WalkieTalkie;

import java.io.File;

/**
 * The SDK's working directories, under the app's files directory ("daltedex/<name>"); "/" is the
 * root, where the log files live.
 */
public class StorageManager {
    private static final String ROOT = "daltedex";
    private static final StorageManager sInst = new StorageManager();

    public static StorageManager getInst() {
        return sInst;
    }

    private File root() {
        Context ctx = WalkieTalkie.getContext();
        File base = ctx != null ? ctx.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        return new File(base, ROOT);
    }

    public File getDirectory(String name) {
        return getDirectory(name, true);
    }

    public File getDirectory(String name, boolean create) {
        File dir = "/".equals(name) ? root() : new File(root(), name);
        // The default create=true also makes missing parent folders; with create=false the
        // returned File may not exist.
        if (create && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public File getLogFile(String name) {
        // Going through getDirectory("/") makes sure the root exists before the log file is placed
        // there.
        return new File(getDirectory("/"), name);
    }
}
