/*
 * Shows a full-screen, non-cancelable dialog for editing one SmsEdit item: a phone number, a
 * four-part number (parts 01–04), or both, depending on the item's type string. The constructor
 * copies the item's phone and parts into fields, initView fills and hides views for that type, and
 * initListener wires the inputs. Picker dialogs, text watchers, the scan button and a
 * press-and-hold speech button keep those fields current, and changeCodeView highlights whichever
 * input is active. onSubmit writes the fields back into the same item, may store the parts through
 * the lastSmsCode preferences, calls the callback and closes. Methods that touch views need the
 * content view set in onCreate first.
 */
package com.bratator.courier.widget

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bratator.courier.R
import com.bratator.courier.bean.other.SmsEdit
import com.bratator.courier.bean.other.SmsNumber
import com.bratator.courier.common.Constant
import com.bratator.courier.common.Preference
import com.bratator.courier.ui.base.BaseActivity
import com.bratator.courier.ui.load.LoadingDialog
import com.bratator.courier.ui.recognize.BdSpeech
import com.bratator.courier.ui.recognize.asr.RecognizeListener
import com.bratator.courier.ui.recognize.config.BdConstant
import com.bratator.courier.ui.sms.scan.SmsScanActivity
import com.bratator.courier.util.checkCameraPermissions
import com.bratator.courier.util.checkMobile
import com.bratator.courier.util.checkRecordAudioPermissions
import com.bratator.courier.util.getArrayOfChar
import com.bratator.courier.util.getArrayOfLetter
import com.bratator.courier.util.getKeyForSmsCode01
import com.bratator.courier.util.getKeyForSmsCode02
import com.bratator.courier.util.getKeyForSmsCode03
import com.bratator.courier.util.getKeyForSmsCode04
import com.bratator.courier.util.getSmsCodeText
import com.bratator.courier.util.getSmsCodeTextPlus
import com.bratator.courier.util.getStringValue
import com.bratator.courier.util.hideSoftKeyboard
import com.bratator.courier.util.isPhoneNumber
import com.bratator.courier.util.requestCameraPermissions
import com.bratator.courier.util.requestRecordAudioPermissions
import com.bratator.courier.util.showShort
import com.bratator.courier.widget.voiceLine.VoiceLineView

/**
 * 编辑短信对话框
 */
class SmsEditDialog(context: Context,
                    item: SmsEdit,
                    callback: OnSmsEditCallback
) : Dialog(context, R.style.SmsEditDialog),
        View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Time of the permitted ACTION_DOWN on the voice button; ACTION_UP compares against it to
     * detect presses shorter than 500 ms.
     */
    private var downTime = 0L
    /**
     * True from a permitted ACTION_DOWN until the matching ACTION_UP or a recognition error; it
     * drives resetPressVoiceView and makes ACTION_UP do nothing when the press never started.
     */
    private var isPressSpeech = false
    /**
     * Set on a too-short release so the next onRecognizeError only clears it and shows no second
     * message.
     */
    private var isRecognizeTimeShort = false // 用于区分是点击过短还是语音未操作
    /**
     * Backed by Preference under the getKeyForSmsCode0x keys; this class only writes these four,
     * in onSubmit, and only while isTipsSelected is true.
     */
    private var lastSmsCode01: String by Preference(getKeyForSmsCode01(), "")
    private var lastSmsCode02: String by Preference(getKeyForSmsCode02(), "")
    private var lastSmsCode03: String by Preference(getKeyForSmsCode03(), "")
    private var lastSmsCode04: String by Preference(getKeyForSmsCode04(), "")
    /**
     * The context must be a BaseActivity or construction throws ClassCastException; it is used for
     * permission checks, the loading dialog and startActivityForResult.
     */
    private val activity = context as BaseActivity
    /**
     * Starts true; initView forces it false for the three types with no tips row, and the tips row
     * toggles it. onSubmit reports it as isNumberBatchChange.
     */
    private var isTipsSelected = true

    /**
     * The same SmsEdit object is mutated and handed back in onSubmit; nothing writes to it before
     * then, so cancelling leaves it unchanged.
     */
    private var smsEditItem = item
    private var type = smsEditItem.type
    private var smsPhone = smsEditItem.phone
    private var smsNumber = smsEditItem.smsNumber
    /**
     * smsNumber may be null, so each part is read with ?. and passed through getStringValue.
     */
    private var smsCode01 = getStringValue(smsNumber?.number01)
    private var smsCode02 = getStringValue(smsNumber?.number02)
    private var smsCode03 = getStringValue(smsNumber?.number03)
    private var smsCode04 = getStringValue(smsNumber?.number04)
    private var smsCallback = callback

    /**
     * requestWindowFeature has to run before setContentView. initView runs before initListener so
     * the prefilled setText calls do not reach the watchers: no highlight and no leading-zero
     * stripping on the initial values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_sms_edit)
        // With both flags off, neither an outside touch nor Back closes the dialog; only cancel, a
        // successful submit or an external dismiss does.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        // The transparent window background plus MATCH_PARENT size lets the layout draw its own
        // panel over the whole screen.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        initView()
        initListener()
    }

    /**
     * 更新手机号码
     */
    fun setSmsPhone(phone: String) {
        // Only the phone EditText is updated. After initListener its watcher fires and highlights
        // the phone field. In the sms_edit_text_phone_code_tips type that EditText's container is
        // hidden, and the phone is shown in a TextView instead.
        smsPhone = phone
        findViewById<EditText>(R.id.sms_edit_input_phone_et).setText(smsPhone)
    }

    /**
     * Any type not listed matches no branch: every section stays as inflated and isTipsSelected
     * stays true.
     */
    private fun initView() {
        // sms_edit_text_phone_code_tips : 文字&手机号&编号&更多&需提示
        // sms_edit_phone_code_tips : 手机号&编号&更多&需提示
        // sms_edit_code_tips : 编号&更多&需提示
        // sms_edit_code_no_continue_no_tips : 编号&无快递&无需提示
        // sms_edit_code_continue_no_tips : 编号&有快递&无需提示
        // sms_edit_phone : 手机号
        when (type) {
            "sms_edit_text_phone_code_tips" -> {
                // In this type the phone is shown read-only; onSubmit does not read it back.
                findViewById<TextView>(R.id.sms_edit_input_phone_tv).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.sms_edit_input_phone_rl).visibility = View.GONE
                findViewById<TextView>(R.id.sms_edit_input_phone_tv).text = smsPhone
                // Parts 01 and 03 are TextViews set only through the picker dialogs in onClick,
                // while parts 02 and 04 are typed EditTexts tracked by watchers.
                findViewById<TextView>(R.id.sms_code_01_tv).text = getStringValue(smsCode01)
                findViewById<EditText>(R.id.sms_code_02_et).setText(getStringValue(smsCode02))
                findViewById<TextView>(R.id.sms_code_03_tv).text = getStringValue(smsCode03)
                findViewById<EditText>(R.id.sms_code_04_et).setText(getStringValue(smsCode04))
                // Brings the checkbox icon in line with the initial true value of isTipsSelected.
                changeTipsView(true)
            }
            "sms_edit_phone_code_tips" -> {
                findViewById<EditText>(R.id.sms_edit_input_phone_et).setText(smsPhone)
                findViewById<TextView>(R.id.sms_code_01_tv).text = getStringValue(smsCode01)
                findViewById<EditText>(R.id.sms_code_02_et).setText(getStringValue(smsCode02))
                findViewById<TextView>(R.id.sms_code_03_tv).text = getStringValue(smsCode03)
                findViewById<EditText>(R.id.sms_code_04_et).setText(getStringValue(smsCode04))
                changeTipsView(true)
            }
            "sms_edit_code_tips" -> {
                findViewById<LinearLayout>(R.id.sms_edit_phone_ll).visibility = View.GONE
                findViewById<TextView>(R.id.sms_code_01_tv).text = getStringValue(smsCode01)
                findViewById<EditText>(R.id.sms_code_02_et).setText(getStringValue(smsCode02))
                findViewById<TextView>(R.id.sms_code_03_tv).text = getStringValue(smsCode03)
                findViewById<EditText>(R.id.sms_code_04_et).setText(getStringValue(smsCode04))
                changeTipsView(true)
            }
            "sms_edit_code_no_continue_no_tips" -> {
                findViewById<LinearLayout>(R.id.sms_edit_phone_ll).visibility = View.GONE
                findViewById<LinearLayout>(R.id.sms_edit_input_tips_ll).visibility = View.GONE
                findViewById<TextView>(R.id.sms_code_01_tv).text = getStringValue(smsCode01)
                findViewById<EditText>(R.id.sms_code_02_et).setText(getStringValue(smsCode02))
                findViewById<TextView>(R.id.sms_code_03_tv).text = getStringValue(smsCode03)
                findViewById<EditText>(R.id.sms_code_04_et).setText(getStringValue(smsCode04))
                // The tips row is hidden, so the flag is fixed at false and cannot be toggled
                // back.
                isTipsSelected = false
            }
            "sms_edit_code_continue_no_tips" -> {
                findViewById<LinearLayout>(R.id.sms_edit_phone_ll).visibility = View.GONE
                findViewById<LinearLayout>(R.id.sms_edit_input_tips_ll).visibility = View.GONE
                findViewById<TextView>(R.id.sms_code_01_tv).text = getStringValue(smsCode01)
                findViewById<EditText>(R.id.sms_code_02_et).setText(getStringValue(smsCode02))
                findViewById<TextView>(R.id.sms_code_03_tv).text = getStringValue(smsCode03)
                findViewById<EditText>(R.id.sms_code_04_et).setText(getStringValue(smsCode04))
                isTipsSelected = false
            }
            "sms_edit_phone" -> {
                // Only the phone is edited; the code section is hidden, and onSubmit leaves
                // smsNumber untouched for this type.
                findViewById<LinearLayout>(R.id.sms_edit_code_ll).visibility = View.GONE
                findViewById<EditText>(R.id.sms_edit_input_phone_et).setText(smsPhone)
                isTipsSelected = false
            }
        }
    }

    private fun initListener() {
        findViewById<TextView>(R.id.sms_code_01_tv).setOnClickListener(this)
        findViewById<EditText>(R.id.sms_code_02_et).onFocusChangeListener = this
        // Drops one leading zero per pass. setText re-enters afterTextChanged, so "007" becomes
        // "07", then "7", and only that last pass stores smsCode02. A lone "0" is kept because
        // length > 1 fails.
        findViewById<EditText>(R.id.sms_code_02_et).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val number = s.toString().trim()
                val length = number.length
                when {
                    number.isNotEmpty() && number.startsWith("0") && length > 1 -> {
                        val str = number.substring(1, length)
                        val position = str.length
                        // Writing to the same field re-triggers this watcher; the else branch, not
                        // this one, records the value.
                        findViewById<EditText>(R.id.sms_code_02_et).setText(str)
                        // Moves the cursor to the end of the shortened text, clamped so it never
                        // passes the text's current length.
                        findViewById<EditText>(R.id.sms_code_02_et).setSelection(minOf(position, findViewById<EditText>(R.id.sms_code_02_et).text.length))
                    }
                    else -> {
                        // Part 02 is stored as the trimmed text; part 04 below goes through
                        // getSmsCodeText instead.
                        smsCode02 = number
                        changeCodeView(2)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        findViewById<TextView>(R.id.sms_code_03_tv).setOnClickListener(this)
        findViewById<EditText>(R.id.sms_code_04_et).onFocusChangeListener = this
        findViewById<EditText>(R.id.sms_code_04_et).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val number = s.toString().trim()
                val length = number.length
                when {
                    number.isNotEmpty() && number.startsWith("0") && length > 1 -> {
                        val str = number.substring(1, length)
                        val position = str.length
                        findViewById<EditText>(R.id.sms_code_04_et).setText(str)
                        findViewById<EditText>(R.id.sms_code_04_et).setSelection(minOf(position, findViewById<EditText>(R.id.sms_code_04_et).text.length))
                    }
                    else -> {
                        // Part 04 is stored through getSmsCodeText; at submit the stored
                        // preference uses getSmsCodeTextPlus on this value.
                        smsCode04 = getSmsCodeText(number)
                        changeCodeView(4)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        findViewById<EditText>(R.id.sms_edit_input_phone_et).onFocusChangeListener = this
        findViewById<EditText>(R.id.sms_edit_input_phone_et).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only the highlight reacts to typing; the phone value is read from the field at
                // submit time.
                changeCodeView(5)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        findViewById<LinearLayout>(R.id.sms_edit_input_scan_ll).setOnClickListener(this)
        findViewById<ImageView>(R.id.sms_edit_input_phone_iv).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.sms_edit_input_tips_ll).setOnClickListener(this)
        findViewById<TextView>(R.id.sms_edit_input_cancel_btn).setOnClickListener(this)
        findViewById<TextView>(R.id.sms_edit_input_submit_btn).setOnClickListener(this)

        // Press and hold to talk. Returning true for every event claims the gesture so ACTION_UP
        // arrives here. Without record permission, ACTION_DOWN only asks for it and leaves
        // isPressSpeech false, so the matching ACTION_UP returns early.
        findViewById<LinearLayout>(R.id.sms_edit_input_voice_ll).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (!checkRecordAudioPermissions(activity)) {
                    requestRecordAudioPermissions(activity)
                    return@setOnTouchListener true
                }

                downTime = System.currentTimeMillis()
                isPressSpeech = true
                resetPressVoiceView()

                // Recognition starts on press and is stopped on release; the listener below
                // handles the outcome.
                BdSpeech.getInstance().startRecognize(object : RecognizeListener {
                    override fun onRecognizeStart() {
                    }

                    override fun onRecognizePrepare(success: Boolean, msg: String) {
                    }

                    override fun onRecognizePartial(code: Int, msg: String) {
                    }

                    override fun onRecognizeStop() {
                        // Closes the "识别中" loading shown on a long release.
                        LoadingDialog.dismissLoading()
                    }

                    override fun onRecognizeResult(code: Int, msg: String) {
                        LoadingDialog.dismissLoading()
                        // Only RECOGNIZE_SUCCESS is handled. A result that is not a phone number
                        // leaves the field unchanged and prompts for 11 consecutive digits. setText
                        // fires the phone watcher, which highlights the phone field.
                        if (code == BdConstant.RECOGNIZE_SUCCESS) {
                            if (isPhoneNumber(msg)) {
                                findViewById<EditText>(R.id.sms_edit_input_phone_et).setText(msg)
                            } else {
                                showShort(context,"请说出连续11位数字")
                            }
                        }
                    }

                    override fun onRecognizeError(code: Int) {
                        LoadingDialog.dismissLoading()
                        // An error that arrives while the button is still held resets the pressed
                        // look here, so the later ACTION_UP does nothing.
                        if (isPressSpeech) {
                            isPressSpeech = false
                            resetPressVoiceView()
                        }
                        when {
                            // The short-press flag is checked first: after a too-short release,
                            // the error that may follow only clears the flag and shows no message.
                            isRecognizeTimeShort -> isRecognizeTimeShort = false
                            code == BdConstant.RECOGNIZE_ERROR_NO_SPEAK || code == 7 ->
                                showShort(context,"您似乎未说话")
                            code == BdConstant.RECOGNIZE_ERROR_TIME_OUT ->
                                showShort(context,"语音识别不能超过60秒，请重试")
                            else ->
                                showShort(context,"未识别出手机号，请重试")
                        }
                    }

                    override fun onVolumeChange(volume: Int) {
                        // Drives the level animation shown while the button is held.
                        findViewById<VoiceLineView>(R.id.sms_edit_input_voice_line).setVolume(volume)
                    }
                })
            }

            if (event.action == MotionEvent.ACTION_UP) {
                if (!isPressSpeech) {
                    return@setOnTouchListener true
                }
                // Example: releasing 300 ms after the press gives 300 < 500, so the too-short
                // message shows and no loading appears. Releasing after 1200 ms shows the loading
                // dialog until the stop, result or error callback closes it.
                if (System.currentTimeMillis() - downTime < 500) {
                    showShort(context,"语音识别时长过短！")
                    isRecognizeTimeShort = true
                } else {
                    LoadingDialog.showLoading(activity, "识别中")
                }
                isPressSpeech = false
                resetPressVoiceView()
                // Recognition is stopped after the UI is reset, so any later callback sees
                // isPressSpeech already false.
                BdSpeech.getInstance().stopRecognize()
            }
            // All other actions are consumed too, including moves.
            true
        }
    }

    /**
     * 语音识别，重置按压语音视图
     */
    fun resetPressVoiceView() {
        // Shows the level view and border while held and hides both otherwise; called from both
        // the touch handler and the error callback.
        if (isPressSpeech) {
            findViewById<LinearLayout>(R.id.sms_edit_input_voice_view).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.sms_edit_input_voice_ll).setBackgroundResource(R.drawable.bg_border_voice)
        } else {
            findViewById<LinearLayout>(R.id.sms_edit_input_voice_view).visibility = View.GONE
            findViewById<LinearLayout>(R.id.sms_edit_input_voice_ll).background = null
        }
    }

    /**
     * Views are matched by identity against fresh lookups. Only gaining focus changes the
     * highlight; losing focus leaves it as it was.
     */
    override fun onFocusChange(view: View?, isFocus: Boolean) {
        when (view) {
            findViewById<EditText>(R.id.sms_code_02_et) -> {
                if (isFocus)
                    changeCodeView(2)
            }
            findViewById<EditText>(R.id.sms_code_04_et) -> {
                if (isFocus)
                    changeCodeView(4)
            }
            findViewById<EditText>(R.id.sms_edit_input_phone_et) -> {
                if (isFocus)
                    changeCodeView(5)
            }
        }
    }

    interface OnSmsEditCallback {
        /**
         * Receives the same SmsEdit passed to the constructor, with its fields updated by
         * onSubmit.
         */
        fun onResult(item: SmsEdit)
    }

    override fun onClick(view: View?) {
        when (view) {
            findViewById<TextView>(R.id.sms_code_01_tv) -> {
                // The field is highlighted before the picker opens and stays highlighted after a
                // choice.
                changeCodeView(1)
                SoftKeyboardDialog(context, "请设置编号", getArrayOfLetter(), 8, object : SoftKeyboardDialog.OnItemSelectedClickListener {
                    override fun onResult(item: String) {
                        // Picking the first entry of getArrayOfLetter() clears the part to "", and
                        // any other entry is stored as picked.
                        smsCode01 = if (item == getArrayOfLetter()[0]) "" else item
                        findViewById<TextView>(R.id.sms_code_01_tv).text = getStringValue(smsCode01)
                    }
                }).show()
            }
            findViewById<TextView>(R.id.sms_code_03_tv) -> {
                changeCodeView(3)
                SoftKeyboardDialog(context, "请设置编号", getArrayOfChar(), 6, object : SoftKeyboardDialog.OnItemSelectedClickListener {
                    override fun onResult(item: String) {
                        // Same rule with getArrayOfChar(): its first entry clears part 03.
                        smsCode03 = if (item == getArrayOfChar()[0]) "" else item
                        findViewById<TextView>(R.id.sms_code_03_tv).text = getStringValue(smsCode03)
                    }
                }).show()
            }
            findViewById<ImageView>(R.id.sms_edit_input_phone_iv) ->
                findViewById<EditText>(R.id.sms_edit_input_phone_et).setText("")
            findViewById<LinearLayout>(R.id.sms_edit_input_scan_ll) -> {
                if (!checkCameraPermissions(activity)) {
                    // Only the permission request happens here; after granting, the user must tap
                    // scan again.
                    requestCameraPermissions(activity)
                } else {
                    val intent = Intent(activity, SmsScanActivity::class.java)
                    intent.putExtra("scan_mode", "scan_mode_single")
                    // The scan result goes to the activity's onActivityResult under request code
                    // SCAN_MODE_REQUEST_CODE, not to this dialog. setSmsPhone can push a phone back
                    // in.
                    activity.startActivityForResult(intent, Constant.SCAN_MODE_REQUEST_CODE)
                }
            }
            // Flips the flag and its checkbox icon together.
            findViewById<LinearLayout>(R.id.sms_edit_input_tips_ll) ->
                changeTipsView(!isTipsSelected)
            // Closes without calling back, so the item keeps its original values.
            findViewById<TextView>(R.id.sms_edit_input_cancel_btn) -> dismiss()
            findViewById<TextView>(R.id.sms_edit_input_submit_btn) -> onSubmit()
        }
    }

    /**
     * Types that edit codes always write all four parts, empty ones included. Types that edit a
     * phone first re-read the field and go on only if checkMobile accepts it; otherwise the dialog
     * stays open. sms_edit_text_phone_code_tips never reads the phone field.
     */
    private fun onSubmit() {
        when (type) {
            "sms_edit_text_phone_code_tips", "sms_edit_code_tips", "sms_edit_code_continue_no_tips" -> {
                // For sms_edit_code_continue_no_tips, isTipsSelected is always false, so only the
                // item is updated and the preferences are not written.
                smsEditItem.smsNumber = SmsNumber(smsCode01, smsCode02, smsCode03, smsCode04)
                if (isTipsSelected) {
                    lastSmsCode01 = getStringValue(smsCode01)
                    lastSmsCode02 = getStringValue(smsCode02)
                    lastSmsCode03 = getStringValue(smsCode03)
                    // Only part 04 is transformed before storing, through getSmsCodeTextPlus.
                    lastSmsCode04 = getSmsCodeTextPlus(getStringValue(smsCode04))
                }
                smsEditItem.isNumberBatchChange = isTipsSelected
                smsCallback.onResult(smsEditItem)
                dismiss()
            }
            "sms_edit_code_no_continue_no_tips" -> {
                // No preference branch here; isTipsSelected is fixed at false for this type, so
                // isNumberBatchChange is reported as false.
                smsEditItem.smsNumber = SmsNumber(smsCode01, smsCode02, smsCode03, smsCode04)
                smsEditItem.isNumberBatchChange = isTipsSelected
                smsCallback.onResult(smsEditItem)
                dismiss()
            }
            "sms_edit_phone_code_tips" -> {
                // The phone is taken from the edit field at submit time, trimmed, which also
                // covers values set by voice, by scanning through setSmsPhone, or by typing.
                smsPhone = findViewById<EditText>(R.id.sms_edit_input_phone_et).text.toString().trim()
                if (checkMobile(context, smsPhone)) {
                    smsEditItem.phone = smsPhone
                    smsEditItem.smsNumber = SmsNumber(smsCode01, smsCode02, smsCode03, smsCode04)
                    if (isTipsSelected) {
                        lastSmsCode01 = getStringValue(smsCode01)
                        lastSmsCode02 = getStringValue(smsCode02)
                        lastSmsCode03 = getStringValue(smsCode03)
                        lastSmsCode04 = getSmsCodeTextPlus(getStringValue(smsCode04))
                    }
                    smsEditItem.isNumberBatchChange = isTipsSelected
                    smsCallback.onResult(smsEditItem)
                    dismiss()
                }
            }
            "sms_edit_phone" -> {
                // Only the phone and the batch flag change; smsNumber keeps whatever the item
                // already held.
                smsPhone = findViewById<EditText>(R.id.sms_edit_input_phone_et).text.toString().trim()
                if (checkMobile(context, smsPhone)) {
                    smsEditItem.phone = smsPhone
                    smsEditItem.isNumberBatchChange = isTipsSelected
                    smsCallback.onResult(smsEditItem)
                    dismiss()
                }
            }
        }
    }

    /**
     * 切换提示视图
     */
    private fun changeTipsView(isSelected: Boolean) {
        // The flag and the icon are set together here so the checkbox always matches what onSubmit
        // will report.
        isTipsSelected = isSelected
        findViewById<ImageView>(R.id.sms_edit_input_tips_iv).setImageResource(if (isTipsSelected)
            R.drawable.ic_checked else R.drawable.ic_uncheck)
    }

    /**
     * 选择编码视图
     */
    private fun changeCodeView(position: Int) {
        // The matching input gets the orange border and every other input gets the grey one.
        // Example: 5 greys all four code fields and highlights the phone container. A value
        // outside 1–5 greys them all.
        findViewById<TextView>(R.id.sms_code_01_tv).setBackgroundResource(if (position == 1)
            R.drawable.bg_border_orange_in_ff else R.drawable.bg_border_9a_in_ff)
        findViewById<EditText>(R.id.sms_code_02_et).setBackgroundResource(if (position == 2)
            R.drawable.bg_border_orange_in_ff else R.drawable.bg_border_9a_in_ff)
        findViewById<TextView>(R.id.sms_code_03_tv).setBackgroundResource(if (position == 3)
            R.drawable.bg_border_orange_in_ff else R.drawable.bg_border_9a_in_ff)
        findViewById<EditText>(R.id.sms_code_04_et).setBackgroundResource(if (position == 4)
            R.drawable.bg_border_orange_in_ff else R.drawable.bg_border_9a_in_ff)
        findViewById<RelativeLayout>(R.id.sms_edit_input_phone_rl).setBackgroundResource(when (position) {
            5 -> R.drawable.bg_border_orange_in_ff

            else -> R.drawable.bg_border_9a_in_ff
        })
    }

    /**
     * Cancel and submit both end here, so the keyboard is hidden and any running recognition is
     * stopped, even if the dialog closes while the voice button is still held.
     */
    override fun dismiss() {
        hideSoftKeyboard(context)
        BdSpeech.getInstance().stopRecognize()
        super.dismiss()
    }
}
