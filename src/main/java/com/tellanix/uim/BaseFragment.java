/*
 * Base class for the app's fragments: it inflates the subclass's layout, binds views with
 * ButterKnife, finds its navigation host, and keeps a chat connection state that one static field
 * shares across every instance. onCreateView inflates layoutRes(), binds the views, calls
 * configureActionBar(), and then, unless FeatureFlags.connectionObserverDisabled is set, seeds
 * connectionState from the chat manager for the selected domain and registers a listener that
 * keeps it current. connectedChatServer and refreshConnectState read that shared state to gate
 * chat actions and to update a status label. The binding made in onCreateView is released in
 * onDestroyView, so the two must stay paired.
 */
package com.tellanix.uim;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.chat.callback.ConnectionStateListener;
import com.tellanix.uim.call.model.ConnectionState;
import com.tellanix.uim.utils.DialogManager;
import com.tellanix.uim.utils.MediaFileUtils;
import com.google.android.material.snackbar.Snackbar;

abstract public class BaseFragment extends Fragment {
    /**
     * Argument key whose int value onCreate copies into mInt; a fragment created without it gets
     * 0.
     */
    public static final String ARGS_INSTANCE = "com.tellanix.uim.argsInstance";
    public static final String ARGS_SEARCH_ID = "alias";
    public static final String ARGS_ENABLE_TAB_CHATROOM = "chatroom";
    public static final String ARGS_LIST_MODE = "list_mode";
    public static final String ARGS_ROOM_ID = "room_id";
    public static final String ARGS_IS_PERIOD = "is_period";
    public static final String ARGS_USER_ID = "user_info";
    public static final String ARGS_LIST = "list";
    public static final String ARGS_CHAT_LIST = "chat_list";
    public static final String ARGS_CONTACT_LIST = "contact_list";
    public static final String ARGS_PASSWORD_MODE = "mode";
    public static final String ARGS_USER_NAME = "";
    public static final String ARGS_USER_ACCOUNT = "";
    public static final String ARGS_USER_PASSWORD ="";
    public static final String ARGS_USER_EMAIL = "";
    public static final String ARGS_SELECTED_REALM_IDENTIFIER = "user_selected_realm_identifier";
    public static final String ARGS_URI_PATH = "uri";
    public static final String ARGS_PEER_USER_IDS = "peer_user_ids";

    /**
     * Static, so a single value is shared by this class and all its subclasses; it starts as
     * Closed and is written by didChangedConnectionState from any instance's listener.
     */
    protected static ConnectionState connectionState = ConnectionState.Closed;

    public Toolbar toolbar;
    private Unbinder unbinder;
    public int mInt = 0;
    /**
     * Set in onAttach only when the host activity implements FragmentNavigation; otherwise it
     * stays null, so callers must check it before use.
     */
    public FragmentNavigation mFragmentNavigation;
    public View viewFragment;


    /**
     * Contract a host activity implements so fragments can push, replace and pop screens and show
     * or hide its bottom bar; BaseLoginActivity is one such host.
     */
    public interface FragmentNavigation {
        public void pushFragment(Fragment fragment);
        public void replaceFragment(Fragment fragment);
        public void popFragment();
        public Fragment getCurrentFragment();
        public void resetFragments();
        public void showBottomBar(int visibility);
    }

    /**
     * Layout resource that onCreateView inflates; each subclass must return a valid id.
     */
    @LayoutRes
    protected abstract int layoutRes();

    /**
     * Animates the next layout change under sceneRoot with the default 200 ms duration.
     */
    protected void beginTransition(@NonNull ViewGroup sceneRoot) {
        beginTransition(sceneRoot, 200);
    }

    /**
     * Must be called before the views change: beginDelayedTransition records the current layout
     * and animates to the layout that exists on the next frame, easing in and out.
     */
    protected void beginTransition(@NonNull ViewGroup sceneRoot, long duration) {
        Transition autoTransition = new AutoTransition();
        autoTransition.setDuration(duration);
        autoTransition.setInterpolator(new AccelerateDecelerateInterpolator());

        TransitionManager.beginDelayedTransition(sceneRoot, autoTransition);
    }

    /**
     * checkSelfPermission returns 0 when a permission is granted and -1 when it is denied, so
     * OR-ing both results gives 0 only when both are granted; for example, camera 0 and microphone
     * -1 give -1, and the method returns false.
     */
    protected boolean grantedCamMicPermission() {
        int cameraPermissionsResult = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        int audioPermissionsResult = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);
        return !((cameraPermissionsResult | audioPermissionsResult) != 0);
    }

    /**
     * Same test as above, for the microphone alone.
     */
    protected boolean grantedMicPermission() {

        int audioPermissionsResult = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);
        return !(audioPermissionsResult  != 0);
    }


    /**
     * Called by the listener registered in onCreateView; an override that does not call super
     * leaves the shared field unchanged.
     */
    public void didChangedConnectionState(ConnectionState state){
        connectionState = state;
    }

    /**
     * Hook run from onCreateView after ButterKnife binding, so overrides can already use bound
     * fields.
     */
    protected void configureActionBar (){}

    /**
     * Empty hooks for subclasses; the base class does nothing on home or back.
     */
    public void onHomePressed(){

    }

    public void onBackPressed(){

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Clears the flag that startActivityForResult set, once the result comes back.
        App.isFragmentForResult = false;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentNavigation) {
            mFragmentNavigation = (FragmentNavigation) context;
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments() is null for a fragment created without a bundle, and getInt returns 0
        // when the key is missing.
        if (null != args){
            mInt = args.getInt(ARGS_INSTANCE);
        }
        // Lets subclasses add items to the host's options menu.
        setHasOptionsMenu(true);
    }


    /**
     * Domain id of the current selection; an empty result makes connectedChatServer fall back to
     * the shared connection state.
     */
    protected String selectedRealmIdentifier() {
        return ExtensionsKt.getCurrentDomainId();
    }



    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Both flags are set before the launch, and isFragmentForResult is cleared again in
        // onActivityResult.
        App.isFragmentForResult = true;
        App.checkPassCode = false;
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (SecurityException ex) {
            ex.printStackTrace();
            Toast.makeText(App.shared().getApplicationContext(),R.string.message_permission,Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(layoutRes(), container, false);
        viewFragment = view;

        // The Unbinder is kept so that onDestroyView can release the bound views.
        unbinder = ButterKnife.bind(this, view);

        configureActionBar();

        // The current state is read first, so the field is correct before any change event
        // arrives; the listener then keeps it up to date.
        if (!FeatureFlags.connectionObserverDisabled) {
            this.didChangedConnectionState(QuickbloxManagerBase.getOrCreate(selectedRealmIdentifier()).getConnectionState());
            QuickbloxManagerBase.getOrCreate(selectedRealmIdentifier()).addConnectionStateListener(new ConnectionStateListener() {
                @Override
                public void onConnectionStateChanged(ConnectionState state) {
                    didChangedConnectionState(state);
                }
            });
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Requires onCreateView to have run, because unbinder is only set there.
        unbinder.unbind();
    }

    /**
     * Returns whether chat actions may go ahead. With no selected domain it relies on the shared
     * connectionState and shows a retry dialog when that is not Connected. Otherwise the domain
     * must be activated in RealmManager and must then have a chat session, and a snackbar is shown
     * for whichever check fails first.
     */
    protected boolean connectedChatServer() {

        if (TextUtils.isEmpty(selectedRealmIdentifier())) {

            boolean connected = (connectionState == ConnectionState.Connected);
            if (!connected) {
                // The dialog is posted to the UI thread, so callers on any thread can run this
                // check; its button callback does nothing.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogManager.getSharedInstance().showRetryDialog(getActivity(), R.string.message_check_then_retry, new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            }
                        });
                    }
                });
            }
            return connected;
        }
        boolean actived = RealmManager.shared().isActivated(selectedRealmIdentifier());
        if (!actived) {
            showNotActivedSnackbar();
            return false;
        }
        boolean logged = QuickbloxManagerBase.getOrCreate(selectedRealmIdentifier()).hasSession("Check By Base Fragment");
        if (!logged) {
            showNotLoggedSnackbar();
        }
        return logged;
    }

    protected Snackbar showSnackbar(@StringRes final int messageId) {
        // Any open shared dialog is closed first so the snackbar is not hidden behind it; returns
        // null when the view has not been created yet or is already destroyed.
        DialogManager.getSharedInstance().dismiss();
        final View view = getView();
        if (null == view) {
            return null;
        }
        Snackbar snackbar = Snackbar.make(view, messageId, Snackbar.LENGTH_LONG);
        snackbar.show();
        return snackbar;
    }

    protected void showNotActivedSnackbar(){
        showSnackbar(R.string.message_not_active_yet);
    }

    protected void showNotLoggedSnackbar(){
        showSnackbar(R.string.message_not_logged_yet);
    }

    /**
     * Dialog for permissions the user has permanently denied; confirming opens this app's system
     * settings page and finishes the host activity.
     */
    protected void showNeverAskForPermission() {
        DialogManager.getSharedInstance().showPermissionDialog(getActivity(), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                final Intent appSettingsIntent = MediaFileUtils.createAppSettingsIntent(getActivity().getPackageName());
                startActivity(appSettingsIntent);
                getActivity().finish();
            }
        });
    }

    /**
     * Removes any fragment already shown under the tag "dialog" and adds the new one to the back
     * stack in the same transaction, so a second call replaces the dialog instead of stacking it,
     * and Back dismisses it.
     */
    protected void showDialog(DialogFragment dialog) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        dialog.show(ft, "dialog");
    }
    /**
     * Uses the shared connectionState.
     */
    protected void refreshConnectState(TextView statusTextView) {
        refreshConnectState(connectionState, statusTextView);
    }

    /**
     * Connected hides the label. Connecting shows a connecting message, but only when
     * App.shared().showStatusBar() is true. Closed sets the closed message yet still hides the
     * label. A NullPointerException, such as one from a null state or a null label, is caught and
     * ignored.
     */
    protected void refreshConnectState(final ConnectionState state,TextView statusTextView){
        try {
            switch (state) {
                case Connected:
                    statusTextView.setVisibility(View.GONE);
                    break;
                case Connecting:
                    statusTextView.setText(R.string.message_network_state_connecting);
                    statusTextView.setVisibility(App.shared().showStatusBar() ? View.VISIBLE : View.GONE);
                    break;
                case Closed:
                    statusTextView.setText(R.string.message_network_state_close);
                    statusTextView.setVisibility(View.GONE);
                    break;
            }
        } catch (NullPointerException e){
        }
    }
}
