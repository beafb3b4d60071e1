/*
 * Stand-in for Android-PickerView 4.x (com.bigkoo.pickerview, not served by any registry): called
 * with the picked date when the user confirms the time picker.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
