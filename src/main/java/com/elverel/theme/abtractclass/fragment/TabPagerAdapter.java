/*
 * Serves pages to a ViewPager from a list of fragments supplied by the caller, one page per list
 * entry in list order.
 */
package com.elverel.theme.abtractclass.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter {
    public static final String TAG = TabPagerAdapter.class.getSimpleName();
    private ArrayList<Fragment> fragments;

    public TabPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        // Keeps the caller's list object itself, so adding or removing entries changes getCount,
        // which the pager sees after notifyDataSetChanged.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        // Only removes the view from the container instead of running the FragmentPagerAdapter
        // version; any failure is printed and ignored.
        try {
            ((ViewPager) container).removeView((View) object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
