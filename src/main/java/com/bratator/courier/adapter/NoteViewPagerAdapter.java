/*
 * Hands a ViewPager the fragments of a fixed list by position. The page count is the list size, so
 * the list must be non-null before the pager asks for pages.
 */
package com.bratator.courier.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The pages of the call screen: one fragment each.
 */
public class NoteViewPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> list;

    public NoteViewPagerAdapter(FragmentManager fm, List<Fragment> list) {
        super(fm);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
