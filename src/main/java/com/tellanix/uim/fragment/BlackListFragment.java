/*
 * Blacklist screen. Through BaseFragment it uses the fragment_black_list layout and places a
 * title-less toolbar with an up arrow into the host activity's action bar. Its lifecycle overrides
 * only call super.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.R;

/**
 * 黑名单
 */
public class BlackListFragment extends BaseFragment {

    private static final String TAG = "BlackListFragment";

    @Override
    protected int layoutRes() {
        return R.layout.fragment_black_list;
    }

    public static BlackListFragment newInstance() {
        return new BlackListFragment();
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        // Looks up the toolbar inside viewFragment, so this needs the inflated layout. The host
        // activity must be an AppCompatActivity for the casts below.
        toolbar = viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((androidx.appcompat.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
