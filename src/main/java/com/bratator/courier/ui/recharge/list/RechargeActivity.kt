/*
 * Shows a paged list of SMS recharge packages from the network, with pull-to-refresh and
 * load-more, and opens the order screen when a package's buy button is tapped. onInitView sets up
 * the title bar, attaches the adapter, registers the listeners and then runs the first load. The
 * refresh and load-more listeners change the shared pageIndex and then call loadData, which sends
 * that page number. The response either replaces or extends the adapter's list, and loadData moves
 * pageIndex back when a load-more fails or returns nothing.
 */
package com.bratator.courier.ui.recharge.list

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixvoro.android.netstate.BestNetState
import com.bratator.courier.R
import com.bratator.courier.bean.request.RechargeListRequest
import com.bratator.courier.bean.response.RechargeListResponse
import com.bratator.courier.common.UILog
import com.bratator.courier.net.NetManager
import com.bratator.courier.ui.base.BaseActivity
import com.bratator.courier.ui.load.LoadingDialog
import com.bratator.courier.ui.recharge.order.RechargeOrderActivity
import com.bratator.courier.util.Title
import com.bratator.courier.util.showShort
import com.bratator.courier.util.toWebActivity
import com.bratator.courier.util.transform
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

class RechargeActivity : BaseActivity() {
    /**
     * One-based page number sent as pageNumber; after any load it should point at the last page
     * that actually added rows.
     */
    private var pageIndex = 1
    private val activityName = "通讯充值"
    private var listAdapter = RechargeAdapter()
    override fun setLayoutId(): Int {
        return R.layout.activity_recharge
    }


    override fun onInitView(savedInstanceState: Bundle?) {
        Title.setBack(this)
        Title.setTitle(this, activityName)
        Title.setRightTitle(this, "充值说明", object : View.OnClickListener {
            override fun onClick(v: View) {
                UILog.clickEvent(activityName, "充值说明")
                toWebActivity(
                    this@RechargeActivity,
                    "http://doc.courier.example/discoverweb/article/getdraftarticle/6061b3cb45a143023a98aa3d",
                )
            }
        })
        initView()
        initListener()
        loadData()
    }

    /**
     * showLoading controls the modal loading dialog; loadMore decides whether rows are appended or
     * replace the list, and which finish call stops the refresh layout's indicator. The defaults,
     * used by the first load, show the dialog and replace the list.
     */
    private fun loadData(showLoading: Boolean = true, loadMore: Boolean = false) {
        // Without a network the request is skipped, but the load-more increment is still undone
        // and the pending indicator is finished so the layout does not keep spinning.
        if (!BestNetState.available()) {
            showShort(this@RechargeActivity, "网络异常，请检查后重试!")
            if (loadMore) {
                pageIndex--
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            } else {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            }
            return
        }
        if (showLoading) {
            LoadingDialog.showLoading(this)
        }
        // The page number is read here, so callers must set pageIndex before calling loadData.
        var request = RechargeListRequest()
        request.pageNumber = pageIndex
        NetManager.liveData.bundleList(request).transform(this)
            .observe(
                this@RechargeActivity,
                object : Observer<RechargeListResponse> {
                    override fun onChanged(t: RechargeListResponse?) {
                        LoadingDialog.dismissLoading()
                        // A null response counts as a failure. For example, a load-more from page
                        // 2 raises pageIndex to 3, and a null reply drops it back to 2, so the
                        // next pull asks for page 3 again.
                        if (t == null && loadMore) {
                            pageIndex--
                        }
                        t?.let {
                            if (loadMore) {
                                // No more data: step back to the last loaded page
                                t.list?.let {
                                    if (it.isEmpty()) {
                                        pageIndex--
                                    } else {
                                        listAdapter.addData(it)
                                    }
                                } ?: run {
                                    pageIndex--
                                }
                            } else {
                                // On a refresh, a null or empty list clears the adapter and shows
                                // the empty view. A null response on a refresh leaves the current
                                // rows unchanged.
                                t.list?.let {
                                    if (it.isEmpty()) {
                                        listAdapter.setList(null)
                                        listAdapter.setEmptyView(R.layout.view_data_empty)
                                    } else {
                                        listAdapter.setList(t.list)
                                    }
                                } ?: kotlin.run {
                                    listAdapter.setList(null)
                                    listAdapter.setEmptyView(R.layout.view_data_empty)
                                }

                            }
                        }
                        // This runs for null responses too, so the refresh or load-more indicator
                        // is always finished.
                        if (loadMore) {
                            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
                        } else {
                            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                        }
                    }
                },
            )
    }

    private fun initListener() {
        // The buy button's id must be registered here, or the child click listener below is never
        // called for it.
        listAdapter.addChildClickViewIds(R.id.recharge_buy_btn)
        // The position indexes the adapter's data, and that item is passed directly to the order
        // screen.
        listAdapter.setOnItemChildClickListener { _, _, position ->
            val rechargeItem = listAdapter.getItem(position)
            UILog.clickEvent(activityName, "短信${rechargeItem.smsNum}条")
            RechargeOrderActivity.start(this@RechargeActivity, rechargeItem)
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object :
            OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // The reset to page 1 makes the response replace the whole list.
                pageIndex = 1
                loadData(showLoading = false, loadMore = false)
            }
        })
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener(object :
            OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // The increment happens before the call because loadData reads pageIndex when it
                // builds the request; loadData undoes it on failure or on an empty page.
                pageIndex++
                loadData(showLoading = false, loadMore = true)
            }
        })


    }

    private fun initView() {
        findViewById<RecyclerView>(R.id.recharge_recycler_view).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recharge_recycler_view).adapter = listAdapter
    }
}
