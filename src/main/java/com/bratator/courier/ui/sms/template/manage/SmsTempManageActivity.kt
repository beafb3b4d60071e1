/*
 * Shows the courier's SMS templates in a refreshable list and lets the user add, edit, delete or
 * pick a template, or enter a mode for choosing the default template. Every list load goes through
 * the presenter, which calls back onTemplateList or onFail. The isDefaultSet flag switches the
 * title, the bottom button, pull-to-refresh and item clicks between the two modes. In default mode
 * only the local isDefault flags change until the confirm button sends the request. The
 * originalDefaultPosition and tempDefaultPosition fields let back or cancel restore the server's
 * default.
 */
package com.bratator.courier.ui.sms.template.manage

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import com.bratator.courier.R
import com.bratator.courier.bean.request.DefaultTemplateRequest
import com.bratator.courier.bean.response.SmsTempItem
import com.bratator.courier.bean.response.SmsTemplateResponse
import com.bratator.courier.common.Constant
import com.bratator.courier.common.UILog
import com.bratator.courier.ui.base.BaseActivity
import com.bratator.courier.ui.load.LoadingDialog
import com.bratator.courier.ui.sms.template.neworedit.SmsTempNewEditActivity
import com.bratator.courier.util.Title
import com.bratator.courier.util.showShort

import kotlinx.android.synthetic.main.activity_sms_template_manage.*

import org.greenrobot.eventbus.EventBus

class SmsTempManageActivity : BaseActivity(),SmsTempManageContract.View {

    override fun setLayoutId(): Int {
        return R.layout.activity_sms_template_manage
    }

    /**
     * Index of the item the server marked as default at the last load, or -1 if none; restored
     * when default mode is left without confirming.
     */
    private var originalDefaultPosition=-1
    /**
     * Index currently picked in default mode, or -1 if none; its templateId is what confirm sends.
     */
    private var tempDefaultPosition=-1

    /*添加或编辑请求码*/
    var mNewEditRequestCode=1000
    /**
     * Id of the template being edited or deleted, or 0 for a new one; posted on EventBus after the
     * editor returns RESULT_OK.
     */
    var changedTemplateId=0L

    /*是否设置默认模板*/
    var isDefaultSet=false
    /**
     * Set from the "template_choose" extra; when true, tapping an eligible item returns it to the
     * caller.
     */
    private var isCanChoose=false
    var activityName="模板管理"
    private val tempPresenter: SmsTempManageContract.Presenter by lazy {
        SmsTempManagePresenter(this)
    }
    private var listAdapter: SmsTempManageAdapter?=null

    override fun onInitView(savedInstanceState: Bundle?) {
        Title.setTitle(this, activityName)
        // In default mode the back arrow undoes the local pick and leaves the mode instead of
        // finishing.
        Title.setBack(this,View.OnClickListener {
            UILog.clickEvent(activityName, "设置默认模板")
            if (isDefaultSet){
                setDefaultItem(originalDefaultPosition)
                onTempDefaultSet(false)
            }else{
                finish()
            }
        })

        isCanChoose=intent.getBooleanExtra("template_choose",false)

        initView()
        initListener()
    }


    /**
     * Changes the mode and redraws every row, because the adapter renders rows differently per
     * mode.
     */
    private fun onTempDefaultSet(isDefaultSet:Boolean){
        onChangeTitle(isDefaultSet)
        listAdapter?.isDefaultSet = isDefaultSet
        listAdapter?.notifyDataSetChanged()
    }

    /**
     * Pull-to-refresh is off in default mode, so a reload cannot replace the list while a pick is
     * pending. The right title action is only set here when leaving default mode, so it first
     * appears once a non-empty list has loaded.
     */
    private fun onChangeTitle(isDefaultSet:Boolean){
        this.isDefaultSet=isDefaultSet
        if (this.isDefaultSet) {
            activityName = "设置默认模板"
            Title.setTitle(this, activityName)
            Title.removeRightTitle(this, activityName)
            template_manage_add_btn.text="确认"
            smartRefreshLayout.setEnableRefresh(false)
        } else {
            activityName = "模板管理"
            Title.setTitle(this, activityName)
            Title.setRightTitle(this, "设置默认模板", View.OnClickListener {
                UILog.clickEvent(activityName, "设置默认模板")
                onTempDefaultSet(true)
            })
            template_manage_add_btn.text="新增模板"
            smartRefreshLayout.setEnableRefresh(true)
        }
    }

    private fun initView(){
        template_manage_recycler_view.layoutManager=LinearLayoutManager(this)
        listAdapter= SmsTempManageAdapter()
        template_manage_recycler_view.adapter=listAdapter

        refreshList()
    }

    private fun initListener(){
        smartRefreshLayout.setOnRefreshListener {
            refreshList()
        }
        smartRefreshLayout.setEnableLoadMore(false)

        listAdapter?.addChildClickViewIds(R.id.item_temp_manage_view,
            R.id.item_temp_manage_delete_iv,
            R.id.item_temp_manage_edit_iv)
        // Edit and delete taps are ignored in default mode; row taps go to onClickItem in both
        // modes.
        listAdapter?.setOnItemChildClickListener { adapter, view, position->
            val item=adapter.data[position] as SmsTempItem
            when(view.id){
                R.id.item_temp_manage_view-> onClickItem(position)

                R.id.item_temp_manage_edit_iv->{
                    if (!isDefaultSet) {
                        UILog.clickEvent(activityName, "编辑模板")
                        // Recorded before launching so onActivityResult can post which template
                        // changed.
                        changedTemplateId=item.templateId
                        val intent=Intent(this,SmsTempNewEditActivity::class.java)
                        intent.putExtra("template",item)
                        startActivityForResult(intent, mNewEditRequestCode)
                    }
                }

                R.id.item_temp_manage_delete_iv -> {
                    if (!isDefaultSet) {
                        UILog.clickEvent(activityName, "删除模板")
                        AlertDialog.Builder(this)
                                .setTitle("提示")
                                .setMessage("是否删除【${item.title}】")
                                .setPositiveButton("确认"){ _, _ ->
                                    changedTemplateId=item.templateId
                                    LoadingDialog.showLoading(this, "删除中")
                                    // The row is not removed here; onDeleteTemplateSuccess reloads
                                    // the whole list.
                                    tempPresenter.deleteTemplate(position,item)
                                }
                                .setNegativeButton("取消", null).show()
                    }
                }
                else->{}
            }
        }

        template_manage_add_btn.setOnClickListener {
            if (isDefaultSet) {
                UILog.clickEvent(activityName, "确认")
                // A value of -1 means nothing is picked, so no request is sent.
                if (tempDefaultPosition>=0) {
                    LoadingDialog.showLoading(this)
                    tempPresenter.setDefaultTemplate(DefaultTemplateRequest(
                            (listAdapter?.data?.get(tempDefaultPosition)?:throw TypeCastException()).templateId))
                }else{
                    showShort(this,"请选择模板")
                }
            } else {
                UILog.clickEvent(activityName, "新增模板")
                // The elvis binds before the comparison, so a missing adapter counts as 0 items;
                // 100 or more items blocks adding.
                if (listAdapter?.data?.size?:0>=100){
                    showShort(this,"不可新增，模板个数已达上限")
                }else {
                    changedTemplateId=0L
                    val intent=Intent(this,SmsTempNewEditActivity::class.java)
                    startActivityForResult(intent,mNewEditRequestCode)
                }
            }
        }
    }

    /**
     * Default mode is checked before choose mode, so an item cannot be returned to the caller
     * while picking a default. Each mode shows its own tip for ineligible items.
     */
    internal fun onClickItem(position:Int){
        var item= listAdapter?.data?.get(position)?:throw TypeCastException()
        val status=item.status
        // Items with status TEMPLATE_REVIEWED or TEMPLATE_NOT_AVAILABLE only show a tip and can
        // never be picked as default or returned.
        if (isDefaultSet){
            if (status==Constant.TEMPLATE_REVIEWED){
                showShort(this,R.string.sms_template_reviewed_tip01)
            }else if (status==Constant.TEMPLATE_NOT_AVAILABLE){
                showShort(this,R.string.sms_template_not_available_tip01)
            }else{
                setDefaultItem(position)
            }
        }else if (isCanChoose) {
            UILog.clickEvent(activityName, "选择模板")
            if (status==Constant.TEMPLATE_REVIEWED){
                showShort(this,R.string.sms_template_reviewed_tip02)
            }else if (status==Constant.TEMPLATE_NOT_AVAILABLE){
                showShort(this,R.string.sms_template_not_available_tip02)
            }else{
                val intent= Intent()
                intent.putExtra("template",item)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    /**
     * Only changes local flags, not the server. With 4 items and position 2 the flags become
     * 0,0,1,0; with -1 all become 0.
     */
    private fun setDefaultItem(position: Int){
        tempDefaultPosition=position
        val templateItems=listAdapter?.data?:throw NullPointerException()
        val itemCount=templateItems.size
        if (position==-1){
            for (i in 0 until itemCount){
                templateItems[i].isDefault=0
            }
        }else{
            for (i in 0 until itemCount){
                if (i==position){
                    templateItems[i].isDefault=1
                }else{
                    templateItems[i].isDefault=0
                }
            }
        }
        listAdapter?.notifyDataSetChanged()
    }

    /**
     * Closes both the refresh indicator and the loading dialog started by refreshList. The
     * adapter's mode is set before the data so rows draw correctly.
     */
    override fun onTemplateList(result: SmsTemplateResponse) {
        smartRefreshLayout.finishRefresh()
        LoadingDialog.dismissLoading()
        val totalResult=result.result
        template_manage_count_tv.text="共 ${totalResult?.totalNum} 个模板"

        val templateItems=totalResult?.list
        listAdapter?.isDefaultSet = isDefaultSet
        if (templateItems.isNullOrEmpty()) {
            listAdapter?.setList(null)
            listAdapter?.setEmptyView(R.layout.view_data_empty)
        } else {
            // Called before the data is swapped; it also resets the page to management mode.
            initOriginalDefaultSmsTempItem(templateItems)
            listAdapter?.data = templateItems
            listAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * The confirmed pick becomes the new original, then the list is reloaded to show the server's
     * flags.
     */
    override fun onSetDefaultTemplateSuccess() {
        LoadingDialog.dismissLoading()
        showShort(this,"设置成功")
        //设置成功，原始默认位置变成此位置
        originalDefaultPosition=tempDefaultPosition
        onChangeTitle(false)
        refreshList()
    }

    override fun onDeleteTemplateSuccess(position:Int) {
        LoadingDialog.dismissLoading()
        refreshList()
    }

    /**
     * For a null list count is null, so the early return is skipped.
     */
    private fun initOriginalDefaultSmsTempItem(items:List<SmsTempItem>?){
        val count=items?.size
        if (count==0){
            return
        }
        onChangeTitle(false)
        // Only the first item marked isDefault==1 is taken. If none is marked,
        // originalDefaultPosition is -1.
        originalDefaultPosition=-1
        // For flags 0,1,1 the loop stops at index 1, so originalDefaultPosition is 1.
        for (i in  0 until count!!){
            if (items!![i].isDefault==1){
                originalDefaultPosition=i
                break
            }
        }
        // Starting the pick from the current default lets confirm without any change resend it.
        tempDefaultPosition=originalDefaultPosition
    }

    /**
     * Stops both indicators so a failed load, delete or default request does not leave the spinner
     * showing.
     */
    override fun onFail(message: String?) {
        smartRefreshLayout.finishRefresh()
        LoadingDialog.dismissLoading()
        showShort(this,message)
    }

    /**
     * Only a RESULT_OK from the editor's request code reloads and posts changedTemplateId, which
     * is 0 after adding.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode== Activity.RESULT_OK){
            if (requestCode==mNewEditRequestCode){
                refreshList()
                EventBus.getDefault().post(changedTemplateId)
            }
        }
    }

    /**
     * The loading dialog shown here is dismissed only by onTemplateList or onFail.
     */
    private fun refreshList(){
        LoadingDialog.showLoading(this)
        tempPresenter.getListRequest()
    }

    /**
     * In default mode the hardware back key restores the original default and leaves the mode;
     * super is not called, so the activity stays open.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode==KeyEvent.KEYCODE_BACK&&isDefaultSet){
            setDefaultItem(originalDefaultPosition)
            onTempDefaultSet(false)
            return false
        }
        return super.onKeyDown(keyCode, event)
    }
}
