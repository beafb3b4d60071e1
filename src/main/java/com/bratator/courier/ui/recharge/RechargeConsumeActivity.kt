/*
 * Shows recharge and consumption records as two tabs. A ViewPager pages through the fragments list
 * via FragmentStatePagerAdapter, and the TabLayout takes its tab labels from titles through
 * getPageTitle.
 */
package com.bratator.courier.ui.recharge

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bratator.courier.R
import com.bratator.courier.ui.base.BaseActivity
import com.bratator.courier.util.Title
import com.google.android.material.tabs.TabLayout

class RechargeConsumeActivity : BaseActivity() {


    private val titles = listOf("充值", "消费")

    /**
     * Created once with the activity, so getItem always hands back the same instances. The order
     * must match titles, because both are read by the same position.
     */
    private val fragments= listOf<Fragment>(RechargeFragment(), ConsumeFragment())

    override fun setLayoutId(): Int = R.layout.activity_recharge_consume

    override fun onInitView(savedInstanceState: Bundle?) {
        Title.setBack(this)
        Title.setTitle(this, getString(R.string.text_charge_and_consume))

        findViewById<ViewPager>(R.id.viewPager).adapter =
            object : FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getItem(position: Int): Fragment = fragments[position]

                override fun getCount(): Int = fragments.size

                override fun getPageTitle(position: Int): CharSequence =
                    titles[position]

            }

        // Runs after the adapter is set, so the tabs are built from getCount and getPageTitle.
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById(R.id.viewPager))
    }
}
