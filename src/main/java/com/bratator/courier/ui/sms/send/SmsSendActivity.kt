/*
 * Builds a list of recipient phone numbers for one message template and sends the whole list in a
 * single request. Numbers come from typing, voice recognition, the scan screen, or the list saved
 * on the previous visit. Each new entry goes to the top of the adapter. When the template contains
 * a number placeholder, the entry also gets the four-part number from lastSmsCode01..04, and part
 * 04 then advances. Every list change ends in onCheckSmsRepeat, which re-flags duplicate phones
 * and numbers, redraws the list and writes it to lastSmsListJson. Templates load through
 * templatePresenter and sending goes through smsPresenter, whose callbacks close the loading
 * dialog; on a first visit, setup waits until both guide overlays are dismissed.
 */
package com.bratator.courier.ui.sms.send

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.binioter.guideview.GuideBuilder
import com.bratator.courier.R
import com.bratator.courier.bean.other.SmsEdit
import com.bratator.courier.bean.other.SmsNumber
import com.bratator.courier.bean.other.SmsResendConfirm
import com.bratator.courier.bean.other.SmsSendItem
import com.bratator.courier.bean.request.SmsSendRequest
import com.bratator.courier.bean.response.SmsTempItem
import com.bratator.courier.common.Constant
import com.bratator.courier.common.Preference
import com.bratator.courier.common.UILog
import com.bratator.courier.ui.base.BaseActivity
import com.bratator.courier.ui.load.LoadingDialog
import com.bratator.courier.ui.recharge.list.RechargeActivity
import com.bratator.courier.ui.recognize.BdSpeech
import com.bratator.courier.ui.recognize.asr.RecognizeListener
import com.bratator.courier.ui.recognize.config.BdConstant
import com.bratator.courier.ui.sms.resend.SmsResendConfirmDialog
import com.bratator.courier.ui.sms.scan.SmsScanActivity
import com.bratator.courier.ui.sms.template.SmsTemplateContract
import com.bratator.courier.ui.sms.template.SmsTemplatePresenter
import com.bratator.courier.ui.sms.template.manage.SmsTempManageActivity
import com.bratator.courier.util.Title
import com.bratator.courier.util.arrayOfChar
import com.bratator.courier.util.arrayOfLetter
import com.bratator.courier.util.checkCameraPermissions
import com.bratator.courier.util.checkMobile
import com.bratator.courier.util.checkRecordAudioPermissions
import com.bratator.courier.util.fromJson
import com.bratator.courier.util.getNumberFromString
import com.bratator.courier.util.getSmsCodeText
import com.bratator.courier.util.getSmsCodeTextPlus
import com.bratator.courier.util.getSmsNumber
import com.bratator.courier.util.getStringValue
import com.bratator.courier.util.getTemplateContentColorValue
import com.bratator.courier.util.getTemplateContentLength
import com.bratator.courier.util.isTemplateContainedNumber
import com.bratator.courier.util.keyForLastSmsList
import com.bratator.courier.util.keyForSmsCode01
import com.bratator.courier.util.keyForSmsCode02
import com.bratator.courier.util.keyForSmsCode03
import com.bratator.courier.util.keyForSmsCode04
import com.bratator.courier.util.keyForTemplateId
import com.bratator.courier.util.logI
import com.bratator.courier.util.requestCameraPermissions
import com.bratator.courier.util.requestRecordAudioPermissions
import com.bratator.courier.util.showLong
import com.bratator.courier.util.showShort
import com.bratator.courier.util.toJson
import com.bratator.courier.widget.SmsEditDialog
import com.bratator.courier.widget.SoftKeyboardDialog
import com.bratator.courier.widget.guide.ScanInputComponent
import com.bratator.courier.widget.guide.VoiceInputComponent
import com.bratator.courier.widget.voiceLine.VoiceLineView
import com.bratator.courier.widget.voiceLine.VoiceWaveView
import com.google.gson.reflect.TypeToken
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.regex.Pattern

/**
 * Serves as the view for both SmsSendContract and SmsTemplateContract and handles its own clicks
 * and focus changes. onClick and onFocusChange work out which widget fired by comparing the view
 * reference with findViewById results.
 */
class SmsSendActivity : BaseActivity(), View.OnClickListener, SmsSendContract.View,
    View.OnFocusChangeListener, SmsTemplateContract.View {
    /**
     * Used as the screen title and as the page name passed to every UILog.clickEvent call.
     */
    val activityName: String = "发送短信"

    // 短信预编号缓存
    private var lastSmsCode01 by Preference(keyForSmsCode01, "")
    /**
     * Parts 02 and 04 are typed into EditText fields, while parts 01 and 03 are picked from
     * SoftKeyboardDialog. All four are combined into one SmsNumber for display and for each new
     * item.
     */
    private var lastSmsCode02 by Preference(keyForSmsCode02, "")
    private var lastSmsCode03 by Preference(keyForSmsCode03, "")
    private var lastSmsCode04 by Preference(keyForSmsCode04, "")

    // 新手引导（扫码录入 - 语音录入）
    private var guide by Preference("guide", false)

    // 缓存已录入的短信列表
    private var lastSmsListJson by Preference(keyForLastSmsList, "")

    // 上次使用的短信模板ID
    private var templateId by Preference(keyForTemplateId, 0L)

    /**
     * Set by initTemplateView from isTemplateContainedNumber. While false, the number row is
     * hidden and new items are added without an smsNumber.
     */
    private var isTemplateNumber = false
    /**
     * Null means no template is chosen; the send button then shows a prompt instead of sending.
     */
    private var smsTemplate: SmsTempItem? = null
    /**
     * Kept so an earlier dialog can be dismissed before a new one opens, and so a
     * Constant.SCAN_MODE_REQUEST_CODE result can be handed to the dialog while it is showing.
     */
    private var smsEditDialog: SmsEditDialog? = null
    /**
     * Cleared before each send attempt and after a send succeeds or the balance check fails, so
     * only the latest confirm dialog is referenced.
     */
    private var confirmDialog: SmsResendConfirmDialog? = null

    /**
     * Flipped by the voice button; onRecognitionVoice puts it back to false when the record-audio
     * permission is missing.
     */
    private var isSpeaking: Boolean = false
    /**
     * Null until initView runs, so every use before that goes through a safe call or the !! in
     * onSmsEditItem.
     */
    private var listAdapter: SmsSendAdapter? = null

    /**
     * Request codes used to tell apart results from the scan screen and the template screen.
     * Constant.SCAN_MODE_REQUEST_CODE is handled separately below.
     */
    private val smsCodeReqCode = 100
    private val templateReqCode = 101

    /**
     * Row index captured when the edit dialog opens, and -1 before any edit. The dialog callback
     * reads this field to know which row to refresh.
     */
    private var mEditPosition: Int = -1

    override fun setLayoutId(): Int {
        return R.layout.activity_sms_send
    }

    /**
     * Created on first use in initView. Its answers arrive in onTemplateDefaultThenById or
     * onTemplateByIdThenDefault, and both of them restore the saved list.
     */
    private val templatePresenter: SmsTemplateContract.Presenter by lazy {
        SmsTemplatePresenter(this)
    }

    /**
     * Only used when a send is confirmed; the result comes back through onSendSuccess,
     * onPurchaseSms or onFail.
     */
    private val smsPresenter: SmsSendContract.Presenter by lazy {
        SmsSendPresenter(this)
    }

    /**
     * Registers for EventBus here, and onDestroy unregisters, so onEvent can receive events for
     * the whole life of the screen.
     */
    override fun onInitView(savedInstanceState: Bundle?) {
        Title.setBack(this)
        Title.setTitle(this, activityName)
        EventBus.getDefault().register(this)
        // On a first visit the guide is posted to run after the scan icon has been laid out, and
        // initView/initListener are deferred to the second guide's dismiss. Until then, list input
        // and click handling are not set up.
        if (!guide) {
            val smsPhoneIv = findViewById<ImageView>(R.id.sms_edit_input_phone_iv)
            smsPhoneIv.post { showGuideView() }
        } else {
            initView()
            initListener()
        }
    }

    /**
     * Must run after initView: the adapter calls below go through listAdapter?., so with a null
     * adapter the row edit and delete buttons would silently get no listener.
     */
    private fun initListener() {
        findViewById<TextView>(R.id.sms_code_01_tv).setOnClickListener(this)
        findViewById<EditText>(R.id.sms_code_02_et).onFocusChangeListener = this
        findViewById<EditText>(R.id.sms_code_02_et).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val text = s.toString().trim()
                val length = text.length
                // A leading zero is removed by writing the shorter text back, which runs this
                // watcher again. "007" becomes "07", then "7", and only then is the value stored.
                // A lone "0" fails the length check and is kept.
                if (text.isNotEmpty() && text.startsWith("0") && length > 1) {
                    val subText = text.substring(1, length)
                    val subLength = subText.length
                    findViewById<EditText>(R.id.sms_code_02_et).setText(subText)
                    // 定位光标到文本末尾
                    findViewById<EditText>(R.id.sms_code_02_et).setSelection(minOf(subLength, findViewById<EditText>(R.id.sms_code_02_et).text.length))
                } else {
                    // Every stored change re-highlights this box and refreshes the number shown in
                    // the title.
                    lastSmsCode02 = text
                    changeCodeView(2)
                    refreshSmsCodeTextView()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        findViewById<TextView>(R.id.sms_code_03_tv).setOnClickListener(this)
        findViewById<EditText>(R.id.sms_code_04_et).onFocusChangeListener = this
        findViewById<EditText>(R.id.sms_code_04_et).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val text = s.toString().trim()
                val length = text.length
                // Same zero-stripping loop as part 02, but the accepted text is stored through
                // getSmsCodeText rather than as typed.
                if (text.isNotEmpty() && text.startsWith("0") && length > 1) {
                    val subText = text.substring(1, length)
                    val subLength = subText.length
                    findViewById<EditText>(R.id.sms_code_04_et).setText(subText)
                    // 定位光标到文本末尾
                    findViewById<EditText>(R.id.sms_code_04_et).setSelection(minOf(subLength, findViewById<EditText>(R.id.sms_code_04_et).text.length))
                } else {
                    lastSmsCode04 = getSmsCodeText(text)
                    changeCodeView(4)
                    // 刷新编号显示
                    refreshSmsCodeTextView()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        findViewById<EditText>(R.id.sms_edit_input_phone_et).onFocusChangeListener = this
        findViewById<EditText>(R.id.sms_edit_input_phone_et).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Any edit highlights the phone box. An item is added only when the trimmed text
                // is exactly 11 characters and checkMobile accepts it; shorter or rejected text
                // just stays in the field.
                changeCodeView(5)
                val smsMobile = s.toString().trim()
                if (smsMobile.length == 11) {
                    if (checkMobile(this@SmsSendActivity, smsMobile)) {
                        logI("ITEM_LOG", "mobile=== $smsMobile")
                        // 添加到短信列表
                        addSmsItemView(smsMobile)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        findViewById<ImageView>(R.id.sms_edit_input_phone_iv).setOnClickListener(this)
        findViewById<ImageView>(R.id.sms_edit_input_voice_iv).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.sms_edit_input_voice_view_ll).setOnClickListener(this)
        findViewById<TextView>(R.id.smsChooseTemplateTv).setOnClickListener(this)
        findViewById<TextView>(R.id.smsSendBtn).setOnClickListener(this)
        // Only the edit and delete icons of each row are wired up; taps elsewhere on a row are not
        // handled here.
        listAdapter?.addChildClickViewIds(R.id.sms_send_edit_iv, R.id.sms_send_delete_iv)
        listAdapter?.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.sms_send_delete_iv -> {
                    UILog.clickEvent(activityName, "删除")
                    // The confirmation names the phone and, only when the item has a non-empty
                    // number, the number as well.
                    val updateItem = adapter.data[position] as SmsSendItem
                    // delete请求
                    val updateItemPhone = updateItem.receiverPhone
                    val smsCode = getSmsNumber(updateItem.smsNumber)
                    var delMessage = "是否删除【$updateItemPhone】"
                    delMessage += if (smsCode.isNotEmpty()) "-【$smsCode】？" else ""
                    AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage(delMessage)
                        .setPositiveButton("确定") { _, _ ->
                            removeData(updateItem)
                        }.setNegativeButton("取消", null).show()
                }

                R.id.sms_send_edit_iv -> {
                    UILog.clickEvent(activityName, "编辑")
                    // Voice input is stopped first so recognition results stop writing into the
                    // phone field while the edit dialog is open.
                    onRecognitionVoice(false)
                    onSmsEditItem(position)
                }
            }
        }
    }

    /**
     * Only gaining focus does anything, by moving the highlight to that box. Losing focus leaves
     * the highlight until another box claims it.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        when (v) {
            findViewById<EditText>(R.id.sms_code_02_et) -> {
                if (hasFocus) {
                    changeCodeView(2)
                }
            }

            findViewById<EditText>(R.id.sms_code_04_et) -> {
                if (hasFocus) {
                    changeCodeView(4)
                }
            }

            findViewById<EditText>(R.id.sms_edit_input_phone_et) -> {
                if (hasFocus) {
                    changeCodeView(5)
                }
            }
        }
    }

    /**
     * Branches are tried in order and compare references, so a view missing from this list is
     * ignored.
     */
    override fun onClick(v: View?) {
        when {
            v == findViewById<TextView>(R.id.sms_code_01_tv) -> {
                UILog.clickEvent(activityName, "编号")
                changeCodeView(1)
                SoftKeyboardDialog(
                    this,
                    "请设置编号",
                    arrayOfLetter,
                    8,
                    object : SoftKeyboardDialog.OnItemSelectedClickListener {
                        override fun onResult(item: String) {
                            // Picking the first keyboard entry clears this code part. The third
                            // part (sms_code_03_tv, below) uses the same rule.
                            lastSmsCode01 = if (item == arrayOfLetter[0]) "" else item
                            findViewById<TextView>(R.id.sms_code_01_tv).text =
                                getStringValue(lastSmsCode01)
                            refreshSmsCodeTextView()
                        }
                    }).show()
            }

            v == findViewById<TextView>(R.id.sms_code_03_tv) -> {
                UILog.clickEvent(activityName, "编号")
                changeCodeView(3)
                SoftKeyboardDialog(
                    this,
                    "请设置编号",
                    arrayOfChar,
                    6,
                    object : SoftKeyboardDialog.OnItemSelectedClickListener {
                        override fun onResult(item: String) {
                            lastSmsCode03 = if (item == arrayOfChar[0]) "" else item
                            findViewById<TextView>(R.id.sms_code_03_tv).text =
                                getStringValue(lastSmsCode03)
                            refreshSmsCodeTextView()
                        }
                    }).show()
            }

            v == findViewById<ImageView>(R.id.sms_edit_input_phone_iv) -> {
                UILog.clickEvent(activityName, "扫码")
                // Without camera permission this tap only asks for it; the scan screen opens on a
                // tap made once the permission is held.
                if (checkCameraPermissions(this)) {
                    // 扫码录入
                    openSmsScanActivity()
                } else {
                    // 申请权限
                    requestCameraPermissions(this)
                }

            }

            v == findViewById<ImageView>(R.id.sms_edit_input_voice_iv) || v == findViewById<LinearLayout>(R.id.sms_edit_input_voice_view_ll) -> {
                UILog.clickEvent(activityName, "语音")
                // 开启/关闭语音识别
                onRecognitionVoice(!isSpeaking)
            }

            v == findViewById<TextView>(R.id.smsChooseTemplateTv) -> {
                UILog.clickEvent(activityName, "选择短信模板")
                val smsTemplateIntent = Intent(this, SmsTempManageActivity::class.java)
                // Asks the template screen to run in choose mode and passes the current template,
                // if any. The pick comes back under templateReqCode.
                smsTemplateIntent.putExtra("template_choose", true)
                smsTemplate?.let {
                    smsTemplateIntent.putExtra("template", it)
                }
                startActivityForResult(smsTemplateIntent, templateReqCode)
            }

            v == findViewById<TextView>(R.id.smsSendBtn) -> {
                UILog.clickEvent(activityName, "发送")
                // Closing any earlier confirm dialog first means repeated taps do not leave
                // several dialogs stacked.
                confirmDialog?.run {
                    dismiss()
                    confirmDialog = null
                }
                // A template is checked before the list, so an empty list with no template only
                // shows the template prompt.
                if (smsTemplate == null) {
                    showShort(this, "请选择短信模板")
                } else {
                    // 发送
                    val smsList = listAdapter?.data
                    if (smsList.isNullOrEmpty()) {
                        showShort(this, "请录入手机号")
                    } else onSendSmsList(smsList)
                }
            }
        }
    }

    /**
     * Shows a confirm dialog with the entry count and the segment total from getSmsCount. Only
     * onConfirmClick acts; the template and new-number callbacks are left empty.
     */
    private fun onSendSmsList(smsList: MutableList<SmsSendItem>) {
        confirmDialog = SmsResendConfirmDialog(
            this,
            SmsResendConfirm("send_template", smsList.size, getSmsCount(smsList), smsTemplate),
            object : SmsResendConfirmDialog.OnSmsResendClickListener {
                override fun onConfirmClick(v: View?, type: String) {
                    // 对当前短信列表填充smsCode信息，统一赋值templateId
                    val itemSize = smsList.size
                    // Writes the template id and the shelfNumber text into the same item objects
                    // the request carries. If the template has no id, the items are sent
                    // unchanged.
                    val templateIdItem = smsTemplate?.templateId
                    templateIdItem?.let {
                        for (i in 0 until itemSize) {
                            val smsSendItem = smsList[i]
                            smsSendItem.templateId = templateIdItem
                            smsSendItem.smsNumber?.let { smsNumber ->
                                smsSendItem.shelfNumber = getSmsNumber(smsNumber)
                            }
                        }
                    }
                    // The loading dialog stays up until onSendSuccess, onPurchaseSms or onFail
                    // closes it.
                    LoadingDialog.showLoading(this@SmsSendActivity, "发送中")
                    // 发送短信
                    smsPresenter.sendRequest(SmsSendRequest(smsList))
                }

                override fun onTemplateClick(v: View?) {}
                override fun onNewNumberClick(v: View?) {}
            })
        confirmDialog?.show()
    }

    /**
     * Sums getItemLength / 70 + 1 over all items. For lengths 30 and 75 that is (0 + 1) + (1 + 1)
     * = 3.
     */
    private fun getSmsCount(smsList: MutableList<SmsSendItem>): Int {
        return if (smsList.isNullOrEmpty()) 0 else {
            var tempCount = 0
            val smsSize = smsList.size
            for (i in 0 until smsSize) {
                val item = smsList[i]
                tempCount += getItemLength(smsTemplate, item) / 70 + 1
            }
            tempCount
        }
    }

    /**
     * Rebuilds the text one item would produce from the current template and returns its character
     * count. Placeholders are replaced with the item's own values before counting.
     */
    private fun getItemLength(smsTemplate: SmsTempItem?, item: SmsSendItem): Int {
        // 先还原短信内容
        val content = smsTemplate?.content.toString()
        if (content.isEmpty()) {
            return 0
        }
        val contentStringBuilder = StringBuilder(content)

        // 先用正则表达式将${variable}所有的变量匹配出来
        val pattern = Pattern.compile("\\$\\{[a-zA-Z]*\\}") //${}
        val matcher = pattern.matcher(content)
        while (matcher.find()) {
            //拿到变量名称
            val group = matcher.group()
            // Strips the leading "${" and the trailing "}", so "${goodsNumber}" yields
            // goodsNumber.
            val variableName = group.substring(2, group.length - 1)
            //找到要替换的字符串的索引
            val beginIndex = contentStringBuilder.indexOf(group)
            val endIndex = beginIndex + group.length

            // 从对象中根据变量名字，拿到值
            val value = when {
                TextUtils.equals(variableName, "goodsNumber") -> {
                    // Prefers the text built from smsNumber and falls back to shelfNumber only
                    // when smsNumber is null.
                    item.smsNumber?.let { getSmsNumber(it) } ?: item.shelfNumber
                }

                TextUtils.equals(variableName, "phone") -> {
                    item.receiverPhone
                }

                else -> {
                    ""
                }
            }
            // Any other placeholder name is removed. Example: a 20-character template holding
            // "${phone}" (8 characters) plus an 11-digit phone gives 20 - 8 + 11 = 23.
            contentStringBuilder.replace(beginIndex, endIndex, value)
        }
        val pushContent = contentStringBuilder.toString()
        return pushContent.length
    }

    /**
     * Starts or stops voice entry of phone numbers. Starting needs the record-audio permission and
     * shows the wave and volume views. Stopping hides them, cancels the countdown and stops
     * BdSpeech.
     */
    fun onRecognitionVoice(isStart: Boolean) {
        isSpeaking = isStart
        if (isStart) {
            //申请语音权限
            if (!checkRecordAudioPermissions(this)) {
                requestRecordAudioPermissions(this)
                isSpeaking = false
                return
            }
            findViewById<LinearLayout>(R.id.sms_edit_input_voice_ll).run {
                visibility = View.VISIBLE
            }
            changeCodeView(5)
            findViewById<ImageView>(R.id.sms_edit_input_voice_iv).visibility = View.GONE
            findViewById<LinearLayout>(R.id.sms_edit_input_voice_view_ll).run {
                visibility = View.VISIBLE
            }
            // 声音波动
            findViewById<VoiceWaveView>(R.id.sms_edit_input_voice_view).start()
            // Starts a 60-tick countdown, one tick per second through runnable, and forgets the
            // previously accepted number.
            time = 60
            lastNumberResult = ""
            onPostDelayed()
            BdSpeech.getInstance().startRecognize(object : RecognizeListener {
                override fun onRecognizeResult(code: Int, result: String) {
                }

                override fun onRecognizeStart() {
                }

                override fun onRecognizeStop() {
                }

                override fun onRecognizePartial(code: Int, result: String) {
                    // Only results with code RECOGNIZE_SUCCESS are used. The other listener
                    // callbacks are left empty.
                    if (code == BdConstant.RECOGNIZE_SUCCESS) {
                        // Each successful partial result resets the countdown, so recognition ends
                        // on its own only after 60 ticks without one.
                        time = 60
                        logI("VOICE_LOG", "result原始数据: $result")
                        if (!TextUtils.isEmpty(result)) {
                            var numberResult = getNumberFromString(result)
                            val length = numberResult.length
                            if (length > 0) {
                                logI("VOICE_LOG", "numberResult处理前: $numberResult")
                                // 长度不少于11位
                                if (numberResult.length >= 11) {
                                    // Example: digits "2213000000000" (13 long) have their first
                                    // "1" at index 2. Cutting from there gives "13000000000", and
                                    // the next step keeps its first 11 characters.
                                    val index = numberResult.indexOf("1") // 获取1的位置
                                    val resultLength = numberResult.length
                                    // 从第一个1开始截取
                                    if (index != -1) {
                                        numberResult = numberResult.substring(index, resultLength)
                                    }
                                    // 只取11位
                                    if (numberResult.length >= 11) {
                                        numberResult = numberResult.substring(0, 11)
                                    }
                                    logI("VOICE_LOG", "numberResult处理后: $numberResult")
                                }

                                // 去重
                                if (lastNumberResult == numberResult) {
                                    // Partial results often repeat the same text, so an unchanged
                                    // number is ignored rather than written again.
                                    return
                                } else {
                                    lastNumberResult = numberResult
                                }
                                val newResultLength = numberResult.length
                                // 填入手机号输入框
                                findViewById<EditText>(R.id.sms_edit_input_phone_et).run {
                                    // Writing 11 valid digits triggers the phone watcher, which
                                    // adds the item and clears the field again.
                                    setText(numberResult)
                                    // A partial number keeps the cursor at its end so later digits
                                    // append; a full-length number puts it at 0.
                                    setSelection(if (newResultLength < 11) newResultLength else 0)
                                }
                            }
                        }

                    }
                }

                // Every error, including code 7, shows a toast and then stops recognition through
                // onRecognitionVoice(false).
                override fun onRecognizeError(result: Int) {
                    when (result) {
                        7 -> showShort(this@SmsSendActivity, "您似乎未说话")
                        BdConstant.RECOGNIZE_NET_ERROR -> showShort(this@SmsSendActivity, "网络连接失败，请重试")
                        BdConstant.RECOGNIZE_NET_OUT -> showShort(this@SmsSendActivity, "网络连接超时，请重试")
                        BdConstant.RECOGNIZE_ERROR_TIME_OUT -> showShort(this@SmsSendActivity, "语音识别不能超过60秒，请重试")
                        else -> {
                            showShort(this@SmsSendActivity, "未识别出手机号，请重试")
                        }
                    }
                    onRecognitionVoice(false)
                }

                override fun onVolumeChange(volume: Int) {
                    findViewById<VoiceLineView>(R.id.sms_edit_input_voice_line).setVolume(volume)
                }

                override fun onRecognizePrepare(success: Boolean, msg: String) {
                }

            })
        } else {
            // removeCallbacks resets time to 60 and drops the pending tick, so a later start
            // begins a fresh countdown.
            removeCallbacks()
            findViewById<LinearLayout>(R.id.sms_edit_input_voice_ll).run {
                visibility = View.GONE
            }
            findViewById<ImageView>(R.id.sms_edit_input_voice_iv).visibility = View.VISIBLE
            findViewById<VoiceWaveView>(R.id.sms_edit_input_voice_view).stop()
            findViewById<LinearLayout>(R.id.sms_edit_input_voice_view_ll).run {
                visibility = View.GONE
            }
            // Leaving voice mode moves the highlight back to the part 01 box.
            changeCodeView(1)
            BdSpeech.getInstance().stopRecognize()
        }
    }

    /**
     * Last voice number written to the phone field. It is cleared on each start and by removeData,
     * so a deleted number can be spoken again.
     */
    private var lastNumberResult: String = ""

    /**
     * Ticks left before voice input stops. It counts down from 60, resets on each successful
     * partial result, and resets on removeCallbacks.
     */
    private var time: Int = 60
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this activity.
     */
    private val handler = Handler()

    /**
     * Each run lowers time by one and reschedules itself one second later. At 0 it stops voice
     * input, which also removes any pending ticks.
     */
    private val runnable = object : Runnable {
        override fun run() {
            time--
            if (time == 0) {
                time = 60
                onRecognitionVoice(false)
            } else {
                onPostDelayed()
            }
        }
    }

    /**
     * Opens the edit dialog for one row; this needs initView to have created listAdapter because
     * of the !!.
     */
    fun onSmsEditItem(position: Int) {
        mEditPosition = position
        val updateItem = listAdapter!!.data[position]
        val updatePhone = updateItem.receiverPhone
        // The dialog is told to show number tips only when the current template contains a number
        // placeholder.
        val smsType = if (isTemplateNumber) "sms_edit_phone_code_tips" else "sms_edit_phone"
        val smsEdit = SmsEdit(smsType, updatePhone, updateItem.smsNumber)
        // Only a showing dialog is dismissed and dropped; a hidden one is simply replaced by the
        // new instance.
        smsEditDialog?.run {
            if (isShowing) {
                dismiss()
                smsEditDialog = null
            }
        }
        smsEditDialog =
            SmsEditDialog(this, smsEdit, object : SmsEditDialog.OnSmsEditCallback {
                override fun onResult(result: SmsEdit) {
                    showShort(this@SmsSendActivity, "修改成功")
                    // The row object is changed in place before the refresh, so the adapter
                    // already holds the new phone and number.
                    updateItem.receiverPhone = result.phone
                    updateItem.smsNumber = result.smsNumber
                    onRefreshByEdit(result.isNumberBatchChange, mEditPosition, updateItem)
                }
            })
        smsEditDialog?.show()
    }

    /**
     * With batch change, the edited row's number becomes the new running number and is renumbered
     * onto that row and every row above it. Without it, only that row is redrawn. Both paths then
     * re-check duplicates and save the list.
     */
    private fun onRefreshByEdit(isBatchChange: Boolean, position: Int, updateItem: SmsSendItem) {
        if (isBatchChange) {
            val smsList = listAdapter?.data
            updateItem.smsNumber?.let {
                lastSmsCode01 = getStringValue(it.number01)
                lastSmsCode02 = getStringValue(it.number02)
                lastSmsCode03 = getStringValue(it.number03)
                lastSmsCode04 = getStringValue(it.number04)
            }
            // Rows are added at index 0, so walking from position down to 0 covers the edited row
            // and every newer one. Editing row 2 renumbers rows 2, 1 and 0 in that order; rows
            // below 2 keep their numbers.
            for (i in position downTo 0) {
                val item = smsList?.get(i)
                item?.run {
                    // When parts 01 to 03 are empty and part 04 is empty too, part 04 starts at
                    // "0" so the row still gets a number.
                    if (lastSmsCode01.isEmpty() && lastSmsCode02.isEmpty() && lastSmsCode03.isEmpty()) {
                        if (lastSmsCode04.isEmpty()) {
                            lastSmsCode04 = "0"
                        }
                    }
                    smsNumber = SmsNumber(
                        lastSmsCode01,
                        lastSmsCode02,
                        lastSmsCode03,
                        lastSmsCode04
                    )
                    // Part 04 is advanced after each row, so consecutive rows get successive
                    // values.
                    lastSmsCode04 = getSmsCodeTextPlus(lastSmsCode04)
                }
            }
            // 刷新编号显示
            findViewById<TextView>(R.id.sms_code_01_tv).text = getStringValue(lastSmsCode01)
            // setText on the two EditText parts runs their watchers, which store the values to
            // lastSmsCode02 and lastSmsCode04 again.
            findViewById<EditText>(R.id.sms_code_02_et).setText(getStringValue(lastSmsCode02))
            findViewById<TextView>(R.id.sms_code_03_tv).text = getStringValue(lastSmsCode03)
            findViewById<EditText>(R.id.sms_code_04_et).setText(getStringValue(lastSmsCode04))
            refreshSmsCodeTextView()
        } else {
            // Without batch change the other rows keep their numbers and only this row is redrawn.
            listAdapter?.setData(position, updateItem)
        }

        // 判重
        checkSmsRepeatForItem(position, updateItem)
        onCheckSmsRepeat()
    }

    /**
     * Adds one typed or spoken phone at the top of the list. It attaches the current number when
     * the template uses one and then advances part 04.
     */
    private fun addSmsItemView(smsMobile: String) {
        // Clearing the field runs the phone watcher with empty text, which only re-highlights the
        // box and adds nothing.
        findViewById<EditText>(R.id.sms_edit_input_phone_et).setText("")
        val smsSendItem = SmsSendItem(smsMobile, "")
        if (!isTemplateNumber) {
            listAdapter?.addData(0, smsSendItem)
        } else {
            // Same rule as batch renumbering: with parts 01 to 04 all empty, part 04 starts at
            // "0".
            if (lastSmsCode01.isEmpty() && lastSmsCode02.isEmpty() && lastSmsCode03.isEmpty()) {
                if (lastSmsCode04.isEmpty()) {
                    lastSmsCode04 = "0"
                }
            }
            val smsCode = SmsNumber(lastSmsCode01, lastSmsCode02, lastSmsCode03, lastSmsCode04)
            smsSendItem.smsNumber = smsCode
            listAdapter?.addData(0, smsSendItem)
            // Writing the advanced value into the part 04 field runs its watcher, which stores it
            // once more through getSmsCodeText.
            lastSmsCode04 = getSmsCodeTextPlus(lastSmsCode04)
            findViewById<EditText>(R.id.sms_code_04_et).setText(getStringValue(lastSmsCode04))
        }
        refreshSmsCodeTextView()
        // The new row is at index 0, so it is compared with every other row before all flags are
        // recomputed.
        checkSmsRepeatForItem(0, smsSendItem)
        onCheckSmsRepeat()
    }

    /**
     * isAdd true replaces the adapter's whole list, as when restoring the saved list; false puts
     * the given rows in front of the existing ones, as with scan results.
     */
    private fun addSmsItemListView(isAdd: Boolean, smsList: MutableList<SmsSendItem>) {
        if (isAdd) {
            listAdapter?.setList(smsList)
        } else {
            listAdapter?.addData(0, smsList)
        }
        // Rows from the restored or scanned list do not change the running number here; the fields
        // are just re-filled from lastSmsCode01..04.
        if (isTemplateNumber) {
            findViewById<TextView>(R.id.sms_code_01_tv).text = getStringValue(lastSmsCode01)
            findViewById<EditText>(R.id.sms_code_02_et).setText(getStringValue(lastSmsCode02))
            findViewById<TextView>(R.id.sms_code_03_tv).text = getStringValue(lastSmsCode03)
            findViewById<EditText>(R.id.sms_code_04_et).setText(getStringValue(lastSmsCode04))
            changeCodeView(1)
        }
        refreshSmsCodeTextView()
        onCheckSmsRepeat()
    }

    /**
     * Compares one row with every other row, skipping positionPos. It shows a toast naming whether
     * the phone, the number, or both repeat. The flags shown on rows are set separately by
     * checkSmsRepeat.
     */
    private fun checkSmsRepeatForItem(positionPos: Int, updateItem: SmsSendItem): Boolean {
        val smsList = listAdapter?.data
        var phoneHint = false
        var numberHint = false
        if (smsList?.isNotEmpty() == true) {
            val smsSize = smsList.size
            for (i in 0 until smsSize) {
                val item = smsList[i]
                if (i != positionPos) {
                    // 判断手机号重复
                    if (item.receiverPhone == updateItem.receiverPhone) {
                        phoneHint = true
                    }
                    // 判断编号重复
                    val codeItem = getSmsNumber(item.smsNumber)
                    val codeUpdateItem = getSmsNumber(updateItem.smsNumber)
                    // Rows without a number never count as number duplicates, even when several
                    // have none.
                    if (codeItem.isNotEmpty() && codeUpdateItem.isNotEmpty()) {
                        if (codeItem == codeUpdateItem) {
                            numberHint = true
                        }
                    }
                }
            }
        }
        val repeatHint = when {
            phoneHint && !numberHint -> "当前手机号码录入重复"
            !phoneHint && numberHint -> "当前编号录入重复"
            phoneHint && numberHint -> "当前手机号码和编号录入重复"
            else -> ""
        }
        showShort(this, repeatHint)
        return phoneHint || numberHint
    }

    /**
     * Final step after every list change: it recomputes the repeat flags, redraws all rows, and
     * writes the list to lastSmsListJson. An empty list is stored as "".
     */
    private fun onCheckSmsRepeat() {
        checkSmsRepeat()
        listAdapter?.notifyDataSetChanged()
        // 缓存SmsList
        val smsList = listAdapter?.data
        lastSmsListJson = if (smsList.isNullOrEmpty()) "" else toJson(smsList)
    }

    /**
     * Clears every flag and then compares each row with every other row, so both members of a pair
     * get flagged. For phones [A, B, A], rows 0 and 2 get phoneRepeat and row 1 does not. Returns
     * whether any repeat was found.
     */
    private fun checkSmsRepeat(): Boolean {
        val smsList = listAdapter?.data
        var repeat = false
        if (smsList?.isNotEmpty() == true) {
            val smsSize = smsList.size
            // 先去老的标识
            for (i in 0 until smsSize) {
                smsList[i].phoneRepeat = false
                smsList[i].codeRepeat = false
            }
            // 重新打标识
            for (i in 0 until smsSize) {
                val item = smsList[i]
                for (j in 0 until smsSize) {
                    if (i == j) {
                        continue
                    }
                    val nextItem = smsList[j]
                    // 判断手机号重复
                    if (item.receiverPhone == nextItem.receiverPhone) {
                        item.phoneRepeat = true
                        repeat = true
                    }
                    // 判断编号重复
                    val codeItem = getSmsNumber(item.smsNumber)
                    val codeNextItem = getSmsNumber(nextItem.smsNumber)
                    if (codeItem.isNotEmpty() && codeNextItem.isNotEmpty()) {
                        if (codeItem == codeNextItem) {
                            item.codeRepeat = true
                            repeat = true
                        }
                    }
                }
            }
        }
        return repeat
    }

    /**
     * Clears lastNumberResult so the same number can be entered by voice again right after
     * deletion.
     */
    fun removeData(data: SmsSendItem?) {
        listAdapter?.remove(data!!)
        lastNumberResult = ""
        onCheckSmsRepeat()
    }

    /**
     * Sets up the wave view and the list adapter, then asks for a template. The template callback
     * restores the saved list, so the order of template lookup depends on whether a saved list
     * exists.
     */
    private fun initView() {
        // 录音波动
        findViewById<VoiceWaveView>(R.id.sms_edit_input_voice_view).run {
            setShowGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
            // The five bars rise and fall symmetrically: 20, 40, 60, 40, 20.
            addBody(20)
            addBody(40)
            addBody(60)
            addBody(40)
            addBody(20)
        }
        // 短信录入
        findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(this@SmsSendActivity)
            listAdapter = SmsSendAdapter("sms_manual")
            adapter = listAdapter
        }
        // Dismissed in initSmsListView once a template callback arrives, or in onFail.
        LoadingDialog.showLoading(this)

        // With a saved list, the last template id is tried first so restored rows keep the
        // template they were entered with. Otherwise the default template is tried first.
        if (lastSmsListJson.isNotEmpty()) {
            // 先按上次的模板ID获取，没有再取默认模板
            templatePresenter.getTemplateByIdThenDefault(templateId)
        } else {
            // 先取默认模板，没有再按上次的模板ID获取
            templatePresenter.getTemplateDefaultThenById(templateId)
        }
    }

    /**
     * First of two chained overlays: dismissing this one on the scan icon opens the one on the
     * voice icon.
     */
    private fun showGuideView() {
        val builder = GuideBuilder()
        builder.setTargetView(findViewById<ImageView>(R.id.sms_edit_input_phone_iv))
            .setAlpha(150)
            .setHighTargetCorner(20)
            .setHighTargetPadding(10)
            .setOnVisibilityChangedListener(object : GuideBuilder.OnVisibilityChangedListener {
                override fun onShown() {}
                override fun onDismiss() {
                    showGuideView2()
                }
            }).addComponent(ScanInputComponent())
        val controller = builder.createGuide()
        controller.show(this)
    }

    private fun showGuideView2() {
        val builder2 = GuideBuilder()
        builder2.setTargetView(findViewById<ImageView>(R.id.sms_edit_input_voice_iv))
            .setAlpha(150)
            .setHighTargetCorner(20)
            .setHighTargetPadding(10)
            .addComponent(VoiceInputComponent())
            .setOnVisibilityChangedListener(object : GuideBuilder.OnVisibilityChangedListener {
                override fun onShown() {}
                override fun onDismiss() {
                    initView()
                    initListener()
                    // The guide is marked as done only after both overlays are dismissed, once the
                    // screen is fully set up.
                    guide = true
                }
            })
        val controller2 = builder2.createGuide()
        controller2.show(this)
    }

    private fun openSmsScanActivity() {
        val smsCodeIntent = Intent(this, SmsScanActivity::class.java)
        // The scan screen is told whether numbers are needed; its rows come back as JSON under
        // "sms_code_list" with smsCodeReqCode.
        smsCodeIntent.putExtra("is_template_number", isTemplateNumber)
        startActivityForResult(smsCodeIntent, smsCodeReqCode)
    }

    /**
     * Highlights one input box and resets the others. Values 1 to 4 are the number parts and 5 is
     * the phone field; any other value would leave all five unhighlighted.
     */
    private fun changeCodeView(smsCodeType: Int) {
        findViewById<TextView>(R.id.sms_code_01_tv).setBackgroundResource(
            if (smsCodeType == 1) R.drawable.bg_border_orange_in_ff else R.drawable.bg_border_9a_in_ff
        )
        findViewById<EditText>(R.id.sms_code_02_et).setBackgroundResource(
            if (smsCodeType == 2) R.drawable.bg_border_orange_in_ff else R.drawable.bg_border_9a_in_ff
        )
        findViewById<TextView>(R.id.sms_code_03_tv).setBackgroundResource(
            if (smsCodeType == 3) R.drawable.bg_border_orange_in_ff else R.drawable.bg_border_9a_in_ff
        )
        findViewById<EditText>(R.id.sms_code_04_et).setBackgroundResource(
            if (smsCodeType == 4) R.drawable.bg_border_orange_in_ff else R.drawable.bg_border_9a_in_ff
        )
        findViewById<LinearLayout>(R.id.sms_edit_input_phone_ll).setBackgroundResource(
            if (smsCodeType == 5) R.drawable.bg_border_orange_in_ff else R.drawable.bg_border_9a_in_ff
        )
    }

    /**
     * Answer to the default-first lookup. A missing template shows a prompt and resets the
     * template views, and the saved list is restored either way.
     */
    override fun onTemplateDefaultThenById(itemTemplate: SmsTempItem?) {
        if (itemTemplate != null) {
            smsTemplate = itemTemplate
            initTemplateView(itemTemplate)
        } else {
            showShort(this, "暂未选择短信模板")
            initTemplateView(null)
        }

        // 初始化录入短信信息
        initSmsListView()
    }

    /**
     * Answer to the id-first lookup, also used by onEvent after a template changes. It behaves
     * like onTemplateDefaultThenById but without the prompt.
     */
    override fun onTemplateByIdThenDefault(itemTemplate: SmsTempItem?) {
        if (itemTemplate != null) {
            smsTemplate = itemTemplate
            initTemplateView(itemTemplate)
        } else {
            initTemplateView(null)
        }

        // 初始化录入短信信息
        initSmsListView()
    }

    /**
     * Always ends the loading dialog. A saved non-empty list replaces whatever the adapter holds,
     * while an empty or unparsable one leaves the adapter unchanged.
     */
    private fun initSmsListView() {
        LoadingDialog.dismissLoading()
        val listType = object : TypeToken<MutableList<SmsSendItem>>() {}.type
        val smsList = fromJson<MutableList<SmsSendItem>>(lastSmsListJson, listType)
        if (smsList != null && smsList.isNotEmpty()) {
            addSmsItemListView(true, smsList)
        }
    }

    /**
     * Shared failure callback of both presenters; it only closes the loading dialog and shows the
     * message.
     */
    override fun onFail(hintStr: String?) {
        LoadingDialog.dismissLoading()
        showShort(this, hintStr)
    }

    /**
     * Called when a send is refused for lack of balance. The list stays as it is, so the user can
     * send again after recharging.
     */
    override fun onPurchaseSms(hintStr: String) {
        LoadingDialog.dismissLoading()
        confirmDialog?.run {
            if (isShowing) {
                dismiss()
                confirmDialog = null
            }
        }
        // 余额不足，提示充值
        AlertDialog.Builder(this)
            .setTitle("余额校验")
            .setMessage("当前账号短信余额不足，请及时前往充值")
            .setPositiveButton("充值") { _, _ ->
                startActivity(Intent(this, RechargeActivity::class.java))
            }.setNegativeButton("取消", null).show()
    }

    override fun onSendSuccess() {
        LoadingDialog.dismissLoading()
        confirmDialog?.run {
            dismiss()
            confirmDialog = null
        }
        // 清除暂存
        lastSmsListJson = ""
        showShort(this, "发送成功")
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for all three request codes.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                templateReqCode -> {
                    // The field is overwritten before the check, and initTemplateView runs only
                    // for a non-null template with a non-zero templateId.
                    smsTemplate = data?.getSerializableExtra("template") as SmsTempItem?
                    val chosenTemplate = smsTemplate
                    if (chosenTemplate != null && chosenTemplate.templateId != 0L) {
                        initTemplateView(chosenTemplate)
                    } else {
                        showLong(this, "选择的短信模板数据异常！")
                    }
                }

                smsCodeReqCode -> {
                    // Scanned rows are put in front of the existing list, and duplicate flags are
                    // recomputed over the whole list.
                    val smsCodeListJson = data?.getStringExtra("sms_code_list")
                    if (smsCodeListJson?.isNotEmpty() == true) {
                        val listType = object : TypeToken<MutableList<SmsSendItem>>() {}.type
                        val smsSendList =
                            fromJson<MutableList<SmsSendItem>>(smsCodeListJson, listType)
                        if (smsSendList != null && smsSendList.isNotEmpty()) {
                            addSmsItemListView(false, smsSendList)
                        }
                    }
                }
                // 处理扫一扫的结果
                Constant.SCAN_MODE_REQUEST_CODE -> {
                    data?.let {
                        // Copied to a local value so it can be smart-cast. The scanned text goes
                        // to the edit dialog only while that dialog is showing.
                        val smsEditDialog = smsEditDialog
                        if (smsEditDialog != null && smsEditDialog.isShowing && data.hasExtra("sms_scan_code")) {
                            val smsCode = data.getStringExtra("sms_scan_code")
                            smsEditDialog.setSmsPhone(smsCode)
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a template to the screen. It saves templateId, decides isTemplateNumber, and shows
     * or hides the number row, filling it from lastSmsCode01..04. A null template resets all of
     * these and shows a grey placeholder.
     */
    private fun initTemplateView(smsTemplate: SmsTempItem?) {
        if (smsTemplate != null) {
            this.smsTemplate = smsTemplate
            this.templateId = smsTemplate.templateId
            isTemplateNumber = isTemplateContainedNumber(smsTemplate.content)
            if (isTemplateNumber) {
                findViewById<RelativeLayout>(R.id.smsNumberRl).visibility = View.VISIBLE
                // 获取编号并显示
                findViewById<TextView>(R.id.sms_code_01_tv).text = getStringValue(lastSmsCode01)
                findViewById<EditText>(R.id.sms_code_02_et).setText(getStringValue(lastSmsCode02))
                findViewById<TextView>(R.id.sms_code_03_tv).text = getStringValue(lastSmsCode03)
                findViewById<EditText>(R.id.sms_code_04_et).setText(getStringValue(lastSmsCode04))

                // Filling the fields runs the part 02 and 04 watchers, which highlight their own
                // boxes, so part 01 is highlighted again last.
                changeCodeView(1)
            } else {
                findViewById<RelativeLayout>(R.id.smsNumberRl).visibility = View.GONE
            }
            refreshSmsCodeTextView()
            findViewById<TextView>(R.id.smsChooseTemplateTv).text =
                getTemplateContentColorValue(smsTemplate.content)
        } else {
            this.smsTemplate = null
            this.templateId = 0L
            isTemplateNumber = false
            findViewById<RelativeLayout>(R.id.smsNumberRl).visibility = View.GONE
            findViewById<TextView>(R.id.smsChooseTemplateTv).text = "暂未选择短信模板"
            findViewById<TextView>(R.id.smsChooseTemplateTv).setTextColor(Color.parseColor("#999999"))
        }
    }

    /**
     * Updates the title line and the length label. With numbering, the title shows the combined
     * number (or a placeholder when it is empty) and the template title; without numbering, only
     * the title is shown. With no template at all, both are cleared or hidden.
     */
    private fun refreshSmsCodeTextView() {
        if (isTemplateNumber) {
            val smsNumber = SmsNumber(lastSmsCode01, lastSmsCode02, lastSmsCode03, lastSmsCode04)
            val smsCode = getSmsNumber(smsNumber)
            val templateContent = smsTemplate?.content.toString()

            findViewById<TextView>(R.id.smsInputPhoneTitleTv).text =
                "编号：${if (smsCode.isEmpty()) "无" else smsCode} | ${smsTemplate?.title}"
            findViewById<TextView>(R.id.smsInputPhoneTitleLengthTv).visibility = View.VISIBLE

            var templateLength = getTemplateContentLength(templateContent)
            if (smsTemplate != null && !TextUtils.isEmpty(smsTemplate?.sign)) {
                // The sign adds its length plus 2 to the shown count. For template length 30 and a
                // 4-character sign, the label shows 36.
                templateLength += getStringValue(smsTemplate?.sign).length + 2
            }
            findViewById<TextView>(R.id.smsInputPhoneTitleLengthTv).text = "(${templateLength}字)"
        } else {
            if (smsTemplate == null) {
                findViewById<TextView>(R.id.smsInputPhoneTitleLengthTv).visibility = View.GONE
                findViewById<TextView>(R.id.smsInputPhoneTitleTv).text = ""
            } else {
                val templateContent = smsTemplate?.content.toString()
                findViewById<TextView>(R.id.smsInputPhoneTitleTv).text = smsTemplate?.title
                findViewById<TextView>(R.id.smsInputPhoneTitleLengthTv).visibility = View.VISIBLE

                var templateLength = getTemplateContentLength(templateContent)
                if (!TextUtils.isEmpty(smsTemplate?.sign)) {
                    templateLength += getStringValue(smsTemplate?.sign).length + 2
                }
                findViewById<TextView>(R.id.smsInputPhoneTitleLengthTv).text = "(${templateLength}字)"
            }
        }
    }

    /**
     * Leaving the screen always stops recognition and the countdown, even if voice input was not
     * running.
     */
    override fun onPause() {
        onRecognitionVoice(false)
        super.onPause()
    }

    override fun onDestroy() {
        removeCallbacks()
        // The refresh event is posted before unregistering; since this activity is still
        // registered, its own onEvent receives it as well.
        EventBus.getDefault().post(R.string.event_refresh_home_view)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private fun onPostDelayed() {
        // Each call schedules a single tick; runnable schedules the next one itself.
        handler.postDelayed(runnable, 1000)
    }

    private fun removeCallbacks() {
        time = 60
        // The null token removes every pending callback and message on this handler, not just
        // runnable.
        handler.removeCallbacksAndMessages(null)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: Any?) {
        event?.let {
            smsTemplate?.run {
                // Only an event value equal to the current templateId triggers the reload; any
                // other value skips it.
                if (smsTemplate!!.templateId == it) {
                    smsTemplate?.templateId?.run {
                        // 当前模板更新后重新获取
                        templatePresenter.getTemplateByIdThenDefault(smsTemplate!!.templateId)
                    }
                }
            }
            if (it == R.string.event_refresh_sms_code) {
                if (isTemplateNumber) {
                    // 获取编号并显示
                    findViewById<TextView>(R.id.sms_code_01_tv).text = getStringValue(lastSmsCode01)
                    findViewById<EditText>(R.id.sms_code_02_et).setText(
                        getStringValue(
                            lastSmsCode02
                        )
                    )
                    findViewById<TextView>(R.id.sms_code_03_tv).text = getStringValue(lastSmsCode03)
                    findViewById<EditText>(R.id.sms_code_04_et).setText(
                        getStringValue(
                            lastSmsCode04
                        )
                    )

                    refreshSmsCodeTextView()
                }
            }
        }
    }
}
