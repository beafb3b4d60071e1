/*
 * Stand-in for the native ncnn engine of TelCut (models and .so files can't be had here): it loads no
 * native code; the digit recognition it stood for is done by DigitOcr (Tesseract), set up on first
 * use.
 */
package com.ixvoro.android.telcut.core;

import android.content.Context;

public class NcnnEngine {

    private DigitOcr ocr;

    public NcnnEngine(Context context) {
    }

    synchronized DigitOcr ocr() {
        if (ocr == null) {
            ocr = new DigitOcr();
        }
        return ocr;
    }

    public synchronized void release() {
        ocr = null;
    }
}
