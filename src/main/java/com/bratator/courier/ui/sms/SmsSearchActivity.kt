/*
 * Searches SMS records by a numeric keyword over roughly the last 180 days and pages the results
 * into MessageRecordAdapter. A search from the button or the keyboard's search action resets to
 * page 1 and replaces the list. A pull-up load-more raises pageIndex first, then lowers it again
 * when the request is skipped offline, returns null or returns no rows, so the next attempt asks
 * for the same page. A header TextView shows the result count and is refreshed through
 * headerChangeLiveData after each response.
 */
package com.bratator.courier.ui.sms

import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.text.TextUtils
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.ixvoro.android.netstate.BestNetState
import com.bratator.courier.R
import com.bratator.courier.bean.request.SmsRecordRequest
import com.bratator.courier.net.NetManager
import com.bratator.courier.ui.base.BaseActivity
import com.bratator.courier.ui.load.LoadingDialog
import com.bratator.courier.ui.record.MessageRecordAdapter
import com.bratator.courier.ui.sms.record.SmsRecordDetailActivity
import com.bratator.courier.util.Title
import com.bratator.courier.util.endOfDay
import com.bratator.courier.util.openSoftKeyboard
import com.bratator.courier.util.showShort
import com.bratator.courier.util.startOfDay
import com.bratator.courier.util.transform
import kotlinx.android.synthetic.main.activity_sms_search.*
import org.joda.time.DateTime

class SmsSearchActivity : BaseActivity() {

    /**
     * This holds the last submitted search text. It stays null until the first search, and
     * load-more only finishes the spinner while it is empty.
     */
    private var content: String? = null
    private var pageIndex = 1
    private val headerChangeLiveData = MutableLiveData<Int>()

    override fun onInitView(savedInstanceState: Bundle?) {
        Title.setBack(this)
        Title.setTitle(this, getString(R.string.text_search))
        configRecyclerView(recyclerView)
        recyclerView.adapter = viewAdapter
        // The header is inflated from the same layout as the initial empty view and is then reused
        // as the count label.
        val headView = layoutInflater.inflate(R.layout.empty_search,null) as TextView
        viewAdapter.addHeaderView(headView)
        viewAdapter.setEmptyView(R.layout.empty_search)
        tvSearch.setOnClickListener { onStartSearch() }
        // The label text is built from the adapter's current size at the moment the value arrives.
        headerChangeLiveData.observe(this, Observer { count ->
            headView.text = "共${viewAdapter.data.size}个查询结果"
        })

        refreshLayout.setOnLoadMoreListener {
            if (TextUtils.isEmpty(content)) {
                refreshLayout.finishLoadMore()
            } else {
                pageIndex ++
                loadData(false, true)
            }
        }

        viewAdapter.setOnItemClickListener { _, _, position ->
            SmsRecordDetailActivity.start(this,viewAdapter.getItem(position))
        }

        etSearch.setRawInputType(InputType.TYPE_CLASS_NUMBER)

        // On the search action the listener returns false, so the editor's default handling
        // continues. For any other action it returns true, which marks the action as consumed.
        etSearch.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onStartSearch()
                return@OnEditorActionListener false
            }
            return@OnEditorActionListener true
        })

        // Focus and the soft keyboard are requested 200 ms later on the main looper, after
        // onInitView has returned.
        Handler().postDelayed({
            etSearch.requestFocus()
            openSoftKeyboard(this, etSearch)
        }, 200)
    }

    private fun onStartSearch() {
        val strVal = etSearch.text.toString().trim()
        if (TextUtils.isEmpty(strVal)) {
            showShort(this,R.string.tip_input)
        } else {
            pageIndex = 1
            content = strVal
            loadData(true, false)
        }
    }

    private fun loadData(showLoading: Boolean = true, loadMore: Boolean = false) {
        if (BestNetState.available().not()) {
            showShort(this, "网络异常，请检查后重试!")
            if (loadMore) {
                // This undoes the increment made by the load-more listener, because this page was
                // never requested.
                pageIndex--
                refreshLayout.finishLoadMore()
            }
            return
        }
        val request = SmsRecordRequest()
        val now = DateTime.now()
        // The window runs from startOfDay() of today minus 180 days to endOfDay() of today, and
        // both ends are sent as epoch millis.
        val start = now.startOfDay().minusDays(180)
        request.fromDateTime = start.millis
        request.toDateTime = now.endOfDay().millis
        request.pageIndex = pageIndex
        request.searchValue = content
        if (showLoading)
            LoadingDialog.showLoading(this)
        NetManager.getLiveData().getSmsRecord(request).transform(this).observe(this, Observer { res->
            if (showLoading)
                LoadingDialog.dismissLoading()
            res?.let { response ->
                if (loadMore) {
                    response.smsRecordList?.let {
                        if (it.isNotEmpty())
                            viewAdapter.addData(it)
                        else {
                            // An empty page means there are no more rows, so pageIndex goes back
                            // to the last page that had data.
                            pageIndex--
                        }
                    } ?: run { pageIndex-- }
                } else {
                    // When a fresh search finds no rows, the list is cleared and the empty view is
                    // swapped to view_data_empty.
                    if (response.smsRecordList.isNullOrEmpty()) {
                        showShort(this, R.string.tip_no_data)
                        viewAdapter.setList(null)
                        viewAdapter.setEmptyView(R.layout.view_data_empty)
                    } else
                        viewAdapter.setList(response.smsRecordList)

                }
                headerChangeLiveData.postValue(viewAdapter.data.size)
            }
            // A null result on load-more also rolls the page back. On a fresh search it leaves the
            // list unchanged.
            if (res == null && loadMore) pageIndex--
            if (loadMore) {
                refreshLayout.finishLoadMore()
            }
        })
    }

    private val viewAdapter by lazy { MessageRecordAdapter() }

    override fun setLayoutId(): Int = R.layout.activity_sms_search
}
