/*
 * Settings screen for the screen lock and save mode switches, with shortcuts into the system
 * app-permission and notification pages and a network status line. onResume loads both switch
 * states from App.shared(), and the change handlers write save mode back or send the user to set a
 * password. Connection state changes are posted to a static TaskHandler, which refreshes
 * networkStatus through a weak reference to the fragment.
 */
package com.tellanix.uim.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.tellanix.uim.App;
import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.R;
import com.tellanix.uim.call.model.ConnectionState;
import com.kyleduo.switchbutton.SwitchButton;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class PrivateSettingsFragment extends BaseFragment {
    static final String TAG = "MoreInfoFragment";
    /**
     * Screen lock state as loaded in onResume; changedScreenLocker compares against it.
     */
    private boolean isScreenLocker;
    TextView txWaring;
    TextView networkStatus;
    TextView saveMode;
    SwitchCompat swScreenLocker;
    SwitchCompat swSaveMode;
    SwitchButton sBtnScreenLocker;
    SwitchButton sBtnSaveMode;
    /**
     * Created during field initialization, so it uses the looper of the thread constructing the
     * fragment.
     */
    private TaskHandler taskHandler = new TaskHandler(this);

    public static PrivateSettingsFragment newInstance(int instance) {
        Bundle args = new Bundle();
        args.putInt("com.tellanix.uim.argsInstance", instance);
        PrivateSettingsFragment fragment = new PrivateSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void changedAutoAccept(CompoundButton compoundButton, boolean isChecked) {
        App.shared().setSaveMode(isChecked);
    }

    public void changedScreenLocker(CompoundButton compoundButton, boolean isChecked) {
        // Only a change away from the stored value navigates, so setting the switch back to what
        // onResume loaded does nothing; otherwise this screen is replaced by a PasswordFragment
        // and the bottom bar is hidden.
        if (isScreenLocker != isChecked) {
            mFragmentNavigation.replaceFragment(PasswordFragment.newInstance(0, "set"));
            mFragmentNavigation.showBottomBar(View.GONE);
        }
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        // toolbar and viewFragment come from the base class; the title is blanked and the toolbar
        // installed as the support action bar with an up arrow.
        toolbar = viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void didChangedConnectionState(ConnectionState state) {
        super.didChangedConnectionState(state);
        // The refresh is posted rather than done here so it runs on taskHandler's looper.
        taskHandler.sendEmptyMessage(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        isScreenLocker = App.shared().isScreenLocker();
        swScreenLocker.setChecked(isScreenLocker);
        swSaveMode.setChecked(App.shared().isSaveMode());
        // Save mode can only be changed while the screen lock is on: with the lock off its switch
        // is shown but disabled.
        swSaveMode.setEnabled(swScreenLocker.isChecked());
        swSaveMode.setVisibility(View.VISIBLE);
        saveMode.setVisibility(View.VISIBLE);
    }

    public void onViewClicked(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.app_permissions:
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.fromParts("package", App.shared().getPackageName(), null));
                getActivity().startActivity(intent);
                break;
            case R.id.notify_settings:
                // API 26 and later take the package through EXTRA_APP_PACKAGE, 21 to 25 through
                // app_package and app_uid extras, and older versions fall back to the app details
                // page.
                if (Build.VERSION.SDK_INT > 25) {
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                } else if (Build.VERSION.SDK_INT >= 21) {
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra("app_package", getActivity().getPackageName());
                    intent.putExtra("app_uid", getActivity().getApplicationInfo().uid);
                } else {
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                }
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The warning text is optional in the layout, so it is filled only when bound; the app
        // name replaces the format placeholder.
        if (txWaring != null) {
            String waring = getResources().getString(R.string.text_error_warning);
            String appName = getResources().getString(R.string.app_name);
            waring = String.format(Locale.getDefault(), waring, appName);
            txWaring.setText(waring);
        }
        refreshConnectState(networkStatus);
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_private_setting;
    }

    private static class TaskHandler extends Handler {
        /**
         * A weak reference keeps a queued message from holding a destroyed fragment in memory.
         */
        final WeakReference<PrivateSettingsFragment> fragmentRef;

        TaskHandler(PrivateSettingsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PrivateSettingsFragment fragment = fragmentRef.get();
            // A collected fragment means the screen is gone, so the message is dropped.
            if (fragment == null) return;
            fragment.refreshConnectState(BaseFragment.connectionState, fragment.networkStatus);
        }
    }
}
