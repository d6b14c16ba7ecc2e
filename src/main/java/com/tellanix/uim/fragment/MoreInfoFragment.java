/*
 * Runs the settings screen: it shows the user's own account record from Realm, switches for auto
 * accept, notification sound and status bar, a font-size slider, a version label with hidden tap
 * gestures, and a logout action. A Realm query for users whose type is Me feeds
 * refreshPersonalData in onCreate, on every change to the results, and again in onResume. A static
 * TaskHandler carries three kinds of message: a connection refresh, a tap-counter reset and a
 * liveness timeout. A broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * cancels that timeout when a reply arrives. Logout is a chain of tasks: push unbind, then chat
 * logout, then a local data wipe and a restart broadcast.
 */
package com.tellanix.uim.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tellanix.uim.App;
import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.ExtensionsKt;
import com.tellanix.uim.FeatureFlags;
import com.tellanix.uim.R;
import com.tellanix.uim.api.FriendPushNotifier;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.call.model.ConnectionState;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.utils.BroadcastUtils;
import com.tellanix.uim.utils.DialogManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.snackbar.Snackbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

@SuppressWarnings("ConstantConditions")
public class MoreInfoFragment extends BaseFragment {

    static final String TAG = "MoreInfoFragment";

    /**
     * Handles the fragment's delayed messages on the looper of the thread that created it. The
     * fragment is held only weakly, so a pending delayed message does not keep a destroyed
     * fragment in memory.
     */
    private static class TaskHandler extends Handler {

        final WeakReference<MoreInfoFragment> weak;

        TaskHandler(MoreInfoFragment fragment) {
            super();
            weak = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The fragment may be collected while messages are still queued; in that case every
            // message is dropped.
            MoreInfoFragment fragment = weak.get();
            if (fragment == null) {
                return;
            }

            switch (msg.what) {
                case 0:
                    // What 0 is posted by didChangedConnectionState and redraws the network status
                    // label.
                    fragment.refreshConnectState(connectionState, fragment.networkStatus);
                    break;
                case 1:
                    // What 1 is posted ten seconds after the first tap or long press of a series,
                    // so both gesture counters restart from zero.
                    fragment.countVersionClicked = 0;
                    fragment.countVersionLongClicked = 0;
                    break;
                case 2:
                    // What 2 fires two seconds after a liveness check, unless the receiver removed
                    // it because the reply came first.
                    View rootView = fragment.getView();
                    if (rootView != null) {
                        Snackbar.make(rootView, "Keep connect service is not alive", Snackbar.LENGTH_SHORT)
                                .show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Listens for the reply to the liveness check that clickVersion broadcasts.
     */
    private BroadcastReceiver receiver;

    SwitchCompat swAutoAccept;
    TextView autoAccept;
    SwitchCompat swStatusBar;
    SwitchCompat swPushSound;
    TextView export;
    TextView networkStatus;
    TextView version;
    ImageView ivAvatar;
    TextView tvName;
    TextView tvID;
    TextView tvPrefixID;
    TextView tvStatus;
    TextView tvFontSize;
    AppCompatSeekBar sbFontSize;
    TextView tvProfile;
    ImageView ivQRCode;

    /**
     * Gesture counters for the version label; TaskHandler message 1 resets them.
     */
    private int countVersionClicked = 0;
    private int countVersionLongClicked = 0;

    /**
     * Live Realm results for the user's own account. It is kept as a field so its change listener
     * stays attached and can be removed in onDestroy.
     */
    private RealmResults<User> userSource;
    private boolean isScreenLocker;

    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress maps to a percentage in steps of ten; for example, progress 3 shows 130.
            tvFontSize.setText(String.format(getString(R.string.text_font_size), progress * 10 + 100));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The scale is stored only when the drag ends, not on every step; progress 3 gives 1.0
            // + 3/10 = 1.3.
            float scale =  1.0f + (float) seekBar.getProgress() / 10.0f;
            App.shared().setFontScale(scale);
        }
    };

    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        toolbar = viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Created with the field initializers, so it exists before onCreate registers the receiver
     * that removes its messages.
     */
    private TaskHandler taskHandler = new TaskHandler(this);

    @Override
    protected int layoutRes() {
        return R.layout.fragment_more_info;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The bottom bar is shown again here because each navigation handler below hides it before
        // pushing a sub-screen.
        mFragmentNavigation.showBottomBar(View.VISIBLE);
        swAutoAccept.setChecked(App.shared().isAutoAccept());
        swPushSound.setChecked(App.shared().isPushNotificationSound());
        swStatusBar.setChecked(App.shared().showStatusBar());
        tvPrefixID.setText(new StringBuilder(tvPrefixID.getText() + ":"));
        // Converts the stored scale to the percentage the slider shows; for example, 1.5 gives 100
        // + 0.5 * 100 = 150.
        tvFontSize.setText(String.format(getString(R.string.text_font_size), (int) (100 + (App.shared().getFontScale() - 1) * 100.0f)));
        version.setText(String.format(Locale.getDefault(), "%s: %s (%d)", getResources().getString(R.string.text_version), "1.3.40", 63));

        autoAccept.setVisibility(FeatureFlags.analyticsEnabled ? View.VISIBLE : View.GONE);
        swAutoAccept.setVisibility(FeatureFlags.analyticsEnabled ? View.VISIBLE : View.GONE);

        // The status bar row and its switch are always hidden on this screen. The export row
        // starts hidden, and only the long-press gesture on the version label reveals it.
        tvStatus.setVisibility(View.GONE);
        swStatusBar.setVisibility(View.GONE);

        export.setVisibility(View.GONE);
        // Inverse of the mapping in onStopTrackingTouch: scale 1.5 gives progress 5. The listener
        // is attached after setProgress, so this initial value does not pass through
        // onProgressChanged.
        sbFontSize.setProgress((int) ((App.shared().getFontScale() - 1) * 10));
        sbFontSize.setOnSeekBarChangeListener(seekBarChangeListener);

        refreshConnectState(networkStatus);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver acts only while a view exists. It confirms with a snackbar and removes
        // message 2, so the "not alive" snackbar does not follow.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                View rootView = getView();
                if (rootView == null) {
                    return;
                }

                Snackbar.make(rootView, "Keep connect service is alive", Snackbar.LENGTH_SHORT)
                        .show();

                taskHandler.removeMessages(2);
            }
        };
        IntentFilter filter = new IntentFilter("com.tellanix.uim.manager.fcm.action.Response_Alive");
        getActivity().registerReceiver(receiver, filter);

        // Selects the users whose type code is the Me status. first(null) yields null when none
        // match, and refreshPersonalData treats that as an empty profile.
        RealmQuery<User> query = RealmManager.getInstance().getUsers().where();
        query.equalTo("type", FriendStatus.Me.toCode());

        userSource = query.findAll();
        // This runs before the views are bound, so it takes the early-return branch; onResume
        // fills the views later.
        refreshPersonalData(userSource.first((User) null));

        // Every Realm change to the matching set redraws the profile.
        userSource.addChangeListener(realmObject -> {
            refreshPersonalData(realmObject.first((User) null));
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Must pair with the registration in onCreate, because unregistering a receiver that was
        // never registered throws.
        getActivity().unregisterReceiver(receiver);
        if (userSource != null) {
            userSource.removeAllChangeListeners();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the cached results, because the views were bound after the first refresh in
        // onCreate.
        RealmResults<User> userSource = this.userSource;
        if (userSource != null) {
            refreshPersonalData(userSource.first((User) null));
        }
    }

    @Override
    public void didChangedConnectionState(final ConnectionState state) {
        super.didChangedConnectionState(state);
        // The label update is posted through the handler instead of being done here, so it runs on
        // the handler's looper.
        taskHandler.sendEmptyMessage(0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_bar_more, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logout is handled only while the chat server is connected; otherwise the selection goes
        // straight to the superclass.
        if (!connectedChatServer()) {
            return super.onOptionsItemSelected(item);
        }

        int id = item.getItemId();
        if (id == R.id.action_logout) {
            doLogout();
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("unused")
    public void changedAutoAccept(CompoundButton view, boolean isChecked) {
        App.shared().setAutoAccept(isChecked);
    }

    @SuppressWarnings("unused")
    public void changedNotificationSound(CompoundButton view, boolean isChecked) {
        if (getActivity() == null) {
            return;
        }

        // Only select by user
        if (view.isActivated()) {
            return;
        }

        // The activated flag marks a request in flight. The completion callback calls setChecked,
        // which fires this listener again while the flag is still set, so that echo returns above.
        // The flag is cleared only after the switch has been synced.
        view.setActivated(true);
        FriendPushNotifier.getDefaultInstance().setNotificationSound(isChecked)
                .addOnCompleteListener(getActivity(), (OnCompleteListener<Boolean>) task -> {
                    // The switch is reset to the stored setting, which may differ from what the
                    // user picked, but only if this fragment is still the current one.
                    Fragment fragment = mFragmentNavigation.getCurrentFragment();
                    if (fragment instanceof MoreInfoFragment) {
                        swPushSound.setChecked(App.shared().isPushNotificationSound());
                        swPushSound.setActivated(false);
                    }
                });
    }

    @SuppressWarnings("unused")
    public void changedStatusBar(CompoundButton view, boolean isChecked) {
        App.shared().enableStatusBar(isChecked);
    }

    public void clickExport(View view) {
        RealmManager.getInstance().exportDatabase();
    }

    public void clickVersion(View view) {
        // The first tap of a series arms the ten-second reset. Ten taps within ten seconds reach
        // the check below; slower tapping is cleared by message 1 before reaching ten.
        if (countVersionClicked == 0) {
            taskHandler.sendEmptyMessageDelayed(1, 10 * 1000);
        }

        countVersionClicked++;
        if (countVersionClicked == 10) {
            // The counter restarts at 1, not 0, so the reset already pending from the first tap
            // still governs the series. Nine more taps trigger another check.
            countVersionClicked = 1;
            Snackbar.make(view, "Wait response... ", Snackbar.LENGTH_LONG).show();

            // Sends the liveness check and arms a two-second timeout. The receiver removes message
            // 2 if the reply arrives sooner.
            Intent intent = new Intent("com.tellanix.uim.manager.fcm.action.Check_Alive");
            getActivity().sendBroadcast(intent);

            taskHandler.sendEmptyMessageDelayed(2, 2000);
        }
    }

    public boolean longClickVersion(View view) {

        Log.i(TAG, "longClickVersion=" + countVersionLongClicked);

        if (countVersionLongClicked == 0) {
            taskHandler.sendEmptyMessageDelayed(1, 10 * 1000);
        }

        countVersionLongClicked++;
        // The third long press in a series toggles the export row between visible and gone.
        if (countVersionLongClicked == 3) {
            countVersionLongClicked = 1;
            export.setVisibility(export.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        }

        // Returning false leaves the long press unconsumed, so the framework also performs the
        // normal click when the finger lifts, and clickVersion counts it.
        return false;
    }

    @SuppressWarnings("unused")
    public void privateSettings(View view) {
        // Disabling the row blocks a second push of the same screen from repeated taps.
        view.setEnabled(false);
        mFragmentNavigation.showBottomBar(View.GONE);
        mFragmentNavigation.pushFragment(PrivateSettingsFragment.newInstance(0));
    }

    @SuppressWarnings("unused")
    public void clickBlackList(View view) {
        view.setEnabled(false);
        mFragmentNavigation.showBottomBar(View.GONE);
        mFragmentNavigation.pushFragment(BlackListFragment.newInstance());
    }

    @SuppressWarnings("unused")
    public void clickProfile(View view) {
        view.setEnabled(false);
        mFragmentNavigation.showBottomBar(View.GONE);
        mFragmentNavigation.pushFragment(BaseProfileFragment.newInstance());
    }

    public static MoreInfoFragment newInstance(int mode) {
        Bundle args = new Bundle();
        // The mode is stored in the fragment arguments under this key.
        args.putInt("com.tellanix.uim.argsInstance", mode);
        MoreInfoFragment fragment = new MoreInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void refreshPersonalData(User user) {
        Context context = getContext();
        // Null views mean the layout is not bound yet or was already unbound. This branch blanks
        // whichever views exist and disables the profile row.
        if (context == null || user == null || tvName == null || tvID == null) {

            if (tvProfile != null) {
                tvProfile.setEnabled(false);
                tvProfile.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            }

            if (ivQRCode != null) {
                ivQRCode.setVisibility(View.GONE);
            }

            if (tvID != null) {
                tvID.setText("");
            }

            if (tvName != null) {
                tvName.setText("");
            }

            if (ivAvatar != null) {
                ivAvatar.setImageResource(R.color.transparent);
            }
            return;
        }

        // A record deleted from Realm is no longer valid, so the app is asked to restart instead
        // of reading from it.
        if (!user.isValid()) {
            BroadcastUtils.broadcastRestart();
            return;
        }

        tvID.setText(user.getUniqueId());
        // An empty name leaves the previous text in place.
        if (!TextUtils.isEmpty(user.getName())) {
            tvName.setText(user.getName());
        }
        if (!TextUtils.isEmpty(user.getAvatar())) {
            // The avatar is a local file path. Disk caching is off, so a file replaced at the same
            // path is decoded again; the image is circle-cropped and shows a placeholder while
            // loading.
            com.bumptech.glide.Glide.with(context)
                    .load(new File(user.getAvatar()))
                    .apply(new com.bumptech.glide.request.RequestOptions().circleCrop().diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.mipmap.icon_personphoto_big_default_person))
                    .into(ivAvatar);
        }
    }

    private void doLogout() {

        if ((getActivity() == null) || (getContext() == null)) return;

        // Only the positive button starts the unbind; any other button does nothing.
        DialogManager.getSharedInstance().showLogoutDialog(getActivity(), (dialog, which) -> {
            switch (which) {
                case POSITIVE:
                    doUnBind();
                    break;
            }
        });
    }

    private void doUnBind() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        DialogManager.getSharedInstance().showWaitDialog(activity);
        Task<Boolean> task = FriendPushNotifier.getInstance(ExtensionsKt.getCurrentDomainId()).unbind();
        // After the push unbind succeeds, the chat token is cleared and the wait dialog is shown
        // again for the chat logout.
        task.addOnSuccessListener(activity, (OnSuccessListener<Boolean>) result -> {
            QuickbloxManagerBase.getOrCreate().setToken("");
            DialogManager.getSharedInstance().showWaitDialog(getActivity());
            Task<Void> logoutTask = QuickbloxManagerBase.getOrCreate().logout();
            // The complete listener dismisses the dialog on both success and failure of the
            // logout.
            logoutTask.addOnCompleteListener(getActivity(), (OnCompleteListener<Void>) state -> DialogManager.getSharedInstance().dismiss());
            logoutTask.addOnSuccessListener(getActivity(), (OnSuccessListener<Void>) result12 -> {
                // Local state is wiped only after the logout succeeds: the QR path, the Realm
                // data, and then a restart broadcast.
                App.shared().setQRCodePath("");
                RealmManager.clearData();
                BroadcastUtils.broadcastRestart();
            });
            logoutTask.addOnFailureListener((OnFailureListener) error -> DialogManager.getSharedInstance().showMessageDialog(getActivity(),R.string.logout_unsuccessfully));
        });
        // An unbind failure offers a retry that reruns the whole sequence from the wait dialog
        // onward.
        task.addOnFailureListener(activity, (OnFailureListener) error -> DialogManager.getSharedInstance().showRetryDialog(getActivity(),
            R.string.logout_unsuccessfully,
            R.string.message_retry_again,
            (dialog, which) -> doUnBind()));
    }
}
