package com.daltedex.andesbaker.recordaccessor;

import android.content.Context;

import com.daltedex.baker.IRecordAccessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps a user's Baker records as files under the app's files directory.
 */
public class BakerRecordAccessor implements IRecordAccessor {
    private final File mRoot;

    public BakerRecordAccessor(Context context, String userId) {
        mRoot = new File(context.getFilesDir(), "baker/" + userId);
    }

    private File fileOf(String path) {
        return new File(mRoot, path.startsWith("/") ? path.substring(1) : path);
    }

    @Override
    public String readRecord(String path) {
        File f = fileOf(path);
        if (!f.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[(int) f.length()];
            int n = 0;
            while (n < buf.length) {
                int r = in.read(buf, n, buf.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            return new String(buf, 0, n, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void writeRecord(String path, String content) {
        File f = fileOf(path);
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes("UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
