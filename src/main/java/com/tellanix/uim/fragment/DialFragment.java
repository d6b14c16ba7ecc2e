/*
 * Runs a dial-pad screen: the user picks a server domain in a spinner, types an extension, and a
 * call resolves that extension to a numeric user id and pushes a call fragment for it. A spinner
 * pick goes through ServerDomainViewModel.setSelected and, unless that domain is already
 * connected, QuickbloxManagerBase.logoutAll and then ChatConnector.connect. realmIdentifier is the
 * state shared by the spinner listener, the view-model listener and the call path. The view fields
 * come from DialFragment_ViewBinding, so initSpinner in onViewCreated needs mSpinner already
 * bound.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.ExtensionsKt;
import com.tellanix.uim.R;
import com.tellanix.uim.adapter.DomainSpinnerAdapter;
import com.tellanix.uim.api.FriendPushNotifier;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.call.model.ChatConnector;
import com.tellanix.uim.call.model.ConferenceType;
import com.tellanix.uim.manager.api.models.APIUser;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.manager.realm.viewmodel.ServerDomainViewModel;
import com.tellanix.uim.manager.realm.viewmodel.ViewModelListener;
import com.tellanix.uim.manager.realm.RealmManager;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.util.List;

public class DialFragment extends BaseFragment {
    static final String TAG = DialFragment.class.getSimpleName();

    /**
     * Set by DialFragment_ViewBinding and reset to null by its unbind, which is why the listener
     * and onResume check mSpinner for null.
     */
    AppCompatSpinner mSpinner;
    AppCompatEditText inputExtension;
    ImageButton btnCall;

    private TaskHandler taskHandler;
    /**
     * Holds the fragment through a WeakReference, so a delayed message does not keep a destroyed
     * fragment alive. What 0 reconnects the chat and what 1 re-enables the call button.
     */
    static class TaskHandler extends Handler {
        private WeakReference<DialFragment> weakReference;

        private TaskHandler(DialFragment o) { weakReference = new WeakReference<>(o); }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DialFragment fragment = weakReference.get();
            // The fragment has been collected, so the message is dropped.
            if (fragment == null) return;

            switch (msg.what) {
                case 0:
                    ChatConnector.connect();
                    break;
                // Sent by clickCall 300 ms after it disables the button. The catch covers btnCall
                // being null once the view has been unbound.
                case 1:
                    try {
                        fragment.btnCall.setEnabled(true);
                    }
                    catch (NullPointerException e) {}
                default:
                    break;
            }
        }
    }

    private ServerDomainViewModel serverDomainViewModel;
    /**
     * Owned by this instance and cleared in onDestroy, so the view model lives exactly as long as
     * this fragment.
     */
    private final ViewModelStore serverDomainViewModelStore = new ViewModelStore();
    private DomainSpinnerAdapter mAdapter;
    /**
     * Id of the domain last picked in the spinner. It is null before the first pick and after
     * emptied(), and it is passed to RealmManager, FriendPushNotifier, QuickbloxManagerBase and
     * the call fragment.
     */
    private String realmIdentifier;

    @Override
    protected int layoutRes() {
        return R.layout.fragment_dial;
    }

    public static DialFragment newInstance() {
        return new DialFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        taskHandler = new TaskHandler(this);

        mAdapter = new DomainSpinnerAdapter();
        // A custom factory is needed because ServerDomainViewModel takes the adapter in its
        // constructor. The store is this instance's own, so a recreated fragment gets a model over
        // its new adapter.
        serverDomainViewModel = new ViewModelProvider(serverDomainViewModelStore, new ViewModelProvider.Factory() {
            @Override
            public ServerDomainViewModel create(Class c) {
                return new ServerDomainViewModel(mAdapter);
            }
        }).get(ServerDomainViewModel.class);
        serverDomainViewModel.observe();
        serverDomainViewModel.setListener(new ViewModelListener(){

            @Override
            public void changed() {
                // Changes that arrive before the view is bound, or after it is unbound, are
                // ignored.
                if (mSpinner == null) return;
                ServerDomain selected = serverDomainViewModel.fetchSelected();
                if (selected != null && !TextUtils.equals(selected.getId(), realmIdentifier)) {
                    try {
                        mSpinner.setSelection(0);
                    }
                    catch (Exception ignored) {}
                }
            }

            @Override
            public void emptied() {
                // Clearing the id means the next pick is treated as new, even when it is the same
                // domain id.
                realmIdentifier = null;
            }
        });
    }

    @Override
    public void onDestroy() {
        // Clearing the private store calls onCleared on the view model it holds.
        serverDomainViewModelStore.clear();
        super.onDestroy();
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        // Installs the layout's toolbar as the support action bar with Up shown. The cast assumes
        // the host activity is an AppCompatActivity.
        toolbar = viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mSpinner != null) {
            // Re-selects the first domain without animation, but only when the adapter has
            // entries.
            if (mAdapter.getCount() > 0)
                mSpinner.setSelection(0, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initSpinner();
    }

    @Override
    protected String selectedRealmIdentifier() {
        // Reads the current domain from ExtensionsKt, not from realmIdentifier.
        return ExtensionsKt.getCurrentDomainId();
    }

    private void initSpinner() {
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                String newIdentifier = mAdapter.getItem(position).getId();

                // Picking the domain that is already current does nothing, so it causes no logout
                // or reconnect. For example, picking A while A is current returns here.
                if (TextUtils.equals(realmIdentifier, newIdentifier)) return;
                realmIdentifier = newIdentifier;

                // continueWithTask runs whether or not setSelected succeeded. If the domain is
                // already connected, throwing fails the chained task, so onSuccess and connect are
                // skipped. Otherwise logoutAll runs for the new domain, and connect follows only
                // if it succeeds.
                serverDomainViewModel.setSelected(realmIdentifier).continueWithTask(new Continuation<Void, Task<Void>>(){

                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        if (checkSelectedIsLogged()) throw new Exception("No need to connect");
                        return QuickbloxManagerBase.logoutAll(realmIdentifier);
                    }
                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void ignored) {
                        ChatConnector.connect();
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { System.out.println("zzzzzzzz onNothingSelected"); }
        });
        // The adapter is set after the listener, so the spinner's initial selection of position 0
        // also goes through onItemSelected.
        mSpinner.setAdapter(mAdapter);
    }

    private boolean checkSelectedIsLogged() {
        ServerDomain selected = serverDomainViewModel.fetchSelected();
        // With no selected domain the result is false, so the logout-and-connect path runs.
        if (selected == null) return false;

        return QuickbloxManagerBase.isConnectedTo(selected.getId());
    }

    // The digit buttons have consecutive ids starting at view_number_0
    public void clickNumber(View view) {
        // For example, view_number_7 gives 7, which addDigital appends as text.
        addDigital(view.getId() - R.id.view_number_0);
    }

    public void clickBack(View view) {
        // An empty field is left alone. Otherwise the last character is dropped, so "123" becomes
        // "12".
        if (inputExtension.length() == 0) return;
        inputExtension.setText(inputExtension.getText().subSequence(0, inputExtension.length() - 1));
    }

    public boolean longClickBack(View view) {
        // Clears the whole field. Returning true consumes the long press, so the single-character
        // delete does not also fire.
        inputExtension.setText("");
        return true;
    }

    public void clickCall(View view) {
        // Disabling the button blocks repeated taps until message 1 re-enables it 300 ms later.
        // prepareCall itself runs right away.
        view.setEnabled(false);
        taskHandler.sendEmptyMessageDelayed(1, 300);
        prepareCall();
    }

    private void addDigital(int digital) { addDigital(String.valueOf(digital)); }

    private void addDigital(String text) {
        inputExtension.setText(String.format("%s%s", inputExtension.getText(), text));
        // Moves the caret to the end, so the field shows the newest digit.
        inputExtension.setSelection(inputExtension.getText().length());
    }

    private void prepareCall() {
        String text = inputExtension.getText().toString();
        // Resolution order: an empty entry and the user's own extension for this domain do
        // nothing, a local contact is called directly, and anything else is looked up remotely.
        if (TextUtils.isEmpty(text)) return;

        if (TextUtils.equals(text, RealmManager.getInstance().ownExtensionFor(realmIdentifier))) return;

        Long userId = RealmManager.contactsFor(realmIdentifier).findUserId(text, null);
        if (userId != null) {
            showMixCallFragment(userId.intValue());
            return;
        }

        // Passing the activity ties the listener to it, so the Tasks API drops the callback once
        // that activity stops. A failure, no users, an empty RemoteID or a non-numeric RemoteID
        // each show the invalid-number snackbar.
        FriendPushNotifier.getInstance(realmIdentifier).findUsers(text).addOnCompleteListener(getActivity(), new OnCompleteListener<List<APIUser>>() {

            @Override
            public void onComplete(Task<List<APIUser>> task) {
                if (!task.isSuccessful()) {
                    showSnackbar(R.string.text_invalid_number);
                    return;
                }

                List<APIUser> usrs = task.getResult();
                if (usrs.size() == 0) {
                    showSnackbar(R.string.text_invalid_number);
                    return;
                }

                // Only the first matching user is used, even if more are returned.
                String remoteId = usrs.get(0).getRemoteID();
                if (TextUtils.isEmpty(remoteId)) {
                    showSnackbar(R.string.text_invalid_number);
                    return;
                }

                try {
                    // For example, "55" calls user 55. Letters, or a value outside the int range,
                    // throw NumberFormatException and end in the snackbar.
                    int remoteIdInt = Integer.valueOf(remoteId);
                    showMixCallFragment(remoteIdInt);
                }
                catch (NumberFormatException e) { showSnackbar(R.string.text_invalid_number); }
            }
        });
    }

    private void showMixCallFragment(final int remoteId) {
        // A remote id that belongs to a user stored locally on this device cannot be called from
        // here.
        if (RealmManager.getInstance().findLocalUser(new Integer[]{remoteId}) != null) {
            showSnackbar(R.string.text_unavailable_call_same_device);
            return;
        }

        QuickbloxManagerBase.getOrCreate(realmIdentifier).addCallee(remoteId);

        // Builds a Mix conference that has this single callee on the current domain. When the call
        // ends, the listener pops it off the stack.
        BaseCallFragment fragment = BaseCallFragment.newInstance(ConferenceType.Mix, false, realmIdentifier,
                null, Lists.newArrayList(remoteId));

        fragment.setListener(new BaseCallFragment.BaseCallListener() {
            @Override
            public void didEndRTCCall(String sender) { mFragmentNavigation.popFragment(); }
        });

        // The bottom bar is hidden before the call screen is pushed.
        mFragmentNavigation.showBottomBar(View.GONE);
        mFragmentNavigation.pushFragment(fragment);
    }
}
