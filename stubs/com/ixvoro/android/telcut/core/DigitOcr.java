/*
 * Part of the stand-in for the native phone-number engines (ncnn TelCut, Q9 OCR), which can't be had
 * here: it hands the recognition of digits to Tesseract (tess4j over the system's libtesseract and
 * its eng.traineddata) and loads no native code of its own. Finds the text lines of a gray image,
 * reads them with a digits-only whitelist and reports each line's digits and place.
 */
package com.ixvoro.android.telcut.core;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.sun.jna.Library;
import com.sun.jna.Native;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

final class DigitOcr {

    /** One recognised text line: its digits (separators dropped) and its place in the image. */
    static final class Line {
        final String digits;
        final Rectangle box;

        Line(String digits, Rectangle box) {
            this.digits = digits;
            this.box = box;
        }
    }

    private Tesseract tesseract;

    /** Reads the lines of a w x h 8-bit gray image. */
    synchronized List<Line> read(byte[] gray, int width, int height) {
        List<Line> lines = new ArrayList<>();
        if (width <= 0 || height <= 0) {
            return lines;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        image.getRaster().setDataElements(0, 0, width, height, gray);
        for (Word word : engine().getWords(image, ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE)) {
            String digits = word.getText().replaceAll("[^0-9]", "");
            if (!digits.isEmpty()) {
                lines.add(new Line(digits, word.getBoundingBox()));
            }
        }
        return lines;
    }

    /** The C library's setenv, to set OpenMP's thread limit before libtesseract (and libgomp) loads. */
    private interface LibC extends Library {
        int setenv(String name, String value, int overwrite);
    }

    private Tesseract engine() {
        if (tesseract == null) {
            // One OpenMP thread per recognition: the decoders already run on their own threads,
            // and OpenMP's spinning workers slow everything down on a busy machine.
            if (System.getenv("OMP_THREAD_LIMIT") == null) {
                try {
                    Native.load("c", LibC.class).setenv("OMP_THREAD_LIMIT", "1", 0);
                } catch (UnsatisfiedLinkError ignored) {
                    // no C library by that name: keep OpenMP's default
                }
            }
            Tesseract t = new Tesseract();
            t.setDatapath(tessdata());
            t.setLanguage("eng");
            t.setPageSegMode(ITessAPI.TessPageSegMode.PSM_SPARSE_TEXT);
            // digits plus the separators printed inside numbers; the rest is noise for this job
            t.setVariable("tessedit_char_whitelist", "0123456789- ");
            tesseract = t;
        }
        return tesseract;
    }

    /** TESSDATA_PREFIX when set, else the first tessdata folder of the system's tesseract with eng. */
    static String tessdata() {
        String env = System.getenv("TESSDATA_PREFIX");
        if (env != null && new File(env, "eng.traineddata").isFile()) {
            return env;
        }
        File root = new File("/usr/share/tesseract-ocr");
        File[] versions = root.listFiles();
        if (versions != null) {
            java.util.Arrays.sort(versions);
            for (int i = versions.length - 1; i >= 0; i--) {
                File dir = new File(versions[i], "tessdata");
                if (new File(dir, "eng.traineddata").isFile()) {
                    return dir.getPath();
                }
            }
        }
        return new File("/usr/share/tessdata").getPath();
    }
}
