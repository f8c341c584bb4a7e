/*
 * Feeds a ViewPager from two parallel lists filled by addFragment, one of fragments and one of tab
 * titles, and serves them to FragmentPagerAdapter by position.
 */
package com.pribeza.shortalarm.deskclock.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's pages, in the order they were added, each with its tab title.
 */
public class AlarmFragmentPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> mFragments = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();

    public AlarmFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * The title and the fragment are appended together so that index i in both lists is the same
     * page; getCount reads only mFragments, so the two lists must stay the same length.
     */
    public void addFragment(String title, Fragment fragment) {
        mTitles.add(title);
        mFragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        // The pager asks only for positions 0 to getCount() - 1; any other index throws
        // IndexOutOfBoundsException.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }
}
