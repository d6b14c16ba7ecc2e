/*
 * Shows a web page in a BaseWebViewFragment, loaded with POST from the app URL. The toolbar's back
 * button steps through web history, its home button loads the start address again, and a scan menu
 * action opens a QR screen. The scanned code then replaces that screen with a RedEnvelopsFragment.
 * ButterKnife binds the views in onCreateView and releases them in onDestroyView.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tellanix.uim.App;
import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.R;
import com.tellanix.uim.ui.UimWebView;
import com.tellanix.uim.utils.MediaFileUtils;

public class DreamgemFragment extends BaseWebViewFragment {
	UimWebView webView;

	ImageButton vGoBack;
	ImageButton btnToolbarHome;

	ProgressBar progressBar;

	Unbinder unbinder;

	public static DreamgemFragment newInstance() {
		return new DreamgemFragment();
	}

	@Override
	protected void configureActionBar() {
		super.configureActionBar();
		toolbar = viewFragment.findViewById(R.id.toolbar);
		toolbar.setTitle("");

		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                             Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		unbinder = ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unbinder.unbind();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// If MediaFileUtils.containsUrl accepts the app URL, it is used as is. Otherwise it is
		// treated as a path and appended to a fixed base address. For example, "/home" becomes the
		// base followed by "/home".
		String url = MediaFileUtils.containsUrl(App.shared().getAppUrl()) ? App.shared().getAppUrl() :
				"https://portal.example" + App.shared().getAppUrl();
		initWebView(UimWebView.HttpMethod.Post, url);

		// The back control is removed from the layout, and the home control stays visible as the
		// reload button.
		vGoBack.setVisibility(View.GONE);
		btnToolbarHome.setVisibility(View.VISIBLE);
	}

	@Override
	protected int layoutRes() {
		return R.layout.fragment_dreamgem;
	}

	@Override
	public void clickBack(View view) {
		// Nothing happens when the web view has no history.
		if (!webView.canGoBack()) return;
		webView.goBack();
	}

	@Override
	public void clickReload(View view) {
		// Builds the same start address as onViewCreated, so this goes back to the start page
		// rather than reloading the current one.
		String url = MediaFileUtils.containsUrl(App.shared().getAppUrl()) ? App.shared().getAppUrl() :
				"https://portal.example" + App.shared().getAppUrl();
		initWebView(UimWebView.HttpMethod.Post, url);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// add menu items here
		inflater.inflate(R.menu.action_bar_scan, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle button activities
		if (item.getItemId() == R.id.action_scan) {
			// Only the scan action is handled, and every other item returns false.
			return handleScanAction();
		}
		return false;
	}

	private boolean handleScanAction() {
		DreamgemScreenQRcodeFragment fragment = DreamgemScreenQRcodeFragment.newInstance(0);
		fragment.setListener(new DreamgemScreenQRcodeFragment.DreamgemScreenQRcodeFragmentListener(){

			@Override
			public void receiveQRCode(BaseFragment sender, String qrCode) {
				// The QR screen is popped first, so the red-envelope screen replaces it on the
				// stack instead of going on top of it.
				mFragmentNavigation.popFragment();

				RedEnvelopsFragment redEnvelopsFragment = RedEnvelopsFragment.newInstance(qrCode, "");
				mFragmentNavigation.pushFragment(redEnvelopsFragment);
				mFragmentNavigation.showBottomBar(View.GONE);
			}
		});
		// The QR screen is pushed and the bottom bar hidden, and returning true marks the menu
		// item as handled.
		mFragmentNavigation.pushFragment(fragment);
		mFragmentNavigation.showBottomBar(View.GONE);

		return true;
	}
}
