/*
 * Settings screen with a push-sound switch, two links into system settings and a network status
 * label. Toggling the switch sends the new value through FriendPushNotifier, blocks further
 * toggles until that task completes, then re-syncs the switch from App's stored setting.
 * onViewClicked builds a settings Intent for the tapped link, picking the notification-settings
 * form by API level. A connection-state change posts a message to TaskHandler, which refreshes the
 * status label on the handler's thread through a weak reference to the fragment.
 */
package com.tellanix.uim.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tellanix.uim.App;
import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.R;
import com.tellanix.uim.api.FriendPushNotifier;
import com.tellanix.uim.call.model.ConnectionState;
import com.tellanix.uim.manager.realm.entities.User;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;

public class PermissionFragment extends BaseFragment {
    static final String TAG = "MoreInfoFragment";

    SwitchCompat swPushSound;

    TextView appPermissions;

    TextView notifySettings;

    TextView networkStatus;

    /**
     * Created with the fragment, so the Handler uses the looper of the thread constructing the
     * fragment.
     */
    private TaskHandler taskHandler = new TaskHandler(this);

    private User user;
    Unbinder unbinder;

    /**
     * Stores argsInstance in the fragment's arguments under the given key, so it survives
     * re-creation with the fragment.
     */
    public static PermissionFragment newInstance(int argsInstance) {
        Bundle args = new Bundle();
        args.putInt("com.tellanix.uim.argsInstance", argsInstance);
        PermissionFragment fragment = new PermissionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // Ignores toggles while a previous update is still pending
    public void changedNotificationSound(CompoundButton buttonView, boolean isChecked) {
        // The switch's activated state serves as a busy flag: it is set before the request and
        // cleared only in onComplete.
        if (buttonView.isActivated()) {
            return;
        }
        buttonView.setActivated(true);
        // Passing the activity ties the completion listener to it, so the listener is removed when
        // that activity stops.
        FriendPushNotifier.getDefaultInstance().setNotificationSound(isChecked)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        // The switch is touched only while the view is still bound (unbind nulls
                        // swPushSound) and this screen is the current fragment.
                        Fragment f = mFragmentNavigation.getCurrentFragment();
                        if (swPushSound != null && f instanceof PermissionFragment) {
                            // The switch is reset from the stored setting, not from isChecked, so
                            // it shows the persisted value. This setChecked runs while the switch
                            // is still activated, so the change callback it may trigger returns
                            // early and sends no second update.
                            swPushSound.setChecked(App.shared().isPushNotificationSound());
                            swPushSound.setActivated(false);
                        }
                    }
                });
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        toolbar = viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void didChangedConnectionState(ConnectionState connectionState) {
        super.didChangedConnectionState(connectionState);
        // The refresh is deferred to taskHandler instead of touching the label directly in this
        // callback.
        taskHandler.sendEmptyMessage(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the bind in onCreateView, and afterwards the bound fields are null.
        unbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void onViewClicked(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.app_permissions:
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The package URI targets this app's details page in system settings.
                Uri uri = Uri.fromParts("package", App.shared().getPackageName(), null);
                intent.setData(uri);
                getActivity().startActivity(intent);
                break;
            case R.id.notify_settings:
                // Above N_MR1 (API 26 and up) the package goes in the APP_PACKAGE extra. API 21 to
                // 25 use the app_package and app_uid extras, and older versions fall back to the
                // app details page.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", getActivity().getPackageName());
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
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
        // Runs after binding, so swPushSound is set, and it starts the switch at the stored
        // push-sound value.
        swPushSound.setChecked(App.shared().isPushNotificationSound());
        // This screen hides the bottom bar.
        mFragmentNavigation.showBottomBar(View.GONE);
        refreshConnectState(networkStatus);

    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_permission_settings;
    }

    // Refreshes the network status label when the connection state changes
    private static class TaskHandler extends Handler {

        /**
         * The weak reference keeps queued messages from holding a destroyed fragment, and a
         * cleared reference makes handleMessage do nothing.
         */
        final WeakReference<PermissionFragment> weak;

        TaskHandler(PermissionFragment permissionFragment) {
            weak = new WeakReference<>(permissionFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PermissionFragment permissionFragment = weak.get();
            if (permissionFragment == null) {
                return;
            }
            switch (msg.what) {
                // 0 is the only message code sent, from didChangedConnectionState.
                case 0:
                    permissionFragment.refreshConnectState(connectionState, permissionFragment.networkStatus);
                    break;
            }
        }
    }
}
