/*
 * Shows the timeline layout under a toolbar that is installed as the activity's action bar with an
 * up arrow; newInstance only stores the instance number in the arguments.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.R;

public class TimelineFragment extends BaseFragment {
    static final String TAG = "TimelineFragment";


    @Override
    protected int layoutRes() {
        return R.layout.fragment_timeline;
    }

    public static TimelineFragment newInstance(int argsInstance) {

        Bundle args = new Bundle();
        args.putInt("com.tellanix.uim.argsInstance", argsInstance);
        TimelineFragment fragment = new TimelineFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        // The host must be an AppCompatActivity for the casts below, and setSupportActionBar runs
        // first so that getSupportActionBar returns this toolbar's bar.
        toolbar = viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
