/*
 * Stand-in for the native TelCut number cutter and Q9 OCR (see NcnnEngine): reads the text lines of
 * the gray frame through the engine's OCR, and returns the first mobile number it finds: 11 digits
 * starting with 1 that are not part of a longer run of digits. The line it came from goes to
 * outRects and its cut-out to outSubImages.
 */
package com.ixvoro.android.telcut.core;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

public final class TelCutUtil {

    private static final Pattern MOBILE = Pattern.compile("(?<!\\d)1\\d{10}(?!\\d)");

    private TelCutUtil() {
    }

    public static String getNumbersByQ9(NcnnEngine engine, Mat gray, ArrayList<Mat> outSubImages, ArrayList<Rect> outRects) {
        if (gray.channels() != 1) {
            throw new IllegalArgumentException("gray mat expected, got " + gray);
        }
        byte[] pixels = new byte[gray.width() * gray.height()];
        gray.get(0, 0, pixels);
        for (DigitOcr.Line line : engine.ocr().read(pixels, gray.width(), gray.height())) {
            Matcher m = MOBILE.matcher(line.digits);
            if (m.find()) {
                Rectangle b = line.box.intersection(new Rectangle(0, 0, gray.width(), gray.height()));
                if (!b.isEmpty()) {
                    Rect rect = new Rect(b.x, b.y, b.width, b.height);
                    outRects.add(rect);
                    outSubImages.add(gray.submat(rect));
                }
                return m.group();
            }
        }
        return "";
    }
}
