/*
 * Stand-in for the native pjsua2 library (org.pjsip.pjsua2), which can't be had here: a WAV recorder
 * port. It creates the file with an empty WAV header, since no audio flows here.
 */
package org.pjsip.pjsua2;

import java.io.FileOutputStream;

public class AudioMediaRecorder extends AudioMedia {
    private String file;

    public void createRecorder(String fileName) throws Exception {
        file = fileName;
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            byte[] h = new byte[44];
            System.arraycopy("RIFF".getBytes("US-ASCII"), 0, h, 0, 4);
            h[4] = 36;
            System.arraycopy("WAVEfmt ".getBytes("US-ASCII"), 0, h, 8, 8);
            h[16] = 16;
            h[20] = 1;
            h[22] = 1;
            h[24] = (byte) 0x40;
            h[25] = (byte) 0x1f;
            h[28] = (byte) 0x80;
            h[29] = (byte) 0x3e;
            h[32] = 2;
            h[34] = 16;
            System.arraycopy("data".getBytes("US-ASCII"), 0, h, 36, 4);
            out.write(h);
        }
    }

    public String getFileName() {
        return file;
    }
}
