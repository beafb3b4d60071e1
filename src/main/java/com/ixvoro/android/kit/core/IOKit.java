/*
 * Byte and stream helpers that replace null input with empty data and log close errors instead of
 * throwing them.
 */
package com.ixvoro.android.kit.core;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * 流与字节工具
 */
@SuppressWarnings("unused")
public class IOKit extends BestKit {

    IOKit() {
        super();
    }

    public byte[] toByte(String text) {
        // Null becomes an empty array, and text is encoded with the charset named by UTF_8.
        return text == null ? new byte[0] : text.getBytes(Charset.forName(UTF_8));
    }

    public InputStream toStream(byte[] data) {
        return new ByteArrayInputStream(data == null ? new byte[0] : data);
    }

    /**
     * Copies in 8 KB chunks until the end of the stream, then flushes. Neither stream is closed
     * here.
     */
    public void write(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    /**
     * Null is ignored, and an IOException from close is logged rather than rethrown.
     */
    public void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            log(e);
        }
    }
}
