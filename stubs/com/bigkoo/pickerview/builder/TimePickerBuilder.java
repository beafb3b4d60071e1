/*
 * Stand-in for Android-PickerView 4.x (com.bigkoo.pickerview, not served by any registry): collects
 * the time picker's options and builds the TimePickerView.
 */
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;

public class TimePickerBuilder {

    public final Context context;
    public final OnTimeSelectListener listener;
    public int submitColor = 0xFF057DFF;
    public int cancelColor = 0xFF057DFF;
    public Calendar date;
    public Calendar startDate;
    public Calendar endDate;
    /** year, month, day, hours, minutes, seconds */
    public boolean[] type = {true, true, true, false, false, false};

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public TimePickerBuilder setSubmitColor(int color) {
        this.submitColor = color;
        return this;
    }

    public TimePickerBuilder setCancelColor(int color) {
        this.cancelColor = color;
        return this;
    }

    public TimePickerBuilder setDate(Calendar date) {
        this.date = date;
        return this;
    }

    public TimePickerBuilder setType(boolean[] type) {
        this.type = type;
        return this;
    }

    public TimePickerBuilder setRangDate(Calendar startDate, Calendar endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        return this;
    }

    /**
     * This stub's build() gives TimePickerView the builder itself, whose options are public
     * fields, while Android-PickerView's builder keeps its options in a PickerOptions object and
     * passes that to the view.
     */
    public TimePickerView build() {
        return new TimePickerView(this);
    }
}
