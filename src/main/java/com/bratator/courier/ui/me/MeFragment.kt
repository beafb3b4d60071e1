/*
 * Shows the signed-in user's name and a remaining message count, and opens account, recharge,
 * settings and about screens or starts an update check. onInitView binds the count observer and
 * registers the fragment as click listener for six views. onClick matches the clicked view and
 * logs the tap through UILog before acting. onResume refreshes the name each time the fragment
 * comes back.
 */
package com.bratator.courier.ui.me

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.MutableLiveData

import com.bratator.courier.R
import com.bratator.courier.common.UILog
import com.bratator.courier.ui.about.AboutAppActivity
import com.bratator.courier.ui.base.BaseFragment
import com.bratator.courier.ui.personal.PersonalInfoActivity
import com.bratator.courier.ui.recharge.RechargeConsumeActivity
import com.bratator.courier.ui.recharge.list.RechargeActivity
import com.bratator.courier.ui.setting.SettingActivity
import com.bratator.courier.ui.update.AppUpdateView
import com.bratator.courier.util.Title
import com.bratator.courier.util.getUser

class MeFragment : BaseFragment(), View.OnClickListener {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Title.setTitle(this, R.string.mine)
    }

    /**
     * Label passed as the first argument to every UILog.clickEvent call in onClick.
     */
    private val activityName by lazy { "我的" }
    /**
     * Needs the fragment's view to exist, since every lookup goes through requireView. The
     * observer is tied to this fragment's lifecycle, and null values are skipped, so the old count
     * stays shown.
     */
    override fun onInitView(savedInstanceState: Bundle?) {
        meSmsRemains.observe(this) {
            it?.apply {
                requireView().findViewById<TextView>(R.id.tvMessageCount).text =
                    "${it}条"
            }
        }

        // This fragment is the listener for all six views, and onClick tells them apart.
        requireView().findViewById<RelativeLayout>(R.id.rlPersonal).setOnClickListener(this)

        requireView().findViewById<TextView>(R.id.tvCharge).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rlCharge).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rlSetting).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rlAbout).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rlUpdate).setOnClickListener(this)
    }

    /**
     * Public so other code can post a count; posting 5 shows it with the fixed suffix appended, as
     * "5条".
     */
    val meSmsRemains by lazy { MutableLiveData<Int>() }
    /**
     * Runs on every resume, including return from any activity started in onClick. If getUser
     * yields null, tvUserName keeps its previous text.
     */
    override fun onResume() {
        super.onResume()
        val user = getUser()
        user?.apply {
            requireView().findViewById<TextView>(R.id.tvUserName).text = user.username
        }
    }

    /**
     * Each branch looks its view up again by id and compares it with v; the first match wins, and
     * a view matching no branch does nothing.
     */
    override fun onClick(v: View) {
        when (v) {
            requireView().findViewById<RelativeLayout>(R.id.rlPersonal) -> {
                UILog.clickEvent(activityName, "个人资料")
                startActivity(Intent(requireActivity(), PersonalInfoActivity::class.java))
            }
            requireView().findViewById<TextView>(R.id.tvCharge) -> {
                UILog.clickEvent(activityName, "充值")
                startActivity(Intent(requireActivity(), RechargeActivity::class.java))
            }
            requireView().findViewById<RelativeLayout>(R.id.rlCharge) -> {
                UILog.clickEvent(activityName, "充值&消费")
                startActivity(Intent(requireActivity(), RechargeConsumeActivity::class.java))
            }
            requireView().findViewById<RelativeLayout>(R.id.rlSetting) -> {
                UILog.clickEvent(activityName, "设置")
                startActivity(Intent(requireActivity(), SettingActivity::class.java))
            }
            requireView().findViewById<RelativeLayout>(R.id.rlAbout) -> {
                UILog.clickEvent(activityName, "关于我们")
                startActivity(Intent(requireActivity(), AboutAppActivity::class.java))
            }
            requireView().findViewById<RelativeLayout>(R.id.rlUpdate) -> {
                UILog.clickEvent(activityName, "检查更新")
                // Runs only while the fragment is attached; with no activity the update check is
                // skipped after the click is logged.
                activity?.run { AppUpdateView.getInstance().update(this) }
            }
        }
    }

    override fun setLayoutId() = R.layout.fragment_me
}
