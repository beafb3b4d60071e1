/*
 * Lists failed SMS records for a chosen day range, lets the user check, uncheck or edit them, and
 * resends them either with their original content or with a chosen template. Each page is
 * requested by refreshList through resendPresenter and arrives in onSmsRecordList, which replaces
 * or extends the adapter data. A resend starts in onPreResendSmsList, which sorts the checked
 * records into those with and without a shelf number, assigns generated numbers in change mode,
 * counts messages and opens the confirmation dialog. onConfirmClick then builds the
 * ResendSmsRequest from smsSelectList. Template and number changes made in other screens come back
 * through onActivityResult and the EventBus subscriber, and refreshConfirmDialog pushes them into
 * the open dialog.
 */
package com.bratator.courier.ui.sms.resend

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.bratator.courier.R
import com.bratator.courier.bean.other.SmsEdit
import com.bratator.courier.bean.other.SmsNumber
import com.bratator.courier.bean.other.SmsResendConfirm
import com.bratator.courier.bean.request.ResendSmsRequest
import com.bratator.courier.bean.request.SmsRecordRequest
import com.bratator.courier.bean.response.MessageRecord
import com.bratator.courier.bean.response.MessageRecordResponse
import com.bratator.courier.bean.response.SmsTempItem
import com.bratator.courier.common.Constant
import com.bratator.courier.common.Preference
import com.bratator.courier.common.UILog
import com.bratator.courier.ui.base.BaseActivity
import com.bratator.courier.ui.load.LoadingDialog
import com.bratator.courier.ui.recharge.list.RechargeActivity
import com.bratator.courier.ui.sms.template.SmsTemplateContract
import com.bratator.courier.ui.sms.template.SmsTemplatePresenter
import com.bratator.courier.ui.sms.template.manage.SmsTempManageActivity
import com.bratator.courier.util.Title
import com.bratator.courier.util.endOfDay
import com.bratator.courier.util.fromJson
import com.bratator.courier.util.getSmsNumber
import com.bratator.courier.util.isTemplateContainedNumber
import com.bratator.courier.util.keyForSmsCode01
import com.bratator.courier.util.keyForSmsCode02
import com.bratator.courier.util.keyForSmsCode03
import com.bratator.courier.util.keyForSmsCode04
import com.bratator.courier.util.keyForTemplateId
import com.bratator.courier.util.showLong
import com.bratator.courier.util.showShort
import com.bratator.courier.util.startOfDay
import com.bratator.courier.util.toJson
import com.bratator.courier.widget.SmsEditDialog
import com.google.gson.reflect.TypeToken
import java.util.regex.Pattern
import kotlinx.android.synthetic.main.activity_sms_resend.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime

/**
 * 短信记录（失败重发）
 */
class SmsResendActivity : BaseActivity(), View.OnClickListener, SmsResendContract.View,
    SmsResendConfirmDialog.OnSmsResendClickListener, SmsTemplateContract.View {

    /**
     * Used both as the screen title and as the page name passed to every UILog.clickEvent call.
     */
    private val activityName = "失败重发"
    /**
     * Template used for counting and sending in change mode; it is replaced by presenter
     * callbacks, template selection results and EventBus refreshes.
     */
    private var smsTemplate: SmsTempItem? = null

    private var chooseTimeDialog: ChooseTimeDialog? = null
    private var confirmDialog: SmsResendConfirmDialog? = null
    private var smsEditDialog: SmsEditDialog? = null
    private var listAdapter: SmsResendAdapter? = null
    /**
     * Read once in initData to fetch the template, and written back in resendSuccess so the next
     * visit starts from the template last used successfully.
     */
    private var templateId by Preference(keyForTemplateId, 0L)
    /**
     * The first three code parts are copied unchanged into every generated SmsNumber; only the
     * fourth part is advanced per record.
     */
    private var lastSmsCode01 by Preference(keyForSmsCode01, "")
    private var lastSmsCode02 by Preference(keyForSmsCode02, "")
    private var lastSmsCode03 by Preference(keyForSmsCode03, "")
    private var lastSmsCode04 by Preference(keyForSmsCode04, "")

    /**
     * Working copy of the fourth code part, reset from lastSmsCode04 on every resend attempt, so
     * numbers advanced for a dialog that is cancelled are not kept.
     */
    private var smsCode04: String = ""
    private var currentDateStr: String = ""
    /**
     * Millisecond bounds of the query range, taken from joda DateTime.millis and sent unchanged in
     * each SmsRecordRequest.
     */
    private var fromDateTime: Long = 0L
    private var toDateTime: Long = 0L
    /**
     * One-based page number; onSmsRecordList overwrites it with the page number the server
     * reports.
     */
    private var pageIndex: Int = 1
    private var pageCount: Int = 1
    /**
     * Drives both the check-all header and whether newly loaded pages arrive already checked.
     */
    private var isSelectedAll: Boolean = true
    /**
     * Adapter position being edited, read inside the edit dialog callback when the changed record
     * is written back.
     */
    private var mEditPosition: Int = -1
    private var smsCount: Int = 0
    private var phoneCount: Int = 0
    /**
     * Either "direct_resend" or "change_resend", set by onPreResendSmsList and read by
     * onCalculateSmsCount.
     */
    private var type: String = ""
    /**
     * Records without a shelf number first, then the numbered ones; this is exactly the set
     * onConfirmClick sends.
     */
    private val smsSelectList = arrayListOf<MessageRecord>()
    /**
     * Told apart from smsCodeReqCode (100) in onActivityResult.
     */
    private val templateReqCode = 101

    /**
     * Lazy, so each presenter is built on first use, which for the template presenter is initData.
     */
    private val templatePresenter: SmsTemplateContract.Presenter by lazy {
        SmsTemplatePresenter(this)
    }
    private val resendPresenter: SmsResendContract.Presenter by lazy {
        SmsResendPresenter(this)
    }

    /**
     * EventBus registration is undone in onDestroy. initView must run before initListener because
     * the listeners are attached to the adapter created there, and autoRefresh comes last so the
     * first request uses the date range set in initData.
     */
    override fun onInitView(savedInstanceState: Bundle?) {
        Title.setBack(this)
        Title.setTitle(this, activityName)
        EventBus.getDefault().register(this)

        initView()
        initData()
        initListener()

        // 自动刷新
        smart_refresh_layout.autoRefresh()
    }

    override fun setLayoutId(): Int {
        return R.layout.activity_sms_resend
    }

    private fun initView() {
        // Choosing the same label as the current one does nothing; any other choice stores the new
        // range and reloads from page 1.
        chooseTimeDialog = ChooseTimeDialog(this, object : ChooseTimeDialog.OnChooseClickListener {
            override fun onChooseResult(timeStr: String, fromTime: Long, toTime: Long) {
                if (timeStr == currentDateStr) return
                currentDateStr = timeStr
                fromDateTime = fromTime
                toDateTime = toTime
                sms_resend_date_tv.text = timeStr
                pageIndex = 1
                refreshList()
            }
        })

        sms_resend_recycler_view.layoutManager = LinearLayoutManager(this)
        listAdapter = SmsResendAdapter()
        sms_resend_recycler_view.adapter = listAdapter

        // 默认全选选中
        changeSelectedView(true)
    }

    /**
     * Sets the default range to today's start and end; it must run before the first refresh, which
     * reads these fields.
     */
    private fun initData() {
        templatePresenter.getTemplateDefaultThenById(templateId)

        currentDateStr = "今天"
        fromDateTime = DateTime.now().startOfDay().millis
        toDateTime = DateTime.now().endOfDay().millis
    }

    private fun initListener() {
        // 选择查询时间
        sms_resend_date_tv.setOnClickListener(this)

        // 全选 / 取消全选
        sms_record_check_all_ll.setOnClickListener(this)

        // 更改模板发送
        sms_record_change_template_tv.setOnClickListener(this)

        // 直接发送
        sms_record_send_tv.setOnClickListener(this)

        // 刷新
        smart_refresh_layout.setOnRefreshListener {
            // A pull-to-refresh always restarts at the first page, so onSmsRecordList replaces the
            // list instead of appending.
            pageIndex = 1
            refreshList()
        }

        // 加载更多
        smart_refresh_layout.setOnLoadMoreListener {
            // The page is advanced before the request; onFail steps it back when a load-more
            // fails, so a retry asks for the same page.
            pageIndex++
            refreshList()
        }

        // 列表item子view
        listAdapter?.addChildClickViewIds(R.id.sms_record_check_iv, R.id.sms_record_edit_iv)
        // Only the two child views registered above reach this listener: the check icon toggles
        // selection, and the edit icon opens the phone editor.
        listAdapter?.setOnItemChildClickListener { _, view, position ->

            when (view.id) {
                R.id.sms_record_check_iv -> {
                    onSmsSelectedItem(position)
                }
                R.id.sms_record_edit_iv -> {
                    onSmsEditItem(position)
                }
            }
        }
    }

    /**
     * Flips one record's check state, then recomputes the header, so a single unchecked row turns
     * the header back to "全选".
     */
    private fun onSmsSelectedItem(position: Int) {
        listAdapter?.data?.takeIf {
            it.isNotEmpty()
        }?.let {
            it[position].isCheck = !it[position].isCheck
            // 刷新item，等同于：listAdapter?.notifyDataSetChanged()
            listAdapter?.notifyItemChanged(position)
        }
        checkSmsSelectedAll()
    }

    private fun onSmsEditItem(position: Int) {
        mEditPosition = position
        // The adapter's own record object is taken, so the callback's phone change mutates the
        // list entry itself; setData then redraws that row.
        var selectItem = listAdapter?.data?.get(position)!!
        val edit = SmsEdit("sms_edit_phone", selectItem.phoneNumber.toString())

        // Any earlier edit dialog is closed first so only one exists; scan results in
        // onActivityResult are delivered to smsEditDialog.
        if (smsEditDialog != null && smsEditDialog!!.isShowing) {
            smsEditDialog!!.dismiss()
            smsEditDialog = null
        }

        smsEditDialog = SmsEditDialog(this, edit, object : SmsEditDialog.OnSmsEditCallback {
            override fun onResult(item: SmsEdit) {
                showShort(this@SmsResendActivity, "修改成功")
                selectItem.phoneNumber = item.phone
                // 替换列表中编辑位置的数据
                listAdapter?.setData(mEditPosition, selectItem)
            }
        })
        smsEditDialog?.show()
    }

    /**
     * The header shows all-selected only when no row is unchecked. With three rows and one
     * unchecked, the filter yields one item, isNotEmpty is true, and the negation passes false. An
     * empty list counts as all-selected.
     */
    private fun checkSmsSelectedAll() {
        listAdapter?.data?.takeIf {
            it.isNotEmpty()
        }?.let {
            changeSelectedView(
                !(it.filterIndexed { _, item ->
                    !item.isCheck
                }).isNotEmpty()
            )
            return
        }
        changeSelectedView(true)
    }

    /**
     * Each branch compares the clicked view with the synthetic view properties by equality.
     */
    override fun onClick(view: View?) {

        when (view) {
            sms_resend_date_tv -> {
                // 时间查询
                UILog.clickEvent(activityName, "选择查询时间")
                chooseTimeDialog?.show()
            }

            sms_record_check_all_ll -> {
                // 全选 / 全不选
                UILog.clickEvent(activityName, "全选/取消全选")
                // Toggles relative to the header state, not to the individual rows.
                onListSelectedAll(!isSelectedAll)
            }

            sms_record_change_template_tv -> {
                // 更改模板发送
                UILog.clickEvent(activityName, "更改模板发送")
                onPreResendSmsList("change_resend")
            }

            sms_record_send_tv -> {
                // 直接发送
                UILog.clickEvent(activityName, "发送")
                onPreResendSmsList("direct_resend")
            }
        }
    }

    /**
     * The selection lists are cleared on each attempt so choices from an earlier dialog do not
     * carry over, and any open confirmation dialog is replaced.
     */
    private fun onPreResendSmsList(type: String) {
        this.type = type
        smsSelectList.clear()
        smsSelectNoNumberList.clear()
        smsSelectNumberList.clear()

        if (confirmDialog != null) {
            confirmDialog?.dismiss()
            confirmDialog = null
        }

        listAdapter?.data?.takeIf {
            it.isNotEmpty()
        }?.let {
            // Checked records whose shelfNumber is null or empty need a generated number; all
            // others keep their own.
            for (item in it) {
                if (item.isCheck) {
                    if (item.shelfNumber.isNullOrEmpty()) {
                        smsSelectNoNumberList.add(item)
                    } else {
                        smsSelectNumberList.add(item)
                    }
                }
            }
        }

        // With nothing checked, only a toast is shown and no dialog opens.
        if (smsSelectNoNumberList.isEmpty() && smsSelectNumberList.isEmpty()) {
            showShort(this, "请选择需要重发的短信")
            return
        }

        // 设置smsCode04的初始值
        smsCode04 = lastSmsCode04

        // Numbers are generated only in change mode; a direct resend leaves each record's
        // smsNumber untouched.
        if (type == "change_resend") {
            if (smsSelectNoNumberList.isNotEmpty()) {
                for (item in smsSelectNoNumberList) {
                    // The code is advanced before it is assigned. With lastSmsCode04 "12", the
                    // first record without a shelf number gets 13 and the next gets 14.
                    // lastSmsCode04 itself is written only once the resend succeeds.
                    smsCodeText04plus()
                    item.smsNumber = SmsNumber(
                        lastSmsCode01,
                        lastSmsCode02,
                        lastSmsCode03,
                        smsCode04
                    )
                }
            }
        }

        // 设置总的短信数
        phoneCount = 0
        // One recipient per selected record, so two records with the same phone count twice.
        phoneCount = smsSelectNoNumberList.size + smsSelectNumberList.size

        // 计算短信数量
        onCalculateSmsCount()

        showConfirmDialog(type)
    }

    /**
     * Both modes show the recipient and message counts; change mode also shows the template and
     * how many records need new numbers.
     */
    private fun showConfirmDialog(type: String) {
        when (type) {
            "direct_resend" -> {
                confirmDialog = SmsResendConfirmDialog(
                    this,
                    SmsResendConfirm(type, phoneCount, smsCount),
                    this
                )
            }
            "change_resend" -> {
                confirmDialog = SmsResendConfirmDialog(
                    this,
                    SmsResendConfirm(type, phoneCount, smsCount, smsTemplate, smsSelectNoNumberList.size),
                    this
                )
            }
        }
        confirmDialog?.show()
    }

    /**
     * Rebuilds smsSelectList from the two partial lists, so a no-number list replaced by
     * onActivityResult is picked up here before sending.
     */
    private fun onCalculateSmsCount() {
        smsSelectList.clear()
        smsSelectList.addAll(smsSelectNoNumberList)
        smsSelectList.addAll(smsSelectNumberList)

        when (type) {
            "direct_resend" -> {
                smsCount = getDirectSmsCount(smsSelectList)
            }
            "change_resend" -> {
                smsCount = getChangeCount(smsTemplate, smsSelectList)
            }
        }
    }

    // 直接发送计算短信数量
    private fun getDirectSmsCount(selectList: ArrayList<MessageRecord>): Int {
        // Each record costs length / 70 + 1 messages: 0 or 69 characters give 1, 70 gives 2, and
        // 140 gives 3.
        var smsCount = 0
        for (item in selectList) {
            val length = getItemLength(null, item)
            smsCount += length / 70 + 1
        }
        return smsCount
    }

    // 更改模板计算短信数量
    private fun getChangeCount(smsTemplate: SmsTempItem?, selectList: ArrayList<MessageRecord>): Int {
        // Same formula as direct mode, but the text is the template content when a template is
        // present.
        var smsCount = 0
        for (item in selectList) {
            val length = getItemLength(smsTemplate, item)
            smsCount += length / 70 + 1
        }
        return smsCount
    }

    // 获取当前条目的短信长度
    private fun getItemLength(smsTemplate: SmsTempItem?, item: MessageRecord): Int {
        // The template content wins when present; otherwise the record's own content is measured.
        val msg = smsTemplate?.content ?: item.content.toString()

        // An empty message measures 0, which the callers still count as one message.
        if (msg.isEmpty()) return 0

        val builder = StringBuilder(msg)
        // Matches placeholders such as ${goodsNumber}; goodsNumber becomes the shelf number, phone
        // becomes the phone number, and any other key is removed. For example, "取件码${goodsNumber}"
        // with shelf number "A-12" measures 3 + 4 = 7.
        val pattern = Pattern.compile("\\$\\{[a-zA-Z]*\\}")
        val matcher = pattern.matcher(msg)
        while (matcher.find()) {
            // 获取到 ${...}
            val temp = matcher.group()
            // 获取到关键字
            val key = temp.substring(2, temp.length - 1)
            // The matcher scans the original text while the builder shrinks or grows. Because
            // earlier occurrences have already been replaced, indexOf finds the occurrence that
            // matches this placeholder.
            val i = builder.indexOf(temp)
            val j = builder.indexOf(temp) + temp.length
            // 替换关键字
            builder.replace(
                i, j, when (key) {
                    "goodsNumber" -> item.shelfNumber.toString()
                    "phone" -> item.phoneNumber.toString()
                    else -> ""
                }
            )
        }
        val newMsg = builder.toString()
        // The length is counted in UTF-16 characters, which is what the 70-per-message rule is
        // applied to.
        return newMsg.length
    }

    // 短信id自增一位
    private fun smsCodeText04plus() {
        // "12" becomes "13", while "9999" or an empty value wraps to "0". A non-numeric value
        // makes toInt throw NumberFormatException.
        smsCode04 = if (smsCode04.isNotEmpty() && smsCode04 != "9999") {
            "${smsCode04.toInt() + 1}"
        } else "0"
    }

    /**
     * Applies the state to every loaded row and the header, then redraws the whole list.
     */
    private fun onListSelectedAll(isSelect: Boolean) {
        changeSelectedView(isSelect)
        listAdapter?.data?.takeIf {
            it.isNotEmpty()
        }?.let { list ->
            for (item in list) {
                item.isCheck = isSelect
            }
        }
        listAdapter?.notifyDataSetChanged()
    }

    /**
     * Keeps isSelectedAll and the header icon and text in step; the text names the action a click
     * will perform.
     */
    private fun changeSelectedView(isSelect: Boolean) {
        isSelectedAll = isSelect
        if (isSelect) {
            sms_record_check_all_iv.setImageResource(R.drawable.ic_checked)
            sms_record_check_all_tv.text = "取消全选"
        } else {
            sms_record_check_all_iv.setImageResource(R.drawable.ic_uncheck)
            sms_record_check_all_tv.text = "全选"
        }
    }

    /**
     * Asks for 20 failed records of the current range and page. The loading dialog is closed in
     * onSmsRecordList or onFail.
     */
    private fun refreshList() {
        LoadingDialog.showLoading(this)
        val request = SmsRecordRequest().apply {
            this.fromDateTime = this@SmsResendActivity.fromDateTime
            this.toDateTime = this@SmsResendActivity.toDateTime
            this.pageIndex = this@SmsResendActivity.pageIndex
            this.pageSize = 20
            this.status = "fail"
        }
        resendPresenter.getSmsRecordList(request)
    }

    /**
     * Both refresh and load-more are finished because either one may have started this request.
     */
    override fun onSmsRecordList(response: MessageRecordResponse?) {
        LoadingDialog.dismissLoading()
        smart_refresh_layout.finishRefresh()
        smart_refresh_layout.finishLoadMore()
        // An empty first page clears the list, hides the send bar and disables load-more. An empty
        // later page returns without changing the list.
        if (response == null || response.smsRecordList.isNullOrEmpty()) {
            if (pageIndex <= 1) {
                sms_resend_bottom_ll.visibility = View.GONE
                sms_resend_count_tv.text = "共0条数据"
                listAdapter?.setList(null)
                listAdapter?.setEmptyView(R.layout.view_data_empty)
                smart_refresh_layout.setEnableLoadMore(false)// 没有数据则设置无更多数据，避免后续会调用加载更多
            }
            return
        }

        sms_resend_count_tv.text = "共${response.itemCount}条数据"

        // Load-more stays enabled while pageIndex < pageCount: page 2 of 3 enables it, and page 3
        // of 3 disables it.
        pageIndex = response.pageIndex
        pageCount = response.pageCount
        val list = getSmsRecordList(response.smsRecordList)

        if (pageIndex <= 1) {
            sms_resend_bottom_ll.visibility = View.VISIBLE
            if (!list.isNullOrEmpty()) {
                listAdapter?.setList(list)
            } else {
                listAdapter?.setList(null)
                listAdapter?.setEmptyView(R.layout.view_data_empty)
            }
        } else {
            if (!list.isNullOrEmpty()) {
                listAdapter?.addData(list)
            }
        }
        smart_refresh_layout.setEnableLoadMore(pageIndex < pageCount)
    }

    /**
     * Declared as var because onActivityResult replaces the no-number list with the deserialized
     * list returned by the numbering screen.
     */
    private var smsSelectNumberList = arrayListOf<MessageRecord>()
    private var smsSelectNoNumberList = arrayListOf<MessageRecord>()

    /**
     * When all are selected, incoming records are checked; otherwise they keep the isCheck value
     * they arrived with.
     */
    private fun getSmsRecordList(records: List<MessageRecord>?): List<MessageRecord>? {
        if (records.isNullOrEmpty()) return null
        // 根据isSelectedAll设置数据选中状态
        if (isSelectedAll) {
            for (record in records) {
                record.isCheck = true
            }
        }
        return records
    }

    /**
     * Shown when the balance is too low: closes the confirmation dialog and offers a jump to the
     * recharge screen.
     */
    override fun onPurchaseSms(message: String) {
        LoadingDialog.dismissLoading()
        // 关闭确认窗口
        if (confirmDialog != null && confirmDialog!!.isShowing) {
            confirmDialog!!.dismiss()
            confirmDialog = null
        }

        AlertDialog.Builder(this).setTitle("余额校验").setMessage("当前账号短信余额不足，请及时前往充值")
            .setPositiveButton(
                "充值",
                DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                    startActivity(Intent(this, RechargeActivity::class.java))
                })
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Commits the advanced code so the next attempt continues from it, reloads the first page of
     * failed records, and persists the template that was used.
     */
    override fun resendSuccess() {
        LoadingDialog.dismissLoading()
        // 关闭确认窗口
        if (confirmDialog != null && confirmDialog!!.isShowing) {
            confirmDialog!!.dismiss()
            confirmDialog = null
        }
        lastSmsCode04 = smsCode04
        showShort(this, "发送成功")
        // 重新加载列表
        pageIndex = 1
        refreshList()

        // 设置模板 Id
        smsTemplate?.let { templateId = it.templateId }
    }

    // 短信编号请求码
    private val smsCodeReqCode = 100

    /**
     * Only stores the template; unlike onTemplateByIdThenDefault, it does not touch the dialog.
     */
    override fun onTemplateDefaultThenById(template: SmsTempItem?) {
        smsTemplate = template
    }

    override fun onTemplateByIdThenDefault(template: SmsTempItem?) {
        smsTemplate = template
        refreshConfirmDialog()
    }

    /**
     * A failed load-more rolls back the page advanced in the load-more listener.
     */
    override fun onFail(message: String?) {
        LoadingDialog.dismissLoading()
        if (smart_refresh_layout.isLoading) pageIndex--
        smart_refresh_layout.finishRefresh()
        smart_refresh_layout.finishLoadMore()
        showShort(this, message)
    }

    /**
     * Opens template management in choose mode; the chosen template returns under templateReqCode.
     */
    override fun onTemplateClick(view: View?) {
        val intent = Intent(this, SmsTempManageActivity::class.java)
        intent.putExtra("template_choose", true)
        startActivityForResult(intent, templateReqCode)
    }

    /**
     * Passes the records that need numbers as JSON; the numbering screen returns the edited list
     * under the same extra key.
     */
    override fun onNewNumberClick(view: View?) {
        if (smsSelectNoNumberList.isNotEmpty()) {
            val intent = Intent(this, SmsResendNumberActivity::class.java)
            intent.putExtra("sms_code_list", toJson(smsSelectNoNumberList))
            startActivityForResult(intent, smsCodeReqCode)
        }
    }

    /**
     * Sends one entry per record with its id and current phone. In change mode, each entry also
     * gets the template id and, when the template content holds a number placeholder and
     * getSmsNumber is non-empty, the shelf number. Direct mode sends neither.
     */
    override fun onConfirmClick(view: View?, type: String) {
        if (smsSelectList.isEmpty()) {
            showShort(this, "数据丢失，请重新操作")
            return
        }

        LoadingDialog.showLoading(this)
        val resendList = mutableListOf<ResendSmsRequest.ResendSms>()
        for (record in smsSelectList) {
            val resendSms = ResendSmsRequest.ResendSms().apply {
                recordId = record.id
                receiverPhone = record.phoneNumber
                if (type == "change_resend") {
                    smsTemplate?.let { template ->
                        templateId = template.templateId
                        // 模板包含编号时传货架号
                        if (isTemplateContainedNumber(template.content.toString())) {
                            val smsNumber = getSmsNumber(record.smsNumber)
                            if (smsNumber.isNotEmpty()) {
                                shelfNumber = smsNumber
                            }
                        }
                    }
                }
            }
            resendList.add(resendSms)
        }
        val requestBean = ResendSmsRequest().apply {
            resendInfoList = resendList
        }
        resendPresenter.resendSms(requestBean)
    }

    /**
     * Only RESULT_OK results are handled, but super is called in every case.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            when {
                requestCode == smsCodeReqCode -> {
                    val listJson = data?.getStringExtra("sms_code_list")
                    if (!listJson.isNullOrEmpty()) {
                        val type = object : TypeToken<ArrayList<MessageRecord>>() {}.type
                        // The returned list replaces the previous one; smsSelectList is rebuilt
                        // from it only in refreshConfirmDialog, and only when a template is set.
                        smsSelectNoNumberList = fromJson<ArrayList<MessageRecord>>(listJson, type)!!
                        refreshConfirmDialog()
                    } else {
                        showLong(this, "数据出现异常！")
                    }
                }

                requestCode == templateReqCode -> {
                    val template = data?.getSerializableExtra("template")
                    // The cast accepts a missing extra and leaves smsTemplate null.
                    smsTemplate = template as SmsTempItem?
                    refreshConfirmDialog()
                }

                // A scanned phone is applied only while the edit dialog is showing.
                requestCode == Constant.SCAN_MODE_REQUEST_CODE && data != null -> {
                    if (smsEditDialog != null && smsEditDialog!!.isShowing) {
                        if (data.hasExtra("sms_scan_code")) {
                            val scanCode = data.getStringExtra("sms_scan_code") ?: ""
                            smsEditDialog?.setSmsPhone(scanCode)
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Acts only on a visible dialog. The message count is reset to 0 and recomputed only when a
     * template is set, so a null template shows 0 messages.
     */
    private fun refreshConfirmDialog() {
        if (confirmDialog != null && confirmDialog!!.isShowing) {
            confirmDialog?.setSmsTemplate(smsTemplate, smsSelectNoNumberList.size)
            smsCount = 0
            smsTemplate?.let {
                onCalculateSmsCount()
            }
            confirmDialog!!.setChangeResendTitle(phoneCount, smsCount)
        }
    }

    /**
     * Matches the registration in onInitView.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Receives every posted event on the main thread. It refetches only when the posted object
     * equals the current template id; a boxed Long 5 matches, but an Int 5 does not.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(msg: Any?) {
        // 事件与当前模板 id 相同时重新获取模板
        if (msg == null || smsTemplate == null) return
        if (smsTemplate!!.templateId == msg) {
            smsTemplate?.let {
                templatePresenter.getTemplateByIdThenDefault(it.templateId)
            }
        }
    }
}
