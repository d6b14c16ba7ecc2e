/*
 * Builds a settings screen with rows for account, profile and private settings, a push-sound
 * switch, a version label and an export row that starts hidden. The binding class fills the view
 * fields and forwards each click, long press and switch change to the matching public method here.
 * The account and profile rows are disabled when tapped and re-enabled by a delayed TaskHandler
 * message. Taps and long presses on the version label are counted against a shared 10-second reset
 * sent through the same handler. The push-sound switch uses its activated flag to ignore new
 * toggles until the server call finishes.
 */
package com.tellanix.uim.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tellanix.uim.App;
import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.R;
import com.tellanix.uim.api.FriendPushNotifier;
import com.tellanix.uim.manager.realm.RealmManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.kyleduo.switchbutton.SwitchButton;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class MoreMultipleDomainFragment extends BaseFragment {

    static final String TAG = "MoreFragment";
    TextView accountSetting;
    TextView profileSetting;
    SwitchButton swPushSound;
    TextView export;
    TextView version;
    /**
     * Counters for taps and long presses on the version label; TaskHandler message 1 zeroes both
     * together, about 10 seconds after the first tap or long press of a round.
     */
    private int countVersionClicked = 0, countVersionLongClicked = 0;
    /**
     * Created with the fragment, so it handles messages on the looper of the thread that builds
     * the fragment. Message codes: 1 resets the version counters, 2 shows the not-alive notice, 3
     * and 4 re-enable the account and profile rows.
     */
    private TaskHandler taskHandler = new TaskHandler(this);

    public static MoreMultipleDomainFragment newInstance() {
        return new MoreMultipleDomainFragment();
    }

    public void accountSetting(View view) {
        // Disabling the row and re-enabling it 300 ms later through message 3 keeps a quick double
        // tap from pushing the account screen twice.
        view.setEnabled(false);
        taskHandler.sendEmptyMessageDelayed(3, 300);
        mFragmentNavigation.showBottomBar(View.GONE);
        mFragmentNavigation.pushFragment(AccountSettingFragment.newInstance());
    }

    public void profileSetting(View view) {
        // Same guard as accountSetting, with message 4 re-enabling the profile row.
        view.setEnabled(false);
        taskHandler.sendEmptyMessageDelayed(4, 300);
        mFragmentNavigation.showBottomBar(View.GONE);
        mFragmentNavigation.pushFragment(BaseProfileFragment.newInstance());
    }

    public void serviceSettings(View view) {
        if (TextUtils.isEmpty("")) {
            return;
        }

        view.setEnabled(false);
        mFragmentNavigation.showBottomBar(View.GONE);
        mFragmentNavigation.pushFragment(BulletinDetailFragment.newInstance(""));
    }

    public void changedNotificationSound(CompoundButton buttonView, boolean isChecked) {
        // The activated flag marks a request in flight; any toggle made before it clears,
        // including the setChecked call in the completion listener, returns here without starting
        // another request.
        if (buttonView.isActivated()) {
            return;
        }

        buttonView.setActivated(true);
        // Registering against the activity lets the Tasks API remove the listener when the
        // activity stops. On completion the switch shows whatever
        // App.shared().isPushNotificationSound() reports, not the isChecked value that was sent.
        FriendPushNotifier.getDefaultInstance()
                .setNotificationSound(isChecked)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        // The switch is only synced while this screen is on top. setChecked runs
                        // before the flag is cleared, so the change it causes is caught by the
                        // guard above and does not send a new request.
                        if (mFragmentNavigation.getCurrentFragment() instanceof MoreMultipleDomainFragment) {
                            swPushSound.setChecked(App.shared().isPushNotificationSound());
                            swPushSound.setActivated(false);
                        }
                    }
                });
    }

    public void privateSettings(View view) {
        view.setEnabled(false);
        mFragmentNavigation.showBottomBar(View.GONE);
        mFragmentNavigation.pushFragment(PrivateSettingsFragment.newInstance(0));
    }

    public void clickExport(View view) {
        RealmManager.getInstance().exportData();
    }

    public void clickVersion(View view) {
        // Only the first tap of a round schedules the 10-second reset, so all ten taps must land
        // inside that window.
        if (countVersionClicked == 0) {
            taskHandler.sendEmptyMessageDelayed(1, 10000);
        }

        countVersionClicked++;

        // On the tenth tap the counter restarts at 1, so another round needs nine more taps before
        // the reset fires. Example: taps one to ten within 10 s send the Check_Alive broadcast,
        // and message 2 shows the not-alive notice two seconds later.
        if (countVersionClicked == 10) {
            countVersionClicked = 1;
            Snackbar.make(view, "Wait response... ", Snackbar.LENGTH_LONG).show();

            Intent intent = new Intent("com.tellanix.uim.manager.fcm.action.Check_Alive");
            getActivity().sendBroadcast(intent);
            taskHandler.sendEmptyMessageDelayed(2, 2000);
        }
    }

    public boolean longClickVersion(View view) {
        Log.i(TAG, "longClickVersion=" + countVersionLongClicked);

        // Shares reset message 1 with clickVersion, so a long press can open the 10-second window
        // for both counters.
        if (countVersionLongClicked == 0) {
            taskHandler.sendEmptyMessageDelayed(1, 10000);
        }

        countVersionLongClicked++;

        // Three long presses within the window flip the export row between hidden and shown; the
        // counter restarts at 1, so the next flip needs two more.
        if (countVersionLongClicked == 3) {
            countVersionLongClicked = 1;
            export.setVisibility(export.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        }

        // Returning false leaves the long press unconsumed, so the framework still delivers a
        // click on release, which also counts toward clickVersion.
        return false;
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_more_multiple_domain;
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        // The toolbar field and viewFragment come from BaseFragment; the toolbar becomes the
        // activity's action bar with an empty title and an up arrow.
        toolbar = viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The export row is hidden again each time the view is created and only appears after
        // three long presses on the version label.
        super.onViewCreated(view, savedInstanceState);

        // VersionName
        version.setText(String.format(Locale.getDefault(), "%s: %s (%d)",
                getResources().getString(R.string.text_version),
                "1.3.40",
                63));

        // checked PushNotification
        swPushSound.setChecked(App.shared().isPushNotificationSound());

        // hide export
        export.setVisibility(View.GONE);
    }

    private static class TaskHandler extends Handler {
        /**
         * A weak reference keeps delayed messages, some up to 10 seconds away, from holding a
         * destroyed fragment in memory; once the reference is cleared, every message does nothing.
         */
        final WeakReference<MoreMultipleDomainFragment> weak;

        TaskHandler(MoreMultipleDomainFragment fragment) {
            weak = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MoreMultipleDomainFragment fragment = weak.get();
            if (fragment == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    fragment.countVersionClicked = 0;
                    fragment.countVersionLongClicked = 0;
                    break;
                case 2:
                    // getView returns null once the view is destroyed, so the notice is dropped
                    // instead of failing.
                    View view = fragment.getView();
                    if (view != null) {
                        Snackbar.make(view, "Keep connect service is not alive", Snackbar.LENGTH_SHORT).show();
                    }
                    break;
                case 3:
                    // The null checks cover messages that arrive after unbind has cleared the
                    // bound fields.
                    if (fragment.accountSetting != null) {
                        fragment.accountSetting.setEnabled(true);
                    }
                    break;
                case 4:
                    if (fragment.profileSetting != null) {
                        fragment.profileSetting.setEnabled(true);
                    }
                    break;
            }
        }
    }
}
