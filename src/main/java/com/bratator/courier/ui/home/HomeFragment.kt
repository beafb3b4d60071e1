/*
 * Serves as the home screen: it links the account header, the SMS shortcuts and today's counters
 * to their screens, and shows the remaining-message count and real-time SMS figures that other
 * code pushes in. onInitView sets up pull-to-refresh and the two LiveData observers first, then
 * makes this fragment the click listener for every clickable view. onClick tells the views apart
 * by comparing the clicked view with each looked-up view. A pull posts a refresh event on the
 * default EventBus, and an update to homeSmsRemains or homeSmsRealTime ends the refresh animation.
 * The user name is re-read on every resume.
 */
package com.bratator.courier.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.bratator.courier.R
import com.bratator.courier.bean.response.SmsRealTimeStatisticsResponse
import com.bratator.courier.common.UILog
import com.bratator.courier.ui.base.BaseFragment
import com.bratator.courier.ui.personal.PersonalInfoActivity
import com.bratator.courier.ui.recharge.list.RechargeActivity
import com.bratator.courier.ui.sms.SmsSearchActivity
import com.bratator.courier.ui.sms.resend.SmsResendActivity
import com.bratator.courier.ui.sms.send.SmsSendActivity
import com.bratator.courier.ui.sms.template.manage.SmsTempManageActivity
import com.bratator.courier.util.getUser
import com.bratator.courier.util.logI
import com.makeramen.roundedimageview.RoundedImageView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import org.greenrobot.eventbus.EventBus

class HomeFragment : BaseFragment(), View.OnClickListener {

    /**
     * Page label passed to every UILog.clickEvent call in this fragment.
     */
    private val activityName = "首页"
    /**
     * Written by other code; each new value ends any running refresh and is shown in
     * tvMessageRemains. LiveData hands the latest value to the observer once it becomes active, so
     * a value set before then is still shown.
     */
    val homeSmsRemains = MutableLiveData<Int>()

    /**
     * Carries today's send, success and failed counts; the observer in initRefreshLayout writes
     * them to three TextViews.
     */
    val homeSmsRealTime = MutableLiveData<SmsRealTimeStatisticsResponse>()

    /**
     * Hooks for the today-sent and today-success rows, set by whoever owns this fragment; while
     * they are null, a tap on those rows is only logged.
     */
    var todaySendClick: (() -> Unit)? = null
    var todaySuccessClick: (() -> Unit)? = null

    /**
     * Both helpers look views up through requireView(), which throws IllegalStateException if the
     * fragment has no view yet.
     */
    override fun onInitView(savedInstanceState: Bundle?) {
        logI("MAIN_LOG", "HomeFragment")
        initRefreshLayout()
        initListener()
    }

    /**
     * Makes this fragment the single OnClickListener for all ten views below; onClick then works
     * out which one was tapped.
     */
    private fun initListener(){
        requireView().findViewById<RoundedImageView>(R.id.user_photo_iv).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.user_name_tv).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.home_search_sms_ll).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.home_send_sms_rl).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.home_send_template_rl).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.home_recharge_tv).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.home_resend_sms_ll).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llTodaySend).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llTodaySuccess).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.llTodayFailed).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        logI("FRAG_LOG", "HomeFragment: onResume")
        // 设置用户名
        val user = getUser()
        // With no stored user, the name text keeps whatever it showed before instead of being
        // cleared.
        user ?: return
        requireView().findViewById<TextView>(R.id.user_name_tv).text = user.username
    }

    private fun initRefreshLayout() {
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).apply {
            setPrimaryColorsId(R.color.colorPrimary)
            // Only pull-down refresh is used; load-more is switched off.
            setEnableLoadMore(false)
            setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(it: RefreshLayout) {
                    UILog.clickEvent(activityName, "页面刷新")
                    // Posts the string resource id (an Int) as the event; the spinner keeps
                    // turning until one of the LiveData observers below calls finishRefresh.
                    EventBus.getDefault().post(R.string.event_refresh_home_view)
                }
            })
        }

        homeSmsRemains.observe(this, object : Observer<Int> {
            override fun onChanged(it: Int?) {
                // The refresh is finished on every change, even a null one, so any reply ends the
                // pull; a null value just leaves the old count on screen.
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                it?.let {
                    requireView().findViewById<TextView>(R.id.tvMessageRemains).text = it.toString()
                }
            }
        })

        homeSmsRealTime.observe(this, object : Observer<SmsRealTimeStatisticsResponse> {
            override fun onChanged(t: SmsRealTimeStatisticsResponse?) {
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                // Example: sendCount 120, successCount 118 and failedCount 2 show as 120, 118 and
                // 2 in the three counters.
                t?.let {sms ->
                    requireView().findViewById<TextView>(R.id.smsCountTv).text = sms.sendCount.toString()
                    requireView().findViewById<TextView>(R.id.smsSuccessCountTv).text = sms.successCount.toString()
                    requireView().findViewById<TextView>(R.id.smsFailedCountTv).text = sms.failedCount.toString()
                }
            }

        })
    }

    /**
     * when(view) checks the clicked view against a fresh findViewById result in each branch, from
     * top to bottom; the first match runs, and a view that matches none does nothing.
     */
    override fun onClick(view: View) {
        when (view) {
            requireView().findViewById<RoundedImageView>(R.id.user_photo_iv),
            requireView().findViewById<TextView>(R.id.user_name_tv)-> {
                UILog.clickEvent(activityName, "个人资料")
                startActivity(Intent(activity, PersonalInfoActivity::class.java))
            }
            requireView().findViewById<LinearLayout>(R.id.home_search_sms_ll) -> {
                UILog.clickEvent(activityName, "查询记录")
                startActivity(Intent(context, SmsSearchActivity::class.java))
            }
            requireView().findViewById<RelativeLayout>(R.id.home_send_sms_rl) -> {
                UILog.clickEvent(activityName, "发送短信")
                startActivity(Intent(activity, SmsSendActivity::class.java))
            }
            requireView().findViewById<RelativeLayout>(R.id.home_send_template_rl)-> {
                UILog.clickEvent(activityName, "模板管理")
                startActivity(Intent(activity, SmsTempManageActivity::class.java))
            }
            requireView().findViewById<TextView>(R.id.home_recharge_tv)-> {
                UILog.clickEvent(activityName, "充值")
                startActivity(Intent(activity, RechargeActivity::class.java))
            }
            requireView().findViewById<LinearLayout>(R.id.home_resend_sms_ll)-> {
                UILog.clickEvent(activityName, "短信重发")
                startActivity(Intent(activity, SmsResendActivity::class.java))
            }
            // Unlike the rows above, these two hand the tap to host-supplied lambdas instead of
            // starting an activity.
            requireView().findViewById<LinearLayout>(R.id.llTodaySend) -> {
                UILog.clickEvent(activityName, "今日发送")
                todaySendClick?.invoke()
            }
            requireView().findViewById<LinearLayout>(R.id.llTodaySuccess) -> {
                UILog.clickEvent(activityName, "今日成功")
                todaySuccessClick?.invoke()
            }
            // The failed-count row opens the same resend screen as home_resend_sms_ll.
            requireView().findViewById<LinearLayout>(R.id.llTodayFailed) -> {
                UILog.clickEvent(activityName, "今日失败")
                startActivity(Intent(activity, SmsResendActivity::class.java))
            }
        }
    }

    /**
     * Each requireView().findViewById above uses its result directly, so every id looked up must
     * exist in the view built from this layout.
     */
    override fun setLayoutId() = R.layout.fragment_home
}
