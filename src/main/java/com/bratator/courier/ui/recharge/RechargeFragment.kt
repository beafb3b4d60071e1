/*
 * Shows a paged list of recharge records for one selected month, with a header line giving the
 * record count and total amount. The selected month lives in the fromDate LiveData. Every new
 * value reloads page 1 through the observer set up in onInitView, and the month picker in onClick
 * posts new values into it. Pull-to-refresh and load-more adjust pageIndex and then call loadData.
 * loadData builds a ChargeRequest spanning the whole month, observes the network result, and
 * undoes the page increment when a load-more fails or comes back empty.
 */
package com.bratator.courier.ui.recharge

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.ixvoro.android.netstate.BestNetState
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bratator.courier.R
import com.bratator.courier.bean.request.ChargeRequest
import com.bratator.courier.net.NetManager
import com.bratator.courier.ui.base.BaseFragment
import com.bratator.courier.ui.load.LoadingDialog
import com.bratator.courier.util.endOfDay
import com.bratator.courier.util.format
import com.bratator.courier.util.logI
import com.bratator.courier.util.showShort
import com.bratator.courier.util.startOfMonth
import com.bratator.courier.util.transform
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.joda.time.DateTime
import java.util.Calendar
import java.util.Locale

/**
 * 短信充值列表
 */
class RechargeFragment : BaseFragment(), View.OnClickListener {
    /**
     * Page number sent with the next request. Load-more increments it before the call, and
     * loadData decrements it again when that page can't be loaded, so it tracks the last page that
     * actually returned rows.
     */
    private var pageIndex: Int = 1
    /**
     * Selected month, seeded with startOfMonth of the current time; its observer triggers every
     * month-based reload.
     */
    private val fromDate = MutableLiveData(startOfMonth(DateTime.now()))

    override fun setLayoutId(): Int {
        return R.layout.fragment_recharge
    }

    private val viewAdapter by lazy {
        RechargeRecordAdapter(R.layout.view_charge_record_item)
    }

    override fun onInitView(savedInstanceState: Bundle?) {
        configRecyclerView(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = viewAdapter
        viewAdapter.setHeaderView(layoutInflater.inflate(R.layout.view_recharge_record_header, null))
        // A blank View is set as the empty view so no placeholder appears before the first
        // response; loadData swaps in the real empty layout when page 1 returns no rows.
        viewAdapter.setEmptyView(View(requireContext()))
        // Refresh goes back to page 1 without the loading dialog, since the refresh header already
        // shows progress.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            pageIndex = 1
            loadData(false)
        }
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // The page is bumped before the request; loadData rolls it back on failure or an empty
            // page.
            pageIndex += 1
            loadData(false, true)
        }
        requireView().findViewById<ImageView>(R.id.ivOptions).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvOptionsDate).setOnClickListener(this)
        viewAdapter.setOnItemClickListener { _, _, position ->
            RechargeDetailActivity.start(requireContext(), viewAdapter.getItem(position))
        }
        // LiveData delivers its seeded value once the fragment is started, so this observer also
        // performs the first load, with the loading dialog.
        fromDate.observe(this, Observer {
            requireView().findViewById<TextView>(R.id.tvOptionsDate).text = fromDate.value.format("yyyy-MM")
            pageIndex = 1
            loadData()
        })
    }

    @SuppressLint("SetTextI18n")
    private fun loadData(showLoading: Boolean = true, isLoadMore: Boolean = false) {
        // When offline, undo the load-more page bump and stop whichever indicator is running so
        // the layout doesn't keep spinning.
        if (!BestNetState.available()) {
            context.showShort("网络异常，请检查后重试!")
            if (isLoadMore) {
                pageIndex--
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            } else requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            return
        }
        if (showLoading)
            LoadingDialog.showLoading(requireContext())
        val request = ChargeRequest().apply {
            startDate = fromDate.value?.millis
            // The month's first day plus one month minus one day gives its last day, which
            // endOfDay then extends so the range covers the whole month.
            val todate = fromDate.value?.plusMonths(1)?.minusDays(1)?.endOfDay()
            endDate = todate?.millis
            pageNumber = pageIndex
            logI(
                "HTTP_LOG",
                "fromDate:${fromDate.value.format("yyyy/MM/dd HH:mm")}     toDate:${todate.format("yyyy/MM/dd HH:mm")}"
            )
        }
        // Each call observes a new LiveData with the fragment as owner. The dialog is dismissed on
        // every result, even when showLoading was false.
        NetManager.liveData.rechargeList(request).transform(requireContext()).observe(this, Observer {
            LoadingDialog.dismissLoading()
            // A null result during load-more means the page wasn't loaded, so the counter is
            // restored.
            if (it == null && isLoadMore) pageIndex--
            it?.run {
                if (isLoadMore) {
                    // A non-empty page is appended. An empty one means there is no more data, so
                    // the counter steps back and the next load-more asks for the same page again.
                    if (!it.list.isNullOrEmpty())
                        viewAdapter.addData(it.list!!)
                    else pageIndex--
                } else {
                    // On refresh, an empty result clears the list and switches to the empty
                    // layout.
                    if (it.list.isNullOrEmpty()) {
                        viewAdapter.setList(null)
                        viewAdapter.setEmptyView(R.layout.view_data_empty)
                    } else
                        viewAdapter.setList(it.list)
                }
                // Builds "共N条,充值共X元". Each start index is taken before its number is appended, so
                // the bold and c_333333 spans cover only totalNum and sumPrice.
                requireView().findViewById<TextView>(R.id.tvDes).text = SpannedString(SpannableStringBuilder().apply {
                    append("共")
                    val start = length
                    append("$totalNum")
                    setSpan(StyleSpan(Typeface.BOLD), start, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.c_333333)),
                        start,
                        length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    append("条,充值共")
                    val start1 = length
                    append("$sumPrice")
                    setSpan(StyleSpan(Typeface.BOLD), start1, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.c_333333)),
                        start1,
                        length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    append("元")
                })
            }
            // Stops the indicator that started this load, whether the result was null or not.
            if (isLoadMore)
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            else requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        })
    }

    override fun onClick(v: View) {
        // The picker range runs from five months before now up to now. Only the year and month
        // columns are shown, because just the first two type flags are true. The picked date is
        // moved to its month start and posted into fromDate, and the observer then reloads page 1.
        val minCalendar = DateTime.now().minusMonths(5).toCalendar(Locale.CHINA)
        val maxCalendar = Calendar.getInstance()
        TimePickerBuilder(
            requireContext(),
            OnTimeSelectListener { date, _ ->
                fromDate.postValue(DateTime(date).startOfMonth())
            })
            .setSubmitColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
            .setCancelColor(ContextCompat.getColor(requireContext(), R.color.c_666666))
            .setDate(fromDate.value?.toCalendar(Locale.CHINA))
            .setType(booleanArrayOf(true, true, false, false, false, false))
            .setRangDate(minCalendar, maxCalendar)
            .build().show()
    }
}
