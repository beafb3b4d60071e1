/*
 * Stand-in for OpenCV's org.opencv.core.CvType (the served org.opencv:opencv AAR carries only
 * Android .so natives, which no host JVM can load): the type codes the code uses, with OpenCV's
 * numbering (depth | (channels - 1) << 3).
 */
package org.opencv.core;

public final class CvType {
    public static final int CV_8U = 0;
    public static final int CV_8UC1 = makeType(CV_8U, 1);
    public static final int CV_8UC2 = makeType(CV_8U, 2);
    public static final int CV_8UC3 = makeType(CV_8U, 3);
    public static final int CV_8UC4 = makeType(CV_8U, 4);

    private CvType() {
    }

    public static int makeType(int depth, int channels) {
        return (depth & 7) + ((channels - 1) << 3);
    }

    public static int channels(int type) {
        return (type >> 3) + 1;
    }

    public static int depth(int type) {
        return type & 7;
    }
}
