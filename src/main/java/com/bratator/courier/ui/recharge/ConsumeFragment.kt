/*
 * Shows one month of consumption records as a paged list, with a header line giving the record
 * count and the total sent. fromDate holds the start of the selected month, and observing it
 * resets to page 1 and calls loadData, which asks NetManager for records from fromDate to the last
 * moment of that month. Pull-to-refresh and load-more share pageIndex: refresh sets it to 1,
 * load-more raises it before the request, and loadData lowers it again when offline, on a null
 * result or on an empty further page. Tapping the options icon or the date text opens a year-month
 * picker that posts a new fromDate.
 */
package com.bratator.courier.ui.recharge

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.bold
import androidx.core.text.buildSpannedString
import androidx.core.text.color
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.ixvoro.android.netstate.BestNetState
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bratator.courier.R
import com.bratator.courier.bean.request.ConsumeRecordRequest
import com.bratator.courier.bean.response.ConsumeRecord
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
import java.util.Calendar
import java.util.Locale
import org.joda.time.DateTime

class ConsumeFragment : BaseFragment(), View.OnClickListener {

    /**
     * 1-based page number sent with every request. Failed or empty load-more pages roll it back,
     * so the next load-more asks for the same page again.
     */
    private var pageIndex = 1

    /**
     * Selected month. The picker posts values passed through startOfMonth, and the end-date
     * arithmetic in loadData relies on this.
     */
    private var fromDate: MutableLiveData<DateTime> = MutableLiveData(DateTime.now().startOfMonth())

    /**
     * Built on first use in onInitView. Load-more results are appended to it and first-page
     * results replace its list.
     */
    private val viewAdapter by lazy {
        object : BaseQuickAdapter<ConsumeRecord, BaseViewHolder>(R.layout.view_consume_record_item) {
            override fun convert(holder: BaseViewHolder, item: ConsumeRecord) {
                // Holders are recycled, so the time is cleared first. Without this, a row whose
                // dateTime is null or unparseable would show the time of a row bound earlier.
                holder.setText(R.id.tvTime, "")
                try {
                    // A dateTime that DateTime cannot parse is caught here so it doesn't break
                    // binding for the whole list; the time text is just left empty.
                    item.dateTime?.let { holder.setText(R.id.tvTime, DateTime(it).format("MM/dd HH:mm")) }
                }catch (e: Exception) {
                    e.printStackTrace()
                }

                // Shows the record's cost as a sent-message count.
                holder.setText(R.id.tvQuantity, "发送${item.cost}条")
            }
        }
    }

    override fun setLayoutId(): Int = R.layout.fragment_consume

    override fun onInitView(savedInstanceState: Bundle?) {
        configRecyclerView(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = viewAdapter

        // Inflated with no parent and added as the adapter header above the records.
        val headView = layoutInflater.inflate(R.layout.view_consume_record_header, null)
        viewAdapter.setHeaderView(headView)

        requireView().findViewById<ImageView>(R.id.ivOptions).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvOptionsDate).setOnClickListener(this)

        // A blank view, so nothing shows before the first load. loadData swaps in view_data_empty
        // when a first page comes back empty.
        viewAdapter.setEmptyView(View(requireContext()))

        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            pageIndex = 1

            loadData(showLoading = false, loadMore = false)
        }

        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // Raised before the request. loadData undoes the step if this page cannot be loaded.
            pageIndex++
            loadData(showLoading = false, loadMore = true)
        }

        // Picking a new month reloads its first page with the loading dialog shown.
        fromDate.observe(this) {
            // fromDate already holds a value, so this observer also fires once when the fragment
            // starts, which performs the initial load.
            requireView().findViewById<TextView>(R.id.tvOptionsDate).text = fromDate.value.format("yyyy-MM")
            pageIndex = 1

            loadData()
        }
    }
    /**
     * showLoading defaults to true for month changes. Refresh and load-more pass false because the
     * refresh layout shows its own indicator, and whichever indicator loadMore names is finished
     * on every path.
     */
    private fun loadData(showLoading: Boolean = true, loadMore: Boolean = false) {
        if (!BestNetState.available()) {
            context.showShort("网络异常，请检查后重试!")
            if (loadMore) {
                // Undoes the load-more increment so a retry requests the same page.
                pageIndex--
                requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
            } else requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            return
        }

        if (showLoading) LoadingDialog.showLoading(requireContext())

        val request = ConsumeRecordRequest()

        // Null when fromDate has no value, and in that case toDate below is null too.
        request.startDate = fromDate.value?.millis

        // End of the last day of the selected month
        val toDate = fromDate.value?.plusMonths(1)?.minusDays(1)?.endOfDay()
        // Adding one month to day 1 and then subtracting one day always lands on that month's last
        // day, whether it has 28 or 31 days.
        request.endDate = toDate?.millis

        request.pageIndex = pageIndex

        logI("HTTP_LOG", "fromDate:${fromDate.value.format("yyyy/MM/dd HH:mm")}     toDate:${toDate.format("yyyy/MM/dd HH:mm")}")

        // Each call attaches a new observer tied to the fragment. The dialog is dismissed here
        // even when showLoading was false.
        NetManager.liveData.getAccountTrace(request).transform(requireContext()).observe(this) {
            LoadingDialog.dismissLoading()
            it?.let {
                if (loadMore) {
                    if (it.detailList.isNullOrEmpty()) {
                        // An empty further page means there is nothing more, so pageIndex steps
                        // back instead of counting past the end.
                        pageIndex--
                    } else {
                        viewAdapter.addData(it.detailList!!)
                    }
                } else {
                    if (it.detailList.isNullOrEmpty()) {
                        // Clears rows left from the previous month before showing the empty
                        // layout.
                        viewAdapter.setList(null)
                        viewAdapter.setEmptyView(R.layout.view_data_empty)
                    } else {
                        viewAdapter.setList(it.detailList)
                    }
                }
                // The summary is rebuilt from every non-null response, load-more pages included,
                // so it shows the latest recordCount and smsSendCount.
                requireView().findViewById<TextView>(R.id.tvDes).text = buildSpannedString {
                    append("共")

                    color(ContextCompat.getColor(requireContext(), R.color.c_333333)) {
                        bold {
                            append(it.recordCount.toString())
                        }
                    }

                    append("条,消费共")

                    color(ContextCompat.getColor(requireContext(), R.color.c_333333)) {
                        bold {
                            append(it.smsSendCount.toString())
                        }
                    }

                    append("条")
                }
            }

            // A null result on load-more rolls the page back. On refresh pageIndex is already 1.
            if (it == null && loadMore) pageIndex--

            if(loadMore) requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore() else requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        }
    }
    /**
     * Shared by the icon and the date text. The clicked view is not checked.
     */
    override fun onClick(view: View) {
        val maxCalendar = Calendar.getInstance()

        // The picker allows the five months before now up to now. setType enables only the year
        // and month columns.
        val minCalendar = DateTime.now().minusMonths(5).toCalendar(Locale.CHINA)

        // The chosen date is moved to its month's first day and posted. The fromDate observer then
        // reloads from page 1, even when the same month is picked again.
        TimePickerBuilder(requireContext(), OnTimeSelectListener { date, _ ->
            fromDate.postValue(DateTime(date).startOfMonth())
        }).setSubmitColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
            .setCancelColor(ContextCompat.getColor(requireContext(), R.color.c_666666))
            .setDate(fromDate.value?.toCalendar(Locale.CHINA))
            .setType(booleanArrayOf(true, true, false, false, false, false))
            .setRangDate(minCalendar, maxCalendar)
            .build()
            .show()
    }
}
