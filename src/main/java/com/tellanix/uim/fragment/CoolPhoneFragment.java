/*
 * Hosts a web view that loads the app URL with a POST, resolving relative paths against a fixed
 * host, behind a toolbar with a reload button and a scan menu action. ButterKnife binds the fields
 * in onCreateView once the superclass has inflated the view, and the unbinder is released in
 * onDestroyView. The back button is hidden on load, but clickBack still steps the web view back
 * through its history. Choosing scan pushes an add-friends fragment and hides the bottom bar.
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
import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tellanix.uim.App;
import com.tellanix.uim.R;
import com.tellanix.uim.ui.UimWebView;
import com.tellanix.uim.utils.MediaFileUtils;

public class CoolPhoneFragment extends BaseWebViewFragment {

    ProgressBar progressBar;
    UimWebView webView;
    ImageButton vGoBack;
    ImageButton btnToolbarHome;

    Unbinder unbinder;

    public static CoolPhoneFragment newInstance() {
        return new CoolPhoneFragment();
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_coolphone;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        // Binding needs the view the superclass just inflated; unbinder stays null until this
        // runs, so onDestroyView depends on onCreateView having completed.
        unbinder = ButterKnife.bind(this,contentView);
        return contentView;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }
    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        // Making this toolbar the support action bar is what lets onCreateOptionsMenu place the
        // scan item on it; the title is blanked.
        toolbar = (Toolbar) viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void clickBack(View view) {
        // With no history this does nothing, so the fragment itself is never left from here.
        if (!webView.canGoBack()) {
            return;
        }
        webView.goBack();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // relative app URLs are resolved against the default host
        String url = MediaFileUtils.containsUrl(App.shared().getAppUrl())?
                App.shared().getAppUrl() : "https://portal.example"+App.shared().getAppUrl();
        initWebView(UimWebView.HttpMethod.Post, url);
        vGoBack.setVisibility(View.GONE);
        btnToolbarHome.setVisibility(View.VISIBLE);
    }

    @Override
    public void clickReload(View view) {
        // Rebuilds the URL from the current app URL on every reload; this logic must stay in step
        // with onViewCreated.
        String url = MediaFileUtils.containsUrl(App.shared().getAppUrl())?
                App.shared().getAppUrl() : "https://portal.example"+App.shared().getAppUrl();
        initWebView(UimWebView.HttpMethod.Post, url);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_bar_scan, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Returns true only for the scan item; other items report false without passing
            // through to the superclass.
            case R.id.action_scan:
                ContactAddFriendsFragment fragment = ContactAddFriendsFragment.newInstance(
                        selectedRealmIdentifier(), 1, null);
                mFragmentNavigation.pushFragment(fragment);
                mFragmentNavigation.showBottomBar(View.GONE);
                result = true;
                break;
        }
        return result;
    }
}
