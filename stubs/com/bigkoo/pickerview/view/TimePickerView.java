/*
 * Stand-in for Android-PickerView 4.x (com.bigkoo.pickerview, not served by any registry): a
 * bottom dialog with one wheel (NumberPicker) per shown field (year, month, day, ...), limited to
 * the given range; "确定" reports the picked date, "取消" closes.
 */
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import java.util.Calendar;

public class TimePickerView {

    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final TimePickerBuilder options;
    private final Calendar selected = Calendar.getInstance();
    private final NumberPicker[] wheels = new NumberPicker[FIELDS.length];
    private Dialog dialog;

    public TimePickerView(TimePickerBuilder options) {
        this.options = options;
        if (options.date != null) selected.setTimeInMillis(options.date.getTimeInMillis());
        clamp();
    }

    public void show() {
        Context context = options.context;
        // Always shows the picker in a Dialog, whereas Android-PickerView by default adds it to
        // the activity's decor view unless it is built as a dialog.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);

        LinearLayout bar = new LinearLayout(context);
        TextView cancel = button(context, "取消", options.cancelColor);
        TextView submit = button(context, "确定", options.submitColor);
        bar.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(submit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        submit.setGravity(Gravity.END);
        root.addView(bar);

        LinearLayout wheelsRow = new LinearLayout(context);
        wheelsRow.setGravity(Gravity.CENTER);
        for (int i = 0; i < FIELDS.length; i++) {
            if (options.type == null || i >= options.type.length || !options.type[i]) continue;
            NumberPicker picker = new NumberPicker(context);
            final int index = i;
            picker.setOnValueChangedListener((p, oldVal, newVal) -> {
                selected.set(FIELDS[index], FIELDS[index] == Calendar.MONTH ? newVal - 1 : newVal);
                clamp();
                refresh();
            });
            wheels[i] = picker;
            wheelsRow.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(wheelsRow);
        refresh();

        cancel.setOnClickListener(v -> dialog.dismiss());
        submit.setOnClickListener(v -> {
            dialog.dismiss();
            // Passes the confirm button as the view, whereas Android-PickerView passes the view
            // that was given to show(View).
            if (options.listener != null) options.listener.onTimeSelect(selected.getTime(), v);
        });
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    private TextView button(Context context, String text, int color) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setPadding(40, 30, 40, 30);
        return tv;
    }

    private void clamp() {
        if (options.startDate != null && selected.before(options.startDate)) {
            selected.setTimeInMillis(options.startDate.getTimeInMillis());
        }
        if (options.endDate != null && selected.after(options.endDate)) {
            selected.setTimeInMillis(options.endDate.getTimeInMillis());
        }
    }

    /** Sets each wheel's range from the bounds that apply with the fields above it. */
    private void refresh() {
        for (int i = 0; i < FIELDS.length; i++) {
            NumberPicker p = wheels[i];
            if (p == null) continue;
            int field = FIELDS[i];
            int min = selected.getActualMinimum(field);
            int max = selected.getActualMaximum(field);
            if (field == Calendar.YEAR) {
                // With no range set, the year wheel spans 50 years either side of the selected
                // year, whereas Android-PickerView defaults to the years 1900 to 2100.
                min = options.startDate != null ? options.startDate.get(field) : selected.get(field) - 50;
                max = options.endDate != null ? options.endDate.get(field) : selected.get(field) + 50;
            } else {
                if (sameAbove(options.startDate, i)) min = Math.max(min, options.startDate.get(field));
                if (sameAbove(options.endDate, i)) max = Math.min(max, options.endDate.get(field));
            }
            int shift = field == Calendar.MONTH ? 1 : 0;
            p.setMinValue(0);
            p.setMaxValue(Math.max(max, min) + shift);
            p.setMinValue(min + shift);
            p.setValue(selected.get(field) + shift);
        }
    }

    private boolean sameAbove(Calendar bound, int index) {
        if (bound == null) return false;
        for (int j = 0; j < index; j++) {
            if (bound.get(FIELDS[j]) != selected.get(FIELDS[j])) return false;
        }
        return true;
    }
}
