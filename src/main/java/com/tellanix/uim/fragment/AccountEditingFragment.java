/*
 * Lets the user add a new server account or edit a stored one, checking the credentials with the
 * server before writing them to the local ServerDomain store. onCreate picks the mode: with no
 * identifier in the arguments it makes a random 20-character id and treats the screen as an add,
 * otherwise restore loads the entry into the form in onStart. Saving runs executeStore, which
 * validates the fields, calls AuthService.verifyLogin and then store, which writes the entry and
 * may reset the chat connection; deleting logs out before removing the entry. Results and errors
 * are sent as TaskHandler message codes that show a snackbar or a dialog.
 */
package com.tellanix.uim.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.tellanix.uim.App;
import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.R;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.manager.realm.viewmodel.ServerDomainViewModel;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.call.model.ChatConnector;
import com.tellanix.uim.utils.DialogManager;
import com.tellanix.uim.utils.MediaFileUtils;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Optional;
import com.kyleduo.switchbutton.SwitchButton;
import com.briteria.uimtoolkit.AuthService;
import com.briteria.uimtoolkit.DeviceMismatchException;
import com.briteria.uimtoolkit.login.LoginConfig;
import com.briteria.uimtoolkit.login.LoginException;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.regex.Pattern;

import org.jivesoftware.smack.util.StringUtils;

public class AccountEditingFragment extends BaseFragment {
    static final String TAG = "AccountSetting";

    private Handler mHandler;
    private ServerDomainViewModel serverDomainViewModel;
    /**
     * True while the screen creates a new entry; set in onCreate and cleared by store after the
     * first save, so later saves update the same id and skip the duplicate check.
     */
    private boolean isAddAcount = false;

    /**
     * Key of the entry being edited; in add mode a fresh random id, which store also uses as the
     * new entity's id.
     */
    private String realmIdentifier;
    /**
     * Field that last got focus; hideKeyboard needs its window token and does nothing while this
     * is still null.
     */
    private View lastFocused;
    /**
     * The snackbar on screen, kept so it can be closed before another is shown, when a field gains
     * focus and on pause.
     */
    private Snackbar snackbar;

    TextView toolbarTitle;
    EditText inputDomain;
    EditText inputAccount;
    EditText inputPassword;
    EditText inputDisplayName;
    SwitchButton switchActive;

    /**
     * Focusing any field clears the current message and every error highlight, since checkField
     * marks an invalid field by setting it activated.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                dismissSnackbar();
                reset();
                lastFocused = v;
            }
        }
    };

    @Override
    protected int layoutRes() {
        return R.layout.fragment_account_editing;
    }

    public static AccountEditingFragment newInstance() {
        return newInstance(null);
    }

    /**
     * The identifier travels in the arguments bundle so it survives fragment recreation; a null or
     * empty value gives no arguments, which onCreate reads as add mode.
     */
    public static AccountEditingFragment newInstance(String realmIdentifier) {
        AccountEditingFragment fragment = new AccountEditingFragment();
        if (!TextUtils.isEmpty(realmIdentifier)) {
            Bundle bundle = new Bundle();
            bundle.putString("user_selected_realm_identifier", realmIdentifier);
            fragment.setArguments(bundle);
        }
        return fragment;
    }
    /**
     * Installs this layout's toolbar as the activity's action bar with an empty title and the up
     * arrow enabled; the visible title is set on toolbarTitle in onViewCreated.
     */
    @Override
    protected void configureActionBar() {
        super.configureActionBar();
        toolbar = this.viewFragment.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mHandler = new TaskHandler(this);

        if (getArguments() != null) {
            this.realmIdentifier =
                    this.getArguments().getString("user_selected_realm_identifier", null);
        }
        // Add mode follows from the identifier alone, so opening with no identifier always creates
        // a new random 20-character key.
        this.isAddAcount = TextUtils.isEmpty(realmIdentifier);
        if (this.isAddAcount) {
            this.realmIdentifier = StringUtils.randomString(20);
        }
        this.serverDomainViewModel = ViewModelProviders.of(this).get(ServerDomainViewModel.class);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The menu is chosen from the mode when it is built: the add menu or the edit menu.
        inflater.inflate(this.isAddAcount ? R.menu.action_bar_account_add : R.menu.action_bar_account_edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save: {
                // The keyboard is closed before saving or deleting starts.
                hideKeyboard();
                executeStore();
            }   return true;

            case R.id.action_delete: {
                hideKeyboard();
                executeDelete();
            }   return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        dismissSnackbar();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The form is refilled from storage on every start, so in edit mode unsaved changes are
        // replaced by the stored values when the fragment returns to the foreground.
        restore();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title also follows the mode chosen in onCreate.
        this.toolbarTitle.setText(getResources().getString(this.isAddAcount ? R.string.title_account_add : R.string.title_account_edit));
        this.inputDomain.setOnFocusChangeListener(this.focusChangeListener);
        this.inputAccount.setOnFocusChangeListener(this.focusChangeListener);
        this.inputPassword.setOnFocusChangeListener(this.focusChangeListener);
        this.inputDisplayName.setOnFocusChangeListener(this.focusChangeListener);
    }
    @Override
    protected Snackbar showSnackbar(int resId) {
        dismissSnackbar();
        this.snackbar = super.showSnackbar(resId);
        return this.snackbar;
    }

    /**
     * Clears the activated state that checkField uses as its error marker on each field.
     */
    private void reset() {
        this.inputDomain.setActivated(false);
        this.inputAccount.setActivated(false);
        this.inputPassword.setActivated(false);
        this.inputDisplayName.setActivated(false);
    }

    /**
     * Edit mode only; the single-argument fetchEntity result is used without a null check, and its
     * fields and active flag are copied into the form, the switch set through setCheckedNoEvent.
     */
    private void restore() {
        if (!this.isAddAcount) {
            ServerDomain serverDomain = this.serverDomainViewModel.fetchEntity(this.realmIdentifier);
            this.inputDomain.setText(serverDomain.getDomain());
            this.inputAccount.setText(serverDomain.getAccount());

            this.inputPassword.setText(serverDomain.getPassword().replace("", ""));
            this.inputDisplayName.setText(serverDomain.getDisplayName());
            this.switchActive.setCheckedNoEvent(serverDomain.isActive());
        }
    }

    /**
     * Writes the form into the ServerDomain entry for realmIdentifier, creating one if none is
     * stored, then decides whether to reset the chat connection. isVerify is the outcome of the
     * login check in executeStore; it is stored as the verification flag and also limits the
     * active flag.
     */
    private void store(boolean isVerify) {
        String domain = this.inputDomain.getText().toString(),
                account = this.inputAccount.getText().toString(),
                password = this.inputPassword.getText().toString(),
                displayName = this.inputDisplayName.getText().toString();
        // Both operands are evaluated; the entry is active only when verification passed and the
        // switch is on, so a failed login with the switch on is stored inactive.
        boolean isActive = isVerify & this.switchActive.isChecked();

        password = "" + password;

        // The two-argument fetchEntity may return null, handled below by building a new entity.
        ServerDomain serverDomain = this.serverDomainViewModel.fetchEntity(this.realmIdentifier, false);
        if (serverDomain == null) {
            serverDomain = new ServerDomain();
        }
        // With no stored account, as for a fresh entity, the typed account counts as the original,
        // so the comparison below is true.
        String originAccount = Optional.fromNullable(serverDomain.getAccount()).or(account);
        // True only in add mode when the account is unchanged; adding a new entry gives
        // originAccount equal to account and isAddAcount true.
        final boolean notNeedlogout = TextUtils.equals(account, originAccount) & this.isAddAcount;

        serverDomain.setId(this.realmIdentifier);
        serverDomain.setAccount(account);
        serverDomain.setDomain(domain);
        serverDomain.setAccount(account);
        serverDomain.setPassword(password);
        serverDomain.setDisplayName(displayName);
        serverDomain.setActive(isActive);
        serverDomain.setVerification(isVerify);
        // Once the write finishes, the chain either stops or disconnects the current chat session;
        // the success listener reconnects only after that disconnect succeeds.
        this.serverDomainViewModel.insert(serverDomain).continueWithTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(@NonNull Task<Void> task) throws Exception {
                // Throwing fails the chain so the success listener never runs: a newly added entry
                // leaves a session already connected to the selected domain alone.
                if(checkSelectedIsLogged() && notNeedlogout) {
                    throw new Exception("No need to connect");
                }
                return QuickbloxManagerBase.getOrCreate().disconnect();
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                ChatConnector.connect();
            }
        });
        // Cleared so a repeated save updates this entry rather than taking the add path again.
        this.isAddAcount = false;
        // Code 1 shows the saved snackbar through TaskHandler.
        this.mHandler.sendEmptyMessage(1);
    }

    /**
     * Validates the form, rejects an existing domain and account pair in add mode, then checks the
     * credentials with the server. store runs when the check completes whatever its outcome, and a
     * failure also maps its exception type to a dialog code.
     */
    private void executeStore() {
        if (!checkInputFields()) {
            return;
        }
        DialogManager.getSharedInstance().showWaitDialog(getActivity());

        final String domain = this.inputDomain.getText().toString(),
                account = this.inputAccount.getText().toString(),
                password = "" + this.inputPassword.getText().toString();

        // Only a new entry is checked for duplicates; an edited entry may keep its own pair.
        if (this.isAddAcount && this.serverDomainViewModel.exist(domain, account)) {
            showSnackbar(R.string.message_duplicate_domain_account);
            return;
        }
        // Login request to the domain's mobile init endpoint with the locale tag and package name;
        // device id and screen-locker password come from the App singleton.
        LoginConfig authRequest = new LoginConfig(domain, "/rest/mobile/init2", MediaFileUtils.getLocaleTag(), "com.tellanix.uim");
        authRequest.setDeviceId(App.uuid);
        authRequest.setScreenLockerPassword(App.shared().getScreenLockerPassword());
        authRequest.setAccount(account);
        authRequest.setPassword(password);

        FragmentActivity activity = getActivity();
        // The completion listener is bound to the activity, and Play Services removes such
        // listeners when the activity stops; without an activity no request is sent.
        if(activity == null) {
            return;
        }
        this.checkValidation(authRequest).addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
            // The save always happens; task.isSuccessful becomes the verification flag, so a
            // failed check still stores the entry, unverified and inactive.
            store(task.isSuccessful());

            Exception exception = task.getException();
            // LoginException gives code 2 (authentication failure), SocketTimeoutException 3
            // (server failure), DeviceMismatchException 4 (duplicate device), any other error 5
            // (verify failed).
            if (exception != null) {
                if (exception instanceof LoginException) {
                    mHandler.sendEmptyMessage(2);
                } else if (exception instanceof SocketTimeoutException) {
                    mHandler.sendEmptyMessage(3);
                } else if (exception instanceof DeviceMismatchException) {
                    mHandler.sendEmptyMessage(4);
                } else {
                    mHandler.sendEmptyMessage(5);
                }
            }
            }
        });
    }

    private Task<Boolean> checkValidation(LoginConfig authRequest) {
        return AuthService.verifyLogin(authRequest);
    }

    /**
     * Marks the field activated and returns false when it is empty or, when a pattern is given,
     * when the whole text does not match it; a null pattern checks only for non-empty text.
     */
    private boolean checkField(EditText editText, Pattern fixedMatcher) {
        String text = editText.getText().toString();

        if (TextUtils.isEmpty(text)) {
            editText.setActivated(true);
            return false;
        }
        if (null != fixedMatcher && !fixedMatcher.matcher(text).matches()) {
            editText.setActivated(true);
            return false;
        }
        return true;
    }

    private boolean checkInputFields() {
        // The non-short-circuit & evaluates all four checks, so every invalid field is
        // highlighted, not just the first; only the domain must also match Patterns.DOMAIN_NAME.
        return checkField(this.inputDomain, Patterns.DOMAIN_NAME)
                & checkField(this.inputAccount, null)
                & checkField(this.inputPassword, null)
                & checkField(this.inputDisplayName, null);
    }

    /**
     * True only when a selected entry exists and the chat manager reports a connection to its id.
     */
    private boolean checkSelectedIsLogged() {
        ServerDomain selectedServerDomain = this.serverDomainViewModel.fetchSelected();
        if (selectedServerDomain == null) {
            return false;
        }
        return QuickbloxManagerBase.isConnectedTo(selectedServerDomain.getId());
    }

    /**
     * If the entry is stored, its session is logged out; then the manager for this id is obtained
     * and logged out, and the entry is deleted only when that logout succeeds. Chat is reconnected
     * in every case; a failure shows the server-failure dialog (code 3), success pops back to the
     * previous screen.
     */
    private void executeDelete() {
        if (this.serverDomainViewModel.fetchEntity(this.realmIdentifier, false) != null) {
            QuickbloxManagerBase.logout(this.realmIdentifier);
        }
        QuickbloxManagerBase.getOrCreate(this.realmIdentifier);
        QuickbloxManagerBase.logout().continueWithTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(@NonNull Task<Void> task) throws Exception {
                // Rethrowing keeps the chain failed so the delete step is skipped.
                if(task.getException() != null) {
                    throw task.getException();
                }
                return serverDomainViewModel.delete(realmIdentifier);
            }
        }).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
            ChatConnector.connect();
            if (!task.isSuccessful()) {
                mHandler.sendEmptyMessage(3);
                return;
            }
            mFragmentNavigation.popFragment();
            }
        });
    }

    private void dismissSnackbar() {
        if (this.snackbar == null) {
            return;
        }
        this.snackbar.dismiss();
        // Nulled after closing so a second call does nothing.
        this.snackbar = null;
    }

    private void hideKeyboard() {
        if (this.lastFocused == null) {
            return;
        }
        InputMethodManager inputMethodManager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) {
            return;
        }
        inputMethodManager.hideSoftInputFromWindow(this.lastFocused.getWindowToken(), 0);
    }

    /**
     * Created in onCreate, so it runs on that thread's looper; it holds the fragment weakly, and
     * once the fragment is collected every code but 0 is ignored. Codes: 1 saved snackbar, 0 chat
     * reconnect, 2 to 5 error dialogs that need an attached activity.
     */
    static class TaskHandler extends Handler {
        private WeakReference<AccountEditingFragment> weak;

        TaskHandler(AccountEditingFragment weak) {
            this.weak = new WeakReference<>(weak);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AccountEditingFragment fragment = this.weak.get();
            switch (msg.what) {
                case 1: {
                    if (fragment != null) {
                        fragment.showSnackbar(R.string.text_saved);
                    }
                }break;
                // Reconnects even when the fragment is gone, since it needs no fragment.
                case 0: {
                    ChatConnector.connect();
                }break;
                case 2: {
                    if (fragment != null) {
                        FragmentActivity activity = fragment.getActivity();
                        if(activity != null) {
                            DialogManager.getSharedInstance().showConfirmDialog(activity, R.string.message_authentication_failure);
                        }
                    }
                }break;
                case 3: {
                    if (fragment != null) {
                        FragmentActivity activity = fragment.getActivity();
                        if(activity != null) {
                            DialogManager.getSharedInstance().showConfirmDialog(activity, R.string.message_server_failure);
                        }
                    }
                }break;
                case 4: {
                    if (fragment != null) {
                        FragmentActivity activity = fragment.getActivity();
                        if(activity != null) {
                            DialogManager.getSharedInstance().showConfirmDialog(activity, R.string.message_duplicate_device);
                        }
                    }
                }break;
                case 5: {
                    if (fragment != null) {
                        FragmentActivity activity = fragment.getActivity();
                        if(activity != null) {
                            DialogManager.getSharedInstance().showConfirmDialog(activity, R.string.message_verify_failed);
                        }
                    }
                }break;
                default: break;
            }
        }
    }
}
