/*
 * Receives a list of message records as JSON, lets the user correct each record's phone and number
 * through a SmsEditDialog, and returns the edited list as JSON with RESULT_OK. Edits go from the
 * dialog callback into onRefreshByEdit, which either replaces one row or renumbers every row from
 * the edited one down. onCheckSmsRepeat then runs the duplicate check and redraws the whole list.
 * Scan results from another screen are passed into the dialog while it is open.
 */
package com.bratator.courier.ui.sms.resend

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bratator.courier.R
import com.bratator.courier.bean.other.SmsEdit
import com.bratator.courier.bean.other.SmsNumber
import com.bratator.courier.bean.response.MessageRecord
import com.bratator.courier.common.Constant
import com.bratator.courier.common.Preference
import com.bratator.courier.ui.base.BaseActivity
import com.bratator.courier.util.Title
import com.bratator.courier.util.checkSmsRepeat
import com.bratator.courier.util.fromJson
import com.bratator.courier.util.getKeyForSmsCode01
import com.bratator.courier.util.getKeyForSmsCode02
import com.bratator.courier.util.getKeyForSmsCode03
import com.bratator.courier.util.getKeyForSmsCode04
import com.bratator.courier.util.getSmsCodeTextPlus
import com.bratator.courier.util.showLong
import com.bratator.courier.util.toJson
import com.bratator.courier.widget.SmsEditDialog
import com.google.gson.reflect.TypeToken

class SmsResendNumberActivity : BaseActivity() {

    private val activityTitle = "编号确认"

    private var listAdapter: SmsResendNumberAdapter? = null

    private var smsEditDialog: SmsEditDialog? = null

    /**
     * These four values go through the Preference delegate rather than being plain fields;
     * onRefreshByEdit uses them as the running counter for batch renumbering.
     */
    private var lastSmsCode01: String by Preference(getKeyForSmsCode01(), "")

    private var lastSmsCode02: String by Preference(getKeyForSmsCode02(), "")

    private var lastSmsCode03: String by Preference(getKeyForSmsCode03(), "")

    private var lastSmsCode04: String by Preference(getKeyForSmsCode04(), "")

    private var smsListJson: String = ""

    /**
     * Row index of the record open in the edit dialog; -1 until the first edit.
     */
    private var mEditPosition = -1

    override fun onInitView(savedInstanceState: Bundle?) {
        // Must run before initView, which parses this JSON.
        smsListJson = intent.getStringExtra("sms_code_list")
        Title.setBack(this)
        Title.setTitle(this, activityTitle)
        initView()
        initListener()
    }

    override fun setLayoutId(): Int {
        return R.layout.activity_sms_resend_number
    }

    /**
     * Stays empty when no JSON was passed, which makes initView hide the submit area.
     */
    private var smsCodeList = arrayListOf<MessageRecord>()

    private fun initView() {

        findViewById<RecyclerView>(R.id.sms_resend_submit_recycler_view).layoutManager =
                LinearLayoutManager(this)

        listAdapter = SmsResendNumberAdapter()

        findViewById<RecyclerView>(R.id.sms_resend_submit_recycler_view).adapter = listAdapter

        val type = object : TypeToken<ArrayList<MessageRecord>>() {}.type

        if (smsListJson.isNotEmpty()) {
            smsCodeList = fromJson<ArrayList<MessageRecord>>(smsListJson, type)!!
        }

        if (smsCodeList.isNotEmpty()) {
            listAdapter?.setList(smsCodeList)
            findViewById<ConstraintLayout>(R.id.sms_resend_submit_cl).visibility = View.VISIBLE
            val size = smsCodeList.size
            findViewById<TextView>(R.id.sms_resend_submit_count_tv).text = "共 $size 条"
            findViewById<Button>(R.id.sms_resend_submit_btn).text = "确认($size)"
            // Duplicates are checked once on open, so rows that already clash are flagged before
            // any edit.
            onCheckSmsRepeat()
        } else {
            findViewById<ConstraintLayout>(R.id.sms_resend_submit_cl).visibility = View.GONE
        }

    }


    private fun initListener() {
        listAdapter?.addChildClickViewIds(R.id.sms_resend_edit_iv)
        listAdapter?.setOnItemChildClickListener { _, view, i ->
            if (view.id == R.id.sms_resend_edit_iv) {
                onSmsEditItem(i)
            }
        }

        // Returns the adapter's current data, including every in-place edit, under the same extra
        // key it arrived with; with an empty list the tap does nothing.
        findViewById<Button>(R.id.sms_resend_submit_btn).setOnClickListener {

            val list = listAdapter?.data

            if (!list.isNullOrEmpty()) {

                val intent = Intent()

                intent.putExtra("sms_code_list", toJson(list))

                setResult(Activity.RESULT_OK, intent)

                finish()

            }

        }

    }

    private fun onSmsEditItem(position: Int) {

        mEditPosition = position

        // This is the adapter's own object, so the dialog callback below changes the list row in
        // place before any refresh.
        val item = listAdapter?.data?.get(position)!!

        val smsEdit = SmsEdit("sms_edit_phone_code_tips", item.phoneNumber.toString(), item.smsNumber)

        // Only one dialog is kept; a showing one is dismissed so smsEditDialog always refers to
        // the dialog that onActivityResult feeds.
        if (smsEditDialog != null && smsEditDialog?.isShowing!!) {
            smsEditDialog?.dismiss()
            smsEditDialog = null
        }

        smsEditDialog = SmsEditDialog(this, smsEdit, object : SmsEditDialog.OnSmsEditCallback {
            override fun onResult(t: SmsEdit) {
                item.phoneNumber = t.phone
                item.smsNumber = t.smsNumber
                onRefreshByEdit(t.isNumberBatchChange, mEditPosition, item)
            }
        })

        smsEditDialog?.show()
    }

    /**
     * With batchChange false, only the one row is replaced via setData. With batchChange true, the
     * edited row's four number parts become the stored counter, and every row from position to the
     * end gets a new SmsNumber built from it, with part 04 passed through getSmsCodeTextPlus after
     * each row. For example, editing row 2 of 5 rewrites rows 2, 3 and 4: row 2 keeps the entered
     * number, row 3 gets part 04 after one getSmsCodeTextPlus step, and row 4 after two. Rows
     * above position are untouched.
     */
    private fun onRefreshByEdit(batchChange: Boolean, position: Int, item: MessageRecord) {

        if (batchChange) {

            val list = listAdapter?.data!!

            // 需要批量修改的数据源，从当前点击修改的item下标以下的所有数据源进行修改

            item.smsNumber?.let {
                // If the edited item has no smsNumber, this block is skipped and the values stored
                // from an earlier batch are used instead.
                lastSmsCode01 = it.number01.toString()
                lastSmsCode02 = it.number02.toString()
                lastSmsCode03 = it.number03.toString()
                lastSmsCode04 = it.number04.toString()
            }

            val itemCount = list.size

            for (index in position until itemCount) {

                val dataSource = list[index]

                // 当前数据源的4个编号未填写默认置为0
                if (lastSmsCode01.isEmpty() && lastSmsCode02.isEmpty() && lastSmsCode03.isEmpty()) {
                    // When all four parts are empty, part 04 starts at "0" so getSmsCodeTextPlus
                    // has a value to advance from.
                    if (lastSmsCode04.isEmpty()) {
                        lastSmsCode04 = "0"
                    }
                }

                dataSource.smsNumber = SmsNumber(
                        lastSmsCode01,
                        lastSmsCode02,
                        lastSmsCode03,
                        lastSmsCode04
                )

                // Only part 04 advances; parts 01 to 03 stay the same for every row in the batch.
                lastSmsCode04 = lastSmsCode04.getSmsCodeTextPlus()

            }

        } else {
            listAdapter?.setData(position, item)
        }

        // Runs for both branches; its notifyDataSetChanged is what redraws the batch-edited rows,
        // since that branch never notifies the adapter itself.
        onCheckSmsRepeat()

    }

    private fun onCheckSmsRepeat() {
        val list = listAdapter?.data

        // The toast is only a warning: the list is still redrawn, and the submit button still
        // returns duplicates.
        if (checkSmsRepeat(list)) {
            showLong(this@SmsResendNumberActivity, "手机号或编号出现重复")
        }

        listAdapter?.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scanned text is applied only on RESULT_OK for request code SCAN_MODE_REQUEST_CODE, and
        // only while the edit dialog is open. Otherwise it is dropped.
        if (resultCode != Activity.RESULT_OK || requestCode != Constant.SCAN_MODE_REQUEST_CODE) return
        if (smsEditDialog != null && smsEditDialog?.isShowing!!) {
            if (data != null) {
                if (data.hasExtra("sms_scan_code")) {
                    val text = data.getStringExtra("sms_scan_code")
                    smsEditDialog?.setSmsPhone(text)
                }
            }
        }
    }

}
