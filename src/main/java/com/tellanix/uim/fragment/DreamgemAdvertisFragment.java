/*
 * Shows a web page in a BaseWebViewFragment, loaded with POST from a fixed address, under a
 * toolbar whose back and home controls are hidden and whose title reads the advertising string.
 * ButterKnife binds the views in onCreateView and releases them in onDestroyView, and
 * onViewCreated uses them in between. Menu selections are not handled.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tellanix.uim.R;
import com.tellanix.uim.ui.UimWebView;

public class DreamgemAdvertisFragment extends BaseWebViewFragment {
	/**
	 * Filled by DreamgemAdvertisFragment_ViewBinding and reset to null on unbind.
	 */
	UimWebView webView;

	View vGoBack;
	View btnToolbarHome;

	ProgressBar progressBar;
	TextView toolbarTitle;

	Unbinder unbinder;

	@Override
	protected int layoutRes() { return R.layout.fragment_dreamgem; }

	public static DreamgemAdvertisFragment newInstance() {
		DreamgemAdvertisFragment fragment = new DreamgemAdvertisFragment();
		return fragment;
	}

	@Override
	protected void configureActionBar() {
		super.configureActionBar();
		// Unlike DialFragment, the toolbar is installed with Up hidden.
		toolbar = viewFragment.findViewById(R.id.toolbar);
		toolbar.setTitle("");

		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Binding happens after super inflates the view, and onViewCreated runs after this, so the
		// fields are set when it reads them.
		unbinder = ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unbinding after super.onDestroyView resets every bound field to null.
		unbinder.unbind();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The address is fixed here, unlike DreamgemFragment, which builds it from
		// App.shared().getAppUrl().
		String url = "https://portal.example/carousel";
		initWebView(UimWebView.HttpMethod.Post, url);

		// INVISIBLE hides both controls but keeps their space, so the title keeps its place.
		vGoBack.setVisibility(View.INVISIBLE);
		btnToolbarHome.setVisibility(View.INVISIBLE);

		toolbarTitle.setText(R.string.bb_advertising);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false leaves every menu item to other handlers.
		return false;
	}
}
