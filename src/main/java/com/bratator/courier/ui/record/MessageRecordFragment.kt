/*
 * Shows a paged list of SMS send records, filtered by a date-range choice and a status choice. The
 * list reloads from the network when a filter changes, when the fragment resumes, or when the user
 * pulls to refresh or load more. Every reload goes through loadData, which builds its request from
 * currentDate, currentStatus and pageIndex, so each caller sets pageIndex first (1 for a fresh
 * list). A refresh replaces the adapter contents and a load-more appends to them. A load-more that
 * fails or returns nothing rolls pageIndex back, so the same page is asked for next time.
 */
package com.bratator.courier.ui.record

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.ixvoro.android.netstate.BestNetState
import com.bratator.courier.R
import com.bratator.courier.bean.request.SmsRecordRequest
import com.bratator.courier.common.UILog
import com.bratator.courier.net.NetManager
import com.bratator.courier.ui.base.BaseFragment
import com.bratator.courier.ui.load.LoadingDialog
import com.bratator.courier.ui.sms.SmsSearchActivity
import com.bratator.courier.ui.sms.record.SmsRecordDetailActivity
import com.bratator.courier.util.Title
import com.bratator.courier.util.endOfDay
import com.bratator.courier.util.logI
import com.bratator.courier.util.showShort
import com.bratator.courier.util.startOfDay
import com.bratator.courier.util.transform
import kotlinx.android.synthetic.main.fragment_message_record.*
import org.joda.time.DateTime

class MessageRecordFragment : BaseFragment() {
    /**
     * Index into dateList, and loadData's when-branches 0, 1 and 2 follow the same order; any
     * other value leaves the request's date range unset.
     */
    var currentDate = 0

    /**
     * Null means no status filter and matches the first entry of statusList.
     */
    var currentStatus: String? = null

    private val activityName = "短信记录"
    /**
     * One-based page number sent with each request; it is raised before a load-more and lowered
     * again when that page brings nothing back.
     */
    private var pageIndex = 1

    private val dateList = listOf("今天", "近7天", "近30天")
    /**
     * Parallel to statusInfoList: the same index gives the value sent in the request and the label
     * shown in tvState.
     */
    private val statusList = listOf(null,"sending", "fail", "success")
    private val statusInfoList = listOf("全部状态", "发送中", "发送失败", "发送成功")

    private val viewAdapter: MessageRecordAdapter by lazy {
        MessageRecordAdapter()
    }

    override fun setLayoutId(): Int = R.layout.fragment_message_record

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Title.setTitle(this, R.string.text_message_record)
    }

    override fun onInitView(savedInstanceState: Bundle?) {
        logI("MAIN_LOG", "MessageRecordFragment")
        configRecyclerView(recyclerView)
        recyclerView.adapter = viewAdapter

        rlSearch.setOnClickListener {
            UILog.clickEvent(activityName, "短信查询")
            startActivity(Intent(context, SmsSearchActivity::class.java))
        }

        tvDate.setOnClickListener {
            UILog.clickEvent(activityName, "查询时间")
            // The callback receives the chosen index, which is stored directly as currentDate.
            ChooseDialog().setData("请选择查询时间", dateList)
                    .setCallback {
                        //当前选中了同一个，直接返回
                        if (it == currentDate) {
                            return@setCallback
                        }
                        tvDate.text = dateList[it]
                        currentDate = it
                        pageIndex = 1
                        loadData()
                    }
                    .showAsDialog(requireActivity())
        }

        tvState.setOnClickListener {
            UILog.clickEvent(activityName, "短信状态")
            ChooseDialog().setData("请选择短信状态", statusInfoList)
                    .setCallback {
                        //当前选中了同一个，直接返回
                        if (currentStatus == statusList[it]) {
                            return@setCallback
                        }
                        tvState.text = statusInfoList[it]
                        currentStatus = statusList[it]
                        pageIndex = 1
                        loadData()
                    }
                    .showAsDialog(requireActivity())
        }

        viewAdapter.setEmptyView(R.layout.view_data_empty)
        refreshLayout.setOnRefreshListener {
            pageIndex = 1
            loadData(isShowLoading = false, loadMore = false)
        }

        refreshLayout.setOnLoadMoreListener {
            // Raised before the request so loadData asks for the next page; loadData lowers it
            // again if nothing new arrives.
            pageIndex++
            loadData(isShowLoading = false, loadMore = true)
        }

        viewAdapter.setOnItemClickListener { _, _, position ->
            UILog.clickEvent(activityName, "短信详情")
            SmsRecordDetailActivity.start(requireContext(), viewAdapter.getItem(position))
        }
    }

    override fun onResume() {
        super.onResume()
        // Each return to the foreground reloads from the first page and replaces the shown list.
        pageIndex = 1
        loadData()
    }

    /**
     * 从外部刷新数据，设置日期和状态
     */
    fun updateData(currentDate: Int, currentStatus: String?) {
        //当前没有变更
        if (this.currentDate == currentDate && this.currentStatus == currentStatus) {
            return
        }
        this.currentDate = currentDate
        this.currentStatus = currentStatus
        tvState.text = statusInfoList[statusList.indexOf(currentStatus)]
        tvDate.text = dateList[currentDate]
        pageIndex = 1
        loadData()
    }

    private fun loadData(
        isShowLoading: Boolean = true,
        loadMore: Boolean = false
    ) {
        // With no network no request is made; a load-more has its page increment undone, and the
        // matching spinner is stopped so it does not keep spinning.
        if (!BestNetState.available()) {
            context.showShort("网络异常，请检查后重试!")
            if (loadMore) {
                --pageIndex
                refreshLayout.finishLoadMore()
            } else {
                refreshLayout.finishRefresh()
            }
            return
        }

        val smsRecordRequest = SmsRecordRequest()

        // Every range ends at now.endOfDay(); choices 1 and 2 start from now.startOfDay() moved
        // back 7 or 30 days, so on the 10th choice 1 starts on the 3rd.
        val now = DateTime.now()
        when (currentDate) {
            0 -> {
                smsRecordRequest.fromDateTime = now.startOfDay().millis
                smsRecordRequest.toDateTime = now.endOfDay().millis
            }
            1 -> {
                val sevenDayAgo = now.startOfDay().minusDays(7)
                smsRecordRequest.fromDateTime = sevenDayAgo.millis
                smsRecordRequest.toDateTime = now.endOfDay().millis
            }
            2 -> {
                val thirtyDayAgo = now.startOfDay().minusDays(30)
                smsRecordRequest.fromDateTime = thirtyDayAgo.millis
                smsRecordRequest.toDateTime = now.endOfDay().millis
            }
        }
        smsRecordRequest.pageIndex = pageIndex
        smsRecordRequest.status = currentStatus
        if (isShowLoading) {
            LoadingDialog.showLoading(requireContext())
        }
        // Observed with the fragment as lifecycle owner, so the callback runs only while the
        // fragment is at least started.
        NetManager.liveData.getSmsRecord(smsRecordRequest).transform(requireContext())
                .observe(this, Observer {
                    if (isShowLoading) {
                        LoadingDialog.dismissLoading()
                    }
                    // A null result skips the list and count updates; only the paging rollback and
                    // spinner stop below apply to it.
                    it?.let { response ->
                        if (loadMore) {//加载更多
                            //有数据
                            if (response.smsRecordList != null && response.smsRecordList!!.isNotEmpty()) {
                                viewAdapter.addData(response.smsRecordList!!)
                            } else {
                                --pageIndex
                            }
                        } else {//刷新
                            // A refresh replaces the whole list; clearing it and setting the empty
                            // view again shows the placeholder when the filters match nothing.
                            if (response.smsRecordList.isNullOrEmpty()) {
                                viewAdapter.setList(null)
                                viewAdapter.setEmptyView(R.layout.view_data_empty)
                            } else {
                                viewAdapter.setList(response.smsRecordList)
                            }
                        }
                        // The count shown comes from response.itemCount, not from the number of
                        // rows loaded into the adapter.
                        tvCount.text = String.format(getString(R.string.holder_message_record_count), response.itemCount)
                    }
                    if (it == null && loadMore) {
                        --pageIndex
                    }
                    // The spinner is stopped in every outcome, and the one stopped matches the
                    // kind of load that started it.
                    if (loadMore) {
                        refreshLayout.finishLoadMore()
                    } else {
                        refreshLayout.finishRefresh()
                    }
                })

    }
}
