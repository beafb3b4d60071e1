/*
 * Stand-in for iFlytek's usage statistics (com.iflytek.sunflower): nothing is collected here.
 */
package com.iflytek.sunflower;

import android.content.Context;

public class FlowerCollector {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
