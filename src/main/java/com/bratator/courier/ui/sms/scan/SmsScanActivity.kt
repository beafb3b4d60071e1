/*
 * Reads phone numbers from the camera and collects them into a list of SMS recipients, each
 * optionally tagged with a four-part number code. ZManager is bound to camera_view, and each
 * decoded phone goes through a repeat-interval check and a Media-playing check before
 * addSmsItemView validates it. In single mode the phone is returned at once; in batch mode it is
 * inserted at the top of the list. After every list change onCheckSmsRepeat flags duplicate phones
 * and codes, updates the counter and saves the list as JSON, so an unconfirmed batch is restored
 * the next time the screen opens. Each handled result ends with delayStartDecode, except a
 * single-mode finish and the duplicate prompt, which calls it only once a button is pressed.
 */
package com.bratator.courier.ui.sms.scan

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import com.ixvoro.android.zview.decoder.telcut.TelCutDecoder
import com.ixvoro.android.zview.decoder.telfinder.TelFinderDecoder
import com.ixvoro.android.zview.manager.ZManager
import com.bratator.courier.R
import com.bratator.courier.bean.other.SmsEdit
import com.bratator.courier.bean.other.SmsNumber
import com.bratator.courier.bean.other.SmsSendItem
import com.bratator.courier.common.Constant
import com.bratator.courier.common.Preference
import com.bratator.courier.common.UILog
import com.bratator.courier.ui.base.BaseActivity
import com.bratator.courier.ui.sms.send.SmsSendAdapter
import com.bratator.courier.util.Media
import com.bratator.courier.util.REQUEST_CODE_CAMERA
import com.bratator.courier.util.Title
import com.bratator.courier.util.checkCameraPermissions
import com.bratator.courier.util.checkMobile
import com.bratator.courier.util.config
import com.bratator.courier.util.dp2px
import com.bratator.courier.util.fromJson
import com.bratator.courier.util.getSmsCodeTextPlus
import com.bratator.courier.util.getSmsNumber
import com.bratator.courier.util.getStringValue
import com.bratator.courier.util.hasPermissions
import com.bratator.courier.util.keyForLastScanSmsList
import com.bratator.courier.util.keyForSmsCode01
import com.bratator.courier.util.keyForSmsCode02
import com.bratator.courier.util.keyForSmsCode03
import com.bratator.courier.util.keyForSmsCode04
import com.bratator.courier.util.logI
import com.bratator.courier.util.requestCameraPermissions
import com.bratator.courier.util.showLong
import com.bratator.courier.util.showShort
import com.bratator.courier.util.toJson
import com.bratator.courier.widget.SmsEditDialog

import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.activity_scan_code.*

import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime

class SmsScanActivity : BaseActivity() {
    private val activityName = "扫描识别"
    /**
     * The four code parts are held through the Preference delegate with an empty default. Together
     * they form the code stamped on the next scanned item when isTemplateNumber is set.
     */
    internal var lastSmsCode01 by Preference(keyForSmsCode01, "")
    internal var lastSmsCode02 by Preference(keyForSmsCode02, "")
    internal var lastSmsCode03 by Preference(keyForSmsCode03, "")
    internal var lastSmsCode04 by Preference(keyForSmsCode04, "")
    /**
     * JSON of the current list, or "" when the list is empty. initView reads it back, and the
     * confirm button clears it after returning the list.
     */
    private var lastScanSmsListJson by Preference(keyForLastScanSmsList, "")
    private var isScanVoice = true
    /**
     * The code compares this against "sms_scan_batch" for the list UI and "scan_mode_single" for
     * returning the first valid phone.
     */
    private var scanMode = "sms_scan_batch"
    internal var isTemplateNumber = false
    private val scanIntervalTime = 4 // 相同号码的扫描时间间隔，单位：秒
    /**
     * lastPhone and lastPhoneTime record the last accepted phone and its time in millis. Rejected
     * repeats leave them unchanged, so the interval is measured from the last accepted scan.
     */
    private var lastPhone = ""
    private var lastPhoneTime: Long = 0
    private var mEditPosition = -1
    private var listAdapter: SmsSendAdapter? = null
    private val manager = ZManager()
    private val decodeHandler = Handler()
    /**
     * Written by checkSmsRepeat(item) and read right after by the duplicate prompt in
     * addSmsItemView.
     */
    private var repeatMessage = ""
    var smsEditDialog: SmsEditDialog? = null

    override fun setLayoutId(): Int {
        return R.layout.activity_scan_code
    }

    override fun initImmersionBar() {
        immersionBar.statusBarColor(R.color.black).statusBarDarkFont(false).fitsSystemWindows(true).init()
    }

    override fun onInitView(savedInstanceState: Bundle?) {
        window.setBackgroundDrawable(null)
        // The launching intent may override the default batch mode.
        if (intent.hasExtra("scan_mode")) scanMode = intent.getStringExtra("scan_mode")
        isTemplateNumber = intent.getBooleanExtra("is_template_number", false)
        Title.setBack(this)
        Title.setTitle(this, activityName)
        initView()
        initScanView()
        // Decoding starts only once camera permission is held; otherwise
        // onRequestPermissionsResult calls initZView or finishes the screen.
        if (checkCameraPermissions(this)) {
            initZView()
        } else {
            requestCameraPermissions(this)
        }
    }

    private fun initScanView() {
        val scanLineParams = scan_line_view_ll.layoutParams
        scanLineParams.height = dp2px(120)
        scan_line_view_ll.layoutParams = scanLineParams
        // The analysis height is 212 instead of 170 when the code row is shown.
        val analysisHeight = if (isTemplateNumber) 212 else 170
        camera_view.setAnalysisRegion(0, 48, 0, analysisHeight, 1)
        scan_line_view.setAnimateLineVisible(false)
    }

    private fun initListener() {
        scan_code_tv.setOnClickListener {
            UILog.clickEvent(activityName, "修改编号")

            // Only template mode lets the user edit the shared code. The dialog result overwrites
            // all four parts and refreshes the label.
            if (isTemplateNumber) {
                val edit = SmsEdit(
                    "sms_edit_code_no_continue_no_tips", "",
                    SmsNumber(
                        lastSmsCode01, lastSmsCode02,
                        lastSmsCode03, lastSmsCode04
                    )
                )

                // Any showing dialog is dismissed before a new one is built, so smsEditDialog
                // refers to at most one visible dialog. onActivityResult pushes scanned phones
                // into that dialog.
                smsEditDialog?.run {
                    if (isShowing) {
                        dismiss()
                        smsEditDialog = null
                    }
                }

                smsEditDialog = SmsEditDialog(this, edit,
                    object : SmsEditDialog.OnSmsEditCallback {
                        override fun onResult(item: SmsEdit) {
                            showShort(this@SmsScanActivity, "修改成功")
                            lastSmsCode01 = item.smsNumber?.number01.toString()
                            lastSmsCode02 = item.smsNumber?.number02.toString()
                            lastSmsCode03 = item.smsNumber?.number03.toString()
                            lastSmsCode04 = item.smsNumber?.number04.toString()
                            refreshSmsCodeTextView()
                        }
                    })

                smsEditDialog?.show()
            }
        }

        // listAdapter is only created in batch mode, and initListener is only called there, so
        // these row listeners exist only for batch lists.
        listAdapter?.apply {
            addChildClickViewIds(R.id.sms_send_edit_iv, R.id.sms_send_delete_iv)
            setOnItemChildClickListener { adapter, view, position ->
                when (view.id) {
                    R.id.sms_send_edit_iv -> {
                        UILog.clickEvent(activityName, "编辑")
                        onSmsEditItem(position)
                    }
                    R.id.sms_send_delete_iv -> {
                        UILog.clickEvent(activityName, "删除")
                        // The confirmation text shows the phone, plus the code when getSmsNumber
                        // returns a non-empty string.
                        val data = (adapter.data as MutableList<SmsSendItem>)[position]
                        val phone = data.receiverPhone
                        val number = getSmsNumber(data.smsNumber)
                        var msg = "是否删除【$phone】"
                        msg += if (number.isNotEmpty()) "-【${number}】？" else ""
                        AlertDialog.Builder(this@SmsScanActivity).setTitle("提示").setMessage(msg)
                            .setPositiveButton("确定") { _, _ ->
                                removeData(data)
                            }.setNegativeButton("取消", null).show()
                    }
                }
            }
        }
    }

    /**
     * Duplicates are rechecked after removal, because deleting one copy can clear the flag on the
     * row that remains.
     */
    internal fun removeData(item: SmsSendItem) {
        listAdapter?.remove(item)
        onCheckSmsRepeat()
    }

    /**
     * 编辑
     */
    internal fun onSmsEditItem(position: Int) {
        // selectItem is captured by reference, so the dialog callback edits that object directly.
        mEditPosition = position
        val selectItem = listAdapter?.data?.get(position) as SmsSendItem
        val phone = selectItem.receiverPhone
        val tips = if (isTemplateNumber) "sms_edit_phone_code_tips" else "sms_edit_phone"
        val edit = SmsEdit(tips, phone, selectItem.smsNumber)
        smsEditDialog?.run {
            if (isShowing) {
                dismiss()
                smsEditDialog = null
            }
        }

        smsEditDialog = SmsEditDialog(this, edit,
            object : SmsEditDialog.OnSmsEditCallback {
                override fun onResult(edit: SmsEdit) {
                    showShort(this@SmsScanActivity, "修改成功")
                    selectItem.receiverPhone = edit.phone
                    selectItem.smsNumber = edit.smsNumber
                    // Scans keep arriving while the dialog is open and are inserted at index 0,
                    // which shifts positions. The index is therefore found again by identity. A
                    // result of -1 means the row was deleted meanwhile, and nothing is refreshed.
                    mEditPosition = listAdapter?.data?.indexOfFirst { it === selectItem } ?: -1
                    if (mEditPosition >= 0) {
                        onRefreshByEdit(edit.isNumberBatchChange, mEditPosition, selectItem)
                    }
                }
            })

        smsEditDialog?.show()
    }

    /**
     * 刷新编辑数据
     */
    private fun onRefreshByEdit(
        isNumberBatchChange: Boolean,
        position: Int, item: SmsSendItem
    ) {
        // A batch change renumbers the edited row and every row above it. Example: the list is [C,
        // B, A] and B at position 1 gets part four "5". B receives "5", C receives
        // getSmsCodeTextPlus("5"), and lastSmsCode04 keeps the value after C's for the next scan.
        if (isNumberBatchChange) {
            val data = listAdapter?.data
            item.smsNumber?.apply {
                lastSmsCode01 = getStringValue(number01)
                lastSmsCode02 = getStringValue(number02)
                lastSmsCode03 = getStringValue(number03)
                lastSmsCode04 = getStringValue(number04)
            }
            // The loop runs downward because newer scans sit at lower indices, so codes advance in
            // scan order.
            for (i in position downTo 0) {
                val selectItem = data?.get(i)
                selectItem?.run {
                    if (lastSmsCode01.isEmpty() && lastSmsCode02.isEmpty() &&
                        lastSmsCode03.isEmpty()
                    ) {
                        // When the first three parts are empty, part four defaults to "0" so the
                        // code is never fully empty. This matches the rule in addSmsItemView.
                        if (lastSmsCode04.isEmpty()) lastSmsCode04 = "0"
                    }
                    smsNumber = SmsNumber(
                        lastSmsCode01, lastSmsCode02,
                        lastSmsCode03, lastSmsCode04
                    )
                    lastSmsCode04 = getSmsCodeTextPlus(lastSmsCode04)
                }
            }
            refreshSmsCodeTextView()
        } else {
            // Without a batch change only this one row is replaced.
            listAdapter?.setData(position, item)
        }
        onCheckSmsRepeat()
    }

    /**
     * 检测重复
     */
    private fun onCheckSmsRepeat() {
        // Flags are recomputed before notifyDataSetChanged so the rows draw the new state. The
        // count and the saved JSON then reflect the same list.
        checkSmsRepeat()
        listAdapter?.notifyDataSetChanged()
        val data = listAdapter?.data
        val countStr = "已扫描数量：" + data?.size
        scan_count_tv.text = countStr
        lastScanSmsListJson = if (data.isNullOrEmpty()) "" else toJson(data)
    }

    /**
     * Compares a candidate item against every existing row without changing any flags. Codes count
     * as equal only when both are non-empty. The result picks one of three prompts in
     * repeatMessage, or "" when nothing matches.
     */
    private fun checkSmsRepeat(item: SmsSendItem): Boolean {
        val data = listAdapter?.data

        // 检测号码、编号是否重复
        var hasPhoneRepeat = false
        var hasCodeRepeat = false
        if (!data.isNullOrEmpty()) {
            for (i in data.indices) {
                val old = data[i]
                if (old.receiverPhone == item.receiverPhone) hasPhoneRepeat = true
                val oldCode = getSmsNumber(old.smsNumber)
                val newCode = getSmsNumber(item.smsNumber)
                if (oldCode.isNotEmpty() && newCode.isNotEmpty() && oldCode == newCode) {
                    hasCodeRepeat = true
                }
            }
        }

        repeatMessage = when {
            hasPhoneRepeat && !hasCodeRepeat -> {
                "当前手机号码录入重复，是否继续？"
            }
            !hasPhoneRepeat && hasCodeRepeat -> {
                "当前编号录入重复，是否继续？"
            }
            hasPhoneRepeat && hasCodeRepeat -> {
                "当前手机号码录入重复，当前编号录入重复，是否继续？"
            }
            else -> ""
        }

        return hasPhoneRepeat || hasCodeRepeat
    }

    /**
     * Every pair of rows is compared, O(n²). All flags are cleared first so stale marks from
     * removed or edited rows disappear. Because every ordered pair is visited, both rows of a
     * matching pair get flagged.
     */
    private fun checkSmsRepeat(): Boolean {
        val data = listAdapter?.data

        // 检测号码、编号是否重复
        var hasRepeat = false
        if (!data.isNullOrEmpty()) {
            data.forEach {
                it.phoneRepeat = false
                it.codeRepeat = false
            }
            for (i in data.indices) {
                val old = data[i]
                for (j in data.indices) {
                    if (i == j) continue
                    val new = data[j]
                    if (old.receiverPhone == new.receiverPhone) {
                        old.phoneRepeat = true
                        hasRepeat = true
                    }
                    val oldCode = getSmsNumber(old.smsNumber)
                    val newCode = getSmsNumber(new.smsNumber)
                    if (oldCode.isNotEmpty() && newCode.isNotEmpty() && oldCode == newCode) {
                        old.codeRepeat = true
                        hasRepeat = true
                    }
                }
            }
        }

        return hasRepeat
    }

    /**
     * Sets up the batch UI: the confirm button, the code row, the adapter, and the list restored
     * from lastScanSmsListJson.
     */
    private fun initView() {
        if (scanMode == "sms_scan_batch") {
            Title.setRightTitle(this, "确认", View.OnClickListener {
                UILog.clickEvent(activityName, "确认")
                val data = listAdapter?.data
                if (data.isNullOrEmpty()) {
                    showLong(this, "列表为空，请扫描添加")
                } else {
                    // The saved list is cleared only when a non-empty JSON result is actually
                    // returned, so a failed serialization keeps the batch.
                    val json = toJson(data)
                    if (json.isNotEmpty()) {
                        lastScanSmsListJson = ""
                        val intent = Intent()
                        intent.putExtra("sms_code_list", json)
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                }
            })
            if (!isTemplateNumber) {
                scan_code_ll.visibility = View.GONE
            } else {
                scan_code_ll.visibility = View.VISIBLE
                refreshSmsCodeTextView()
            }
            scan_count_tv.text = "已扫描数量：0"
            scan_recycler_view.layoutManager = LinearLayoutManager(this)
            listAdapter = SmsSendAdapter("sms_scan")
            scan_recycler_view.adapter = listAdapter
            // A TypeToken is needed so Gson can restore the generic MutableList<SmsSendItem>.
            val listType = object :
                TypeToken<MutableList<SmsSendItem>>() {}.type
            val lastList = fromJson<MutableList<SmsSendItem>>(
                lastScanSmsListJson, listType
            )
            // Restoring goes through addSmsItemListView, so duplicate flags and the counter are
            // rebuilt for the restored rows.
            if (!lastList.isNullOrEmpty()) addSmsItemListView(lastList)
            initListener()
        } else {
            scan_code_ll.visibility = View.GONE
        }

        config?.apply {
            // Voice is on unless config.scanVoice is explicitly false. A null value keeps it on.
            isScanVoice = scanVoice != false
        }
    }

    private fun addSmsItemListView(list: MutableList<SmsSendItem>) {
        listAdapter?.addData(list)
        onCheckSmsRepeat()
    }

    /**
     * Shows the current shared code, or the "none" text when getSmsNumber returns empty. After
     * each update it posts event_refresh_sms_code on the default EventBus.
     */
    internal fun refreshSmsCodeTextView() {
        if (isTemplateNumber) {
            val codeText = getSmsNumber(
                SmsNumber(
                    lastSmsCode01, lastSmsCode02,
                    lastSmsCode03, lastSmsCode04
                )
            )
            val codeTextStr = "编号：" + if (codeText.isEmpty()) "无" else codeText
            scan_code_tv.text = codeTextStr
            EventBus.getDefault().post(R.string.event_refresh_sms_code)
        } else {
            scan_code_tv.text = "无编号"
        }
    }

    /**
     * Two phone decoders are registered: TelFinderDecoder, with a recognition threshold of 0.96,
     * and TelCutDecoder. The decode listener set below handles every result.
     */
    private fun initZView() {
        camera_view.openCamera(this)
        manager.run {
            eventName = "fdd_scan_barcode"
            mode = 4352
            addTelDecoder(TelFinderDecoder.createDefault(this@SmsScanActivity).apply {
                recognizeProbabilityThreshold = 0.96f
            })
            // 增加一个手机号截取器
            addTelDecoder(TelCutDecoder.create(this@SmsScanActivity))
            bindCameraView(camera_view)
            setOnDecodeListener {
                val telResult = it.telResult
                if (telResult.isDecoded) {
                    val msg = telResult.content
                    logI("SMS_TEL_SCAN", "原始扫码结果：$msg")
                    // Example with the 4-second interval: the same number is accepted at t=1000
                    // ms. A repeat at t=3000 gives 2000 ≤ 4000 and is skipped. A repeat at t=6000
                    // gives 5000 > 4000 and is added.
                    if (lastPhone == msg) {// 同一个号码，判断时间
                        logI("SMS_TEL_SCAN", "与上次相同：$lastPhone")
                        val now = DateTime.now().millis
                        if (now - lastPhoneTime > scanIntervalTime * 1000) {
                            logI("SMS_TEL_SCAN", "与上次相同：$lastPhone, 添加")
                            lastPhone = msg
                            lastPhoneTime = DateTime.now().millis
                            addSmsItemView(msg)
                        } else {
                            logI("SMS_TEL_SCAN", "与上次相同：$lastPhone, 不添加")
                            delayStartDecode()
                        }
                    } else { // 不同号码，未在播放时添加
                        // A different number is skipped rather than queued while Media is playing.
                        // Decoding restarts, so a later scan can still pick it up.
                        if (!Media.isPlaying()) {
                            logI("SMS_TEL_SCAN", "与上次不同：$lastPhone, 添加")
                            lastPhone = msg
                            lastPhoneTime = DateTime.now().millis
                            addSmsItemView(msg)
                        } else {
                            logI("SMS_TEL_SCAN", "与上次不同：$lastPhone, 不添加")
                            delayStartDecode()
                        }
                    }
                } else {
                    logI("SMS_TEL_SCAN", "扫描识别失败，继续扫描")
                    delayStartDecode()
                }
            }
            startDecode()
        }
    }

    /**
     * A phone that fails checkMobile is announced as invalid and scanning resumes; nothing is
     * added.
     */
    private fun addSmsItemView(mobile: String) {
        if (!checkMobile(this, mobile)) {
            showVoiceToast("号码不符合规则")
            delayStartDecode()
            return
        }
        // Single mode returns the first valid phone to the caller and closes the screen.
        if ("scan_mode_single" == scanMode) {
            val intent = Intent()
            intent.putExtra("sms_scan_code", mobile)
            setResult(RESULT_OK, intent)
            finish()
        } else {
            val currentSmsSendItem =
                SmsSendItem(
                    mobile,
                    ""
                )

            // In template mode the item gets the current shared code. An all-empty code becomes
            // part four "0" first.
            if (isTemplateNumber) {
                if (lastSmsCode01.isEmpty() && lastSmsCode02.isEmpty() &&
                    lastSmsCode03.isEmpty() && lastSmsCode04.isEmpty()
                ) {
                    lastSmsCode04 = "0"
                }
                currentSmsSendItem.smsNumber = SmsNumber(
                    lastSmsCode01, lastSmsCode02,
                    lastSmsCode03, lastSmsCode04
                )
            }

            // On a duplicate, "confirm add" inserts the item anyway and "ignore" drops it. The
            // code advances only when the item is really added, and decoding resumes only after a
            // button is pressed.
            if (checkSmsRepeat(currentSmsSendItem)) {
                AlertDialog.Builder(this@SmsScanActivity).setTitle("提示")
                    .setMessage(repeatMessage)
                    .setPositiveButton("确认添加") { _, _ ->
                        showVoiceToast(currentSmsSendItem.receiverPhone)
                        listAdapter?.addData(0, currentSmsSendItem)
                        onCheckSmsRepeat()
                        if (isTemplateNumber) {
                            lastSmsCode04 = getSmsCodeTextPlus(lastSmsCode04)
                            refreshSmsCodeTextView()
                        }
                        delayStartDecode()
                    }.setNegativeButton("忽略") { _, _ ->
                        delayStartDecode()
                    }.show()
            } else {
                showVoiceToast(mobile)
                listAdapter?.addData(0, currentSmsSendItem)
                onCheckSmsRepeat()
                if (isTemplateNumber) {
                    lastSmsCode04 = getSmsCodeTextPlus(lastSmsCode04)
                    refreshSmsCodeTextView()
                }
                delayStartDecode()
            }
        }
    }

    /**
     * Does nothing while Media is playing. Otherwise it beeps, and speaks the text only when
     * isScanVoice is set.
     */
    private fun showVoiceToast(text: String) {
        if (Media.isPlaying()) return
        Media.beep(this)
        if (isScanVoice) Media.speak(text)
    }

    private fun checkMobileRepeat(mobile: String): Boolean {
        val data = listAdapter?.data
        if (!data.isNullOrEmpty()) {
            for (i in data.indices) {
                val old = data[i]
                if (mobile == old.receiverPhone) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * 延时启动解码
     */
    private fun delayStartDecode() {
        // Decoding is restarted through decodeHandler after 500 ms. onDestroy can then cancel any
        // restart still pending.
        logI("SCAN_LOG", "startDecode")
        decodeHandler.postDelayed({
            manager.startDecode()
        }, 500)
    }

    /**
     * Handles a phone scanned for the open edit dialog. It is applied only if that dialog is still
     * showing and the result carries sms_scan_code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //获取扫描结果
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            Constant.SCAN_MODE_REQUEST_CODE -> {
                if (data == null) return
                //处理扫描结果（在界面上显示）
                smsEditDialog?.run {
                    if (isShowing && data.hasExtra("sms_scan_code")) {
                        val phone = data.getStringExtra("sms_scan_code")
                        setSmsPhone(phone)
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_CODE_CAMERA -> {
                // Without camera permission the screen cannot scan, so it finishes.
                if (hasPermissions(this, permissions)) {
                    initZView()
                } else {
                    finish()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending restarts are removed before manager.release, so a queued startDecode cannot run
        // on a released manager.
        decodeHandler.removeCallbacksAndMessages(null)
        manager.release()
    }
}
