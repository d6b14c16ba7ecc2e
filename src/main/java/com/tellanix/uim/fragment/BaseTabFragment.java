package com.tellanix.uim.fragment;

import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tellanix.uim.BaseFragment;

/**
 * A screen of pages under a tab strip; the subclasses find both in their layout.
 */
public abstract class BaseTabFragment extends BaseFragment {
    protected ViewPager viewPager;
    protected TabLayout tabLayout;

    /** The screen's own view, which hosts its snackbars. */
    protected ViewGroup getRootViewGroup() {
        return (ViewGroup) viewFragment;
    }
}
