/*
 * Pages a fixed list of fragments with a parallel list of titles, and FragmentStatePagerAdapter
 * saves and drops the state of off-screen fragments. titles needs at least one entry per fragment,
 * or getPageTitle throws.
 */
package com.bratator.courier.widget

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import java.util.ArrayList

class FragmentPagerAdapter(
    fm: FragmentManager, private var fragments: List<Fragment>,
    private val titles: ArrayList<String>
) :
    FragmentStatePagerAdapter(fm) {


    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.count()

    override fun getPageTitle(position: Int): CharSequence = titles[position]


}
