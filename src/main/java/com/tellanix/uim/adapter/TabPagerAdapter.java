/*
 * Pages a fixed set of titled fragments in a ViewPager. addFragment appends to parallel title and
 * fragment lists, which must be filled before the adapter is attached, since positions index both.
 * destroyItem hides a page's fragment instead of tearing it down, and instantiateItem shows it
 * again, each in its own committed transaction.
 */
package com.tellanix.uim.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter{

    /**
     * Kept so the show and hide transactions run on the same manager as the base class.
     */
    private FragmentManager fragmentManager;
    private List<String> titles;
    private List<Fragment> fragments;

    public TabPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.titles = new ArrayList<>();
        this.fragments = new ArrayList<>();
    }

    /**
     * Title and fragment are appended together, so index i in both lists belongs to the same page.
     */
    public void addFragment(String title, Fragment fragment){
        this.titles.add(title);
        this.fragments.add(fragment);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The base class is not called here, so the fragment is not removed and keeps its state;
        // it is only hidden.
        Fragment fragment = fragments.get(position);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.hide(fragment);
        transaction.commit();
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class supplies the page's fragment; it is then made visible in case an earlier
        // destroyItem hid it.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.show(fragment);
        transaction.commit();
        return fragment;
    }

}
