/*
 * Shows a date picker limited to the last fourteen days through today and reports the chosen day
 * to its OnDatePickerClickListener as epoch milliseconds. setStartOrEnd decides whether the result
 * is the start or the end of that day, and updateDate moves the picker to an existing time.
 * ChooseTimeDialog calls both before show, and the submit row then computes the time and
 * dismisses.
 */
package com.bratator.courier.ui.sms.resend

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.DatePicker
import android.widget.TextView
import com.bratator.courier.R
import com.bratator.courier.util.endOfDay
import com.bratator.courier.util.getCalendarYearMonthDay
import com.bratator.courier.util.getEndOfDayTime
import com.bratator.courier.util.getStartOfDayTime
import com.bratator.courier.util.startOfDay
import org.joda.time.DateTime

class DatePickerDialog(context: Context, listener: OnDatePickerClickListener) : Dialog(context, R.style.FddDialog), View.OnClickListener {

    private val datePickerClickListener: OnDatePickerClickListener
    private var mDateTime: Long = 0
    /**
     * True returns the start of the chosen day, false its end.
     */
    private var isStart: Boolean = true

    interface OnDatePickerClickListener {
        fun onDateTime(time: Long)
    }

    init {
        datePickerClickListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_date_picker)
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        this.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

        val dateTime = DateTime.now()
        // Initial value; on submit the result is taken from the picker's current date.
        mDateTime = endOfDay(dateTime).millis

        // Picker bounds run from the start of the day fourteen days ago to the end of today.
        findViewById<DatePicker>(R.id.time_date_picker).minDate = startOfDay(dateTime.minusDays(14)).millis
        findViewById<DatePicker>(R.id.time_date_picker).maxDate = endOfDay(dateTime).millis
        // Keeps the picker's inner fields from taking focus.
        findViewById<DatePicker>(R.id.time_date_picker).descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // Joda months run 1 to 12 while DatePicker months run 0 to 11, hence the minus one; the
        // change listener tracks the scrolled date in mDateTime.
        findViewById<DatePicker>(R.id.time_date_picker).init(
                dateTime.year,
                dateTime.monthOfYear - 1,
                dateTime.dayOfMonth
        ) { view, year, month, day ->
            mDateTime = if (isStart) {
                getStartOfDayTime(year, month, day)
            } else {
                getEndOfDayTime(year, month, day)
            }
        }
        findViewById<TextView>(R.id.time_submit_tv).setOnClickListener(this)
    }

    fun setStartOrEnd(isStart: Boolean) {
        this.isStart = isStart
    }

    fun updateDate(millis: Long) {
        // A value of 0 means no time was chosen, so the picker keeps its current date; the
        // helper's three values go to year, month and day in that order.
        if (millis == 0L) return
        val calendarYearMonthDay = getCalendarYearMonthDay(millis)
        findViewById<DatePicker>(R.id.time_date_picker).updateDate(calendarYearMonthDay[0], calendarYearMonthDay[1], calendarYearMonthDay[2])
    }

    override fun onClick(v: View?) {
        // Reads the date straight from the picker, so the result follows the current isStart even
        // if the mode changed after the last scroll.
        val picker = findViewById<DatePicker>(R.id.time_date_picker)
        mDateTime = if (isStart) {
            getStartOfDayTime(picker.year, picker.month, picker.dayOfMonth)
        } else {
            getEndOfDayTime(picker.year, picker.month, picker.dayOfMonth)
        }
        datePickerClickListener.onDateTime(mDateTime)
        dismiss()
    }
}
