/*
 * Lets the user pick a time range for a query. The range is either one of three presets computed
 * from the current day, or a custom start and end chosen through a DatePickerDialog. On submit,
 * the label and both bounds in epoch milliseconds go to the OnChooseClickListener. Clicks on the
 * option rows set fromDateTime, toDateTime and timeStr, then call changeTextView, which stores the
 * choice in mPosition and restyles the rows. The custom start and end rows share one
 * DatePickerDialog, and customTimeType tells onDateTime which bound the returned time fills.
 * onSubmitTime checks this state before calling the listener and dismissing.
 */
package com.bratator.courier.ui.sms.resend

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bratator.courier.R
import com.bratator.courier.util.DATE_FORMAT_08
import com.bratator.courier.util.endOfDay
import com.bratator.courier.util.millis2String
import com.bratator.courier.util.showLong
import com.bratator.courier.util.showShort
import com.bratator.courier.util.startOfDay
import org.joda.time.DateTime

class ChooseTimeDialog(
        context: Context,
        listener: OnChooseClickListener
) : Dialog(context, R.style.FddDialog), View.OnClickListener, DatePickerDialog.OnDatePickerClickListener {

    private val mListener: OnChooseClickListener
    private var mContext: Context = context
    /**
     * Selected option: 0 until a row is picked, 1 to 3 for the presets, 4 for the custom range;
     * onSubmitTime refuses to submit while it is 0.
     */
    private var mPosition: Int = 0
    /**
     * Range bounds in epoch milliseconds, where 0 means not chosen yet; both onDateTime and
     * onSubmitTime treat 0 as unset.
     */
    private var fromDateTime: Long = 0
    private var toDateTime: Long = 0
    /**
     * Label handed to the listener; for the custom range it is rebuilt on submit from timeStr01
     * and timeStr02, the formatted start and end dates.
     */
    private var timeStr: String = ""
    private var timeStr01: String = ""
    private var timeStr02: String = ""

    /**
     * Created in onCreate and reused for both bounds, so its start or end mode is set again each
     * time it is opened.
     */
    private var datePickerDialog: DatePickerDialog? = null
    private val customStart: String = "custom_start"
    private val customEnd: String = "custom_end"
    /**
     * Which bound the next onDateTime result fills; the start or end row sets it just before the
     * picker is shown.
     */
    private var customTimeType: String = customStart

    /**
     * Normal row text, the highlight for the selected option, and the grey used for the empty
     * custom start and end placeholders.
     */
    private val color01: Int = Color.parseColor("#333333")
    private val color02: Int = Color.parseColor("#F29E3C")
    private val color03: Int = Color.parseColor("#CCCCCC")

    /**
     * 时间选择结果回调接口
     */
    interface OnChooseClickListener {
        /**
         * 选择结果
         *
         * @param timeStr 时间规则（今天、昨天、近3天或自定义时间范围）
         * @param fromTime 开始时间
         * @param toTime 结束时间
         */
        fun onChooseResult(timeStr: String, fromTime: Long, toTime: Long)
    }

    init {
        mListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_choose_time)
        // The dialog closes only through the cancel or submit buttons.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Transparent, full-screen window, so only the layout's own views are drawn.
        this.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

        findViewById<TextView>(R.id.time_option_01_tv).setOnClickListener(this)
        findViewById<TextView>(R.id.time_option_02_tv).setOnClickListener(this)
        findViewById<TextView>(R.id.time_option_03_tv).setOnClickListener(this)
        findViewById<TextView>(R.id.time_option_custom_tv).setOnClickListener(this)
        findViewById<TextView>(R.id.time_option_custom_start_tv).setOnClickListener(this)
        findViewById<TextView>(R.id.time_option_custom_end_tv).setOnClickListener(this)
        findViewById<TextView>(R.id.time_cancel_btn).setOnClickListener(this)
        findViewById<TextView>(R.id.time_submit_btn).setOnClickListener(this)

        // This dialog is the picker's callback, so picked dates arrive in onDateTime.
        datePickerDialog = DatePickerDialog(mContext, this)
    }

    /**
     * Stores the picked time into the bound named by customTimeType and shows it formatted. A
     * bound that would cross the other is clamped to it, with a warning. For example, with the end
     * at the end of one day, picking the start of the next day leaves fromDateTime equal to
     * toDateTime. The check is skipped while the other bound is still 0.
     */
    override fun onDateTime(time: Long) {
        if (customTimeType == customStart) {
            fromDateTime = time
            if (toDateTime != 0L && fromDateTime > toDateTime) {
                context.showLong("结束时间不能早于开始时间！")
                fromDateTime = toDateTime
            }
            findViewById<TextView>(R.id.time_option_custom_start_tv).setTextColor(color01)
            timeStr01 = millis2String(fromDateTime, DATE_FORMAT_08)
            findViewById<TextView>(R.id.time_option_custom_start_tv).text = timeStr01
        } else if(customTimeType == customEnd) {
            toDateTime = time
            if (fromDateTime != 0L && fromDateTime > toDateTime) {
                context.showLong("结束时间不能早于开始时间！")
                toDateTime = fromDateTime
            }
            findViewById<TextView>(R.id.time_option_custom_end_tv).setTextColor(color01)
            timeStr02 = millis2String(toDateTime, DATE_FORMAT_08)
            findViewById<TextView>(R.id.time_option_custom_end_tv).text = timeStr02
        }
    }

    override fun onClick(v: View) {
        when {
            v == findViewById<TextView>(R.id.time_option_01_tv) -> {
                timeStr = "今天"
                // Preset bounds are computed from DateTime.now() at click time, using startOfDay
                // and endOfDay so whole days are covered; for the second row, both bounds fall on
                // the day before today.
                fromDateTime = startOfDay(DateTime.now()).millis
                toDateTime = endOfDay(DateTime.now()).millis
                changeTextView(1)
            }
            v == findViewById<TextView>(R.id.time_option_02_tv) -> {
                timeStr = "昨天"
                fromDateTime = startOfDay(DateTime.now().minusDays(1)).millis
                toDateTime = endOfDay(DateTime.now().minusDays(1)).millis
                changeTextView(2)
            }
            v == findViewById<TextView>(R.id.time_option_03_tv) -> {
                timeStr = "近3天"
                fromDateTime = startOfDay(DateTime.now().minusDays(3)).millis
                toDateTime = endOfDay(DateTime.now()).millis
                changeTextView(3)
            }
            v == findViewById<TextView>(R.id.time_option_custom_tv) -> {
                // Clicking custom while it is already selected keeps the dates already picked.
                // Switching to it from another option clears both bounds and their texts, so
                // preset values are not carried over.
                if (timeStr != "自定义时间") {
                    timeStr = "自定义时间"
                    fromDateTime = 0
                    toDateTime = 0
                    timeStr01 = ""
                    timeStr02 = ""
                    changeTextView(4)
                }
            }
            v == findViewById<TextView>(R.id.time_option_custom_start_tv) -> {
                customTimeType = customStart
                // The mode is set before updateDate and show, so the picker returns the start of
                // the chosen day; updateDate leaves the picker's date as it is while fromDateTime
                // is still 0.
                datePickerDialog?.setStartOrEnd(true)
                datePickerDialog?.updateDate(fromDateTime)
                datePickerDialog?.show()
            }
            v == findViewById<TextView>(R.id.time_option_custom_end_tv) -> {
                customTimeType = customEnd
                // End mode makes the picker return the end of the chosen day.
                datePickerDialog?.setStartOrEnd(false)
                datePickerDialog?.updateDate(toDateTime)
                datePickerDialog?.show()
            }
            v == findViewById<TextView>(R.id.time_cancel_btn) -> {
                dismiss()
            }
            v == findViewById<TextView>(R.id.time_submit_btn) -> {
                onSubmitTime()
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure with a short message: no option, missing
     * start, missing end, then start after end. Only the custom option rewrites timeStr, joining
     * the two formatted dates with a tilde; presets keep the label set in onClick.
     */
    private fun onSubmitTime() {
        if (mPosition == 0) {
            context.showShort("请选择查询时间！")
            return
        } else if(fromDateTime == 0L) {
            context.showShort("请选择开始时间！")
            return
        } else if(toDateTime == 0L) {
            context.showShort("请选择结束时间！")
            return
        } else if(fromDateTime > toDateTime) {
            context.showShort("结束时间不能早于开始时间！")
            return
        }

        if (mPosition == 4) {
            timeStr = "$timeStr01~$timeStr02"
        }

        mListener.onChooseResult(timeStr, fromDateTime, toDateTime)
        dismiss()
    }

    /**
     * 切换选择状态
     */
    private fun changeTextView(position: Int) {
        // Highlights only the row matching position and shows the custom start and end area only
        // for 4. Leaving custom resets those rows to their grey placeholder texts; their stored
        // times were already overwritten by the preset branch.
        mPosition = position
        findViewById<TextView>(R.id.time_option_01_tv).setTextColor(if (position == 1) color02 else color01)
        findViewById<TextView>(R.id.time_option_02_tv).setTextColor(if (position == 2) color02 else color01)
        findViewById<TextView>(R.id.time_option_03_tv).setTextColor(if (position == 3) color02 else color01)
        findViewById<TextView>(R.id.time_option_custom_tv).setTextColor(if (position == 4) color02 else color01)
        findViewById<ConstraintLayout>(R.id.time_option_custom_time_cl).visibility = if (position == 4) View.VISIBLE else View.GONE
        if (position != 4) {
            findViewById<TextView>(R.id.time_option_custom_start_tv).text = "开始时间"
            findViewById<TextView>(R.id.time_option_custom_start_tv).setTextColor(color03)
            findViewById<TextView>(R.id.time_option_custom_end_tv).text = "结束时间"
            findViewById<TextView>(R.id.time_option_custom_end_tv).setTextColor(color03)
        }
    }
}
