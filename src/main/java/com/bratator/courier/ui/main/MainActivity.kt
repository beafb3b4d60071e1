/*
 * Hosts three pages (home, message record, me) in a sliding pager, keeps the custom bottom tab bar
 * in step with the selected page, and feeds network data into the pages. On creation it registers
 * with EventBus, fetches settings that it stores as JSON, and loads the account remains, which in
 * turn starts the SMS real-time statistics request. An EventBus refresh event repeats that second
 * chain. Back must be pressed twice within two seconds to quit.
 */
package com.bratator.courier.ui.main

import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.ixvoro.android.netstate.BestNetState
import com.bratator.courier.R
import com.bratator.courier.common.ActivityManager
import com.bratator.courier.common.Preference
import com.bratator.courier.net.NetManager
import com.bratator.courier.ui.base.BaseActivity
import com.bratator.courier.ui.home.HomeFragment
import com.bratator.courier.ui.me.MeFragment
import com.bratator.courier.ui.record.MessageRecordFragment
import com.bratator.courier.ui.update.AppUpdateView
import com.bratator.courier.util.dp2px
import com.bratator.courier.util.showShort
import com.bratator.courier.util.toJson
import com.bratator.courier.util.transform
import com.bratator.courier.widget.FragmentPagerAdapter
import com.bratator.courier.widget.SlidingViewPager
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity(), View.OnClickListener {

    /**
     * Reads and writes go through the Preference delegate under the key "config". It is assigned
     * the settings response serialized to JSON.
     */
    private var config: String by Preference("config", "")

    private var titles = ArrayList<String>()
    private var fragments = ArrayList<Fragment>()

    private val homeFragment = HomeFragment()
    private val meFragment = MeFragment()
    private val recordFragment = MessageRecordFragment()

    //按下时的时间
    private var mLastBackPressedTime: Long = 0

    override fun setLayoutId(): Int = R.layout.activity_main

    override fun onInitView(savedInstanceState: Bundle?) {

        EventBus.getDefault().register(this)

        initView()
        initViewPager()
        initTabListener()

        AppUpdateView.getInstance().updateBySilence(this)
    }

    private fun initView() {

        // When offline this returns early, so the settings fetch, the refresh and both home click
        // callbacks are all left unset.
        if (!BestNetState.available()) {
            showShort(this, "网络异常，请检查后重试!")
            return
        }

        NetManager.liveData.settingGet().transform(this).observe(this, Observer {
            if (it != null){
                config = it.toJson()
            }
        })

        startRefresh()

        // Both callbacks call updateData with 0 and a second argument, either null or "success",
        // then animate to index 1, which holds the record fragment in the order built by
        // initViewPager.
        homeFragment.todaySendClick = {
            recordFragment.updateData(0,null)
            slidingViewPager.setCurrentItem(1, true)
        }

        homeFragment.todaySuccessClick = {
            recordFragment.updateData(0,"success")
            slidingViewPager.setCurrentItem(1, true)
        }
    }
    private fun startRefresh() {
        if (!BestNetState.available()) {
            showShort(this, "网络异常，请检查后重试!")
            return
        }
        // Each emission goes to both fragments and only then starts the statistics request, so
        // statistics are fetched after the remains arrive.
        NetManager.liveData.accountRemains().transform(this).observe(this, Observer {
            homeFragment.homeSmsRemains.postValue(it)
            meFragment.meSmsRemains.postValue(it)
            onSmsRealTimeStatistics()
        })

    }


    private fun onSmsRealTimeStatistics(){
        NetManager.liveData.getSmsRealTimeStatistics().transform(this).observe(this, Observer {
            homeFragment.homeSmsRealTime.postValue(it)
        })
    }
    private var pagerAdapter: FragmentPagerAdapter? = null
    private fun initViewPager() {
        titles.add("首页")
        fragments.add(homeFragment)

        titles.add("短信记录")
        fragments.add(recordFragment)

        titles.add("我的")
        fragments.add(meFragment)

        // Pages within one width of centre shrink and fade; pages further away are hidden. For
        // example, at position 0.1 the scale is max(0.85, 0.9) = 0.9 and the alpha is 0.5 + (0.05
        // / 0.15) * 0.5 ≈ 0.67. From |position| 0.15 onward the scale clamps at 0.85 and the alpha
        // at 0.5.
        slidingViewPager.setPageTransformer(true) { view, position ->
            val width = view.width
            val height = view.height
            when {
                position < -1 -> view.alpha = 0f
                position <= 1 -> {
                    val scale = Math.max(0.85f, 1 - Math.abs(position))
                    val vertMargin = height * (1 - scale) / 2
                    val horzMargin = width * (1 - scale) / 2
                    if (position < 0) {
                        view.translationX = horzMargin - vertMargin / 2
                    } else {
                        view.translationX = -horzMargin + vertMargin / 2
                    }
                    // Scale the page down (between 0.85 and 1)
                    view.scaleX = scale
                    view.scaleY = scale
                    // Fade the page relative to its size.
                    view.alpha = 0.5f + (scale - 0.85f) / (1 - 0.85f) * (1 - 0.5f)
                }
                else -> // (1,+Infinity]
                    view.alpha = 0f
            }
        }

        slidingViewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                changeTabView(position)
            }

        })

        // The adapter indices 0..2 follow the order of the titles and fragments lists, which
        // onClick and changeTabView hard-code.
        pagerAdapter = FragmentPagerAdapter(supportFragmentManager, fragments, titles)
        slidingViewPager.adapter = pagerAdapter
        slidingViewPager.currentItem = 0
        // With three pages, a limit of 2 keeps every page retained from any position.
        slidingViewPager.offscreenPageLimit = 2
        // Setting item 0 on a fresh pager does not change the page, so the tab bar is painted
        // directly here.
        changeTabView(0)
    }

    /**
     * For each tab, the selected one gets a 22dp icon, its selected drawable and orange text; the
     * others get 19dp, the unselected drawable and grey text.
     */
    private fun changeTabView(position: Int) {

        main_tab_home_iv.layoutParams = getLayoutParams(getTabImageSize(position == 0))
        main_tab_home_iv.setImageResource(if (position == 0) R.drawable.ic_home_selected else R.drawable.ic_home_unselect)
        main_tab_home_tv.setTextColor(getTabTextColor(position == 0))

        main_tab_record_iv.layoutParams = getLayoutParams(getTabImageSize(position == 1))
        main_tab_record_iv.setImageResource(if (position == 1) R.drawable.ic_sms_selected else R.drawable.ic_sms_unselect)
        main_tab_record_tv.setTextColor(getTabTextColor(position == 1))

        main_tab_me_iv.layoutParams = getLayoutParams(getTabImageSize(position == 2))
        main_tab_me_iv.setImageResource(if (position == 2) R.drawable.ic_me_selected else R.drawable.ic_me_unselect)
        main_tab_me_tv.setTextColor(getTabTextColor(position == 2))
    }

    private fun getTabImageSize(select: Boolean): Int {
        return if (select) 22 else 19
    }

    /**
     * The dp size is converted to pixels and used for both width and height.
     */
    private fun getLayoutParams(size: Int): ViewGroup.LayoutParams {
        val tempSize = dp2px(this, size)
        return LinearLayout.LayoutParams(tempSize, tempSize)
    }

    private fun getTabTextColor(isSelected: Boolean): Int {
        return Color.parseColor(if (isSelected) "#F29E3C" else "#999999")
    }

    private fun initTabListener() {
        main_tab_home_ll.setOnClickListener(this)
        main_tab_record_ll.setOnClickListener(this)
        main_tab_me_ll.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view) {
            main_tab_home_ll -> slidingViewPager.setCurrentItem(0,true)
            main_tab_record_ll -> slidingViewPager.setCurrentItem(1,true)
            main_tab_me_ll -> slidingViewPager.setCurrentItem(2,true)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val mNowTime = System.currentTimeMillis() //获取当前按键时间
            // A first press, or one more than 2000 ms after the last, shows the toast and records
            // the time. For example, presses at 10,000 and 11,500 ms are 1500 apart and quit; a
            // press at 12,100 after 10,000 shows the toast again.
            if (0L == mLastBackPressedTime || mNowTime - mLastBackPressedTime > 2000) {
                showShort(this, "再点击一次退出蜂达达")
                mLastBackPressedTime = mNowTime
                return false
            } else
            // 直接退出
                ActivityManager.getInstance().appQuit();
        }
        return super.onKeyDown(keyCode, event)
    }


    /**
     * Unregisters to balance the registration in onInitView.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(data: Any?) {
        // Because the parameter is Any?, every posted object reaches this method, but only the
        // refresh_home_view resource id triggers a refresh.
        when (data) {
            R.string.event_refresh_home_view -> startRefresh()
        }
    }
}
