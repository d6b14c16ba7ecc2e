/*
 * Runs a four-digit PIN pad that sets a new screen-lock code, confirms it, checks it to unlock, or
 * checks it to turn the lock off. Keypad taps reach enterPassword, which collects digits and
 * lights one dot per digit. The fourth digit makes processPassword post the code and the current
 * mode to MsgHandler, which dispatches to the set, confirm or check step. onStart picks the mode
 * from the stored code, the "mode" argument and the lock flag. In save mode, wrong codes are
 * counted, and from the third one on deleteAllData runs.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tellanix.uim.App;
import com.tellanix.uim.BaseFragment;
import com.tellanix.uim.R;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.api.FriendPushNotifier;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.utils.BroadcastUtils;
import com.tellanix.uim.work.WorkScheduler;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;

public class PasswordFragment extends BaseFragment {
    private static final String TAG = "PasswordFragment";

    /**
     * Second argument to enterPassword: add a digit or remove the last one.
     */
    final int STATUS_ADD    = 0;
    final int STATUS_DELETE = 1;

    //イベント
    final int MODE_NEW_SETTING = 0;
    /**
     * MsgHandler also matches these mode values as the literals 0 to 3, so renumbering them means
     * changing both places.
     */
    final int MODE_NEW_SETTING_CONFIRM = 1;
    final int MODE_VALID = 2;
    final int MODE_DISABLE = 3;


    ImageButton btnBack;
    ImageButton btnEight;
    ImageButton btnFive;
    ImageButton btnFour;
    ImageButton btnNine;
    ImageButton btnOne;
    ImageButton btnSeven;
    ImageButton btnSix;
    ImageButton btnThree;
    ImageButton btnTwo;
    ImageButton btnZero;
    ConstraintLayout layout;
    ImageView code1;
    ImageView code2;
    ImageView code3;
    ImageView code4;
    ImageView btnCancel;
    ImageView mask;
    TextView textEnterValidationCode;
    TextView invalidCode;
    TextView remainingTimes;
    Unbinder unbinder;

    /**
     * Number of digits entered so far, from 0 to 4, mirrored by the dots in setPasswordIcon.
     */
    int index = 0;

    /**
     * onStart overwrites this each time the fragment starts.
     */
    int mode = MODE_NEW_SETTING;

    private MsgHandler msgHandler;

    /**
     * Stored code read in onStart; null or empty means no lock code has been set.
     */
    String screenLockerPassword = "";

    /**
     * checkPassword holds the digits being typed; newPassword holds the first entry while the user
     * repeats it in confirm mode.
     */
    private String checkPassword = "";
    private String newPassword = "";

    /**
     * Number of wrong entries allowed in save mode before deleteAllData runs; error counts them
     * for this fragment instance.
     */
    final int DESTRUCT_TIMES = 3; //破棄
    private int error = 0;

    private final String luckyNumber = "1578";


    public PasswordFragment() {
    }

    private void deleteAllData(boolean isRequestNewInfo) {
        // The steps below run only after this initialize task succeeds; if it fails, the failure
        // is only logged and the destructed flags stay unset.
        Task<Void> task = QuickbloxManagerBase.getOrCreate().initialize();
        task.addOnSuccessListener(getActivity(), new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                App.shared().setDestructed(true);
                App.shared().setDestructedTime(System.currentTimeMillis());

                // The only call in this class passes false, so only the two flags above are set.
                // With true, the code also requests new info, then releases the manager, clears
                // local data and leaves the screen, or treats a failed request as another wrong
                // code.
                if (isRequestNewInfo) {
                    Task<Void> task1 = FriendPushNotifier.getDefaultInstance()
                            .requestNewInfo();
                    // These inner listeners are not tied to the activity, so they can still run
                    // after it stops.
                    task1.addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.i(TAG, "deleteAllData onSuccess");

                            QuickbloxManagerBase.getOrCreate()
                                    .release();

                            RealmManager.getInstance().clearLocalData();
                            // 画面の遷移
                            backToPreviousFragment();
                        }
                    });
                    task1.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.i(TAG, "deleteAllData e=" + e);
                            processInvalidCode();
                        }
                    });
                }
            }
        });
        task.addOnFailureListener(getActivity(), new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.i(TAG, "deleteAllData deleteAllMessage e=" + e);
            }
        });
    }

    private void doNewPasswordConfirm(String new_password) {
        // A match stores the code, turns the lock on and leaves. A mismatch clears the dots and
        // stays in confirm mode against the same first entry: for example, 1234 followed by 1243
        // asks again for 1234.
        if (newPassword.equals(new_password)) {
            setPassword(newPassword);
            App.shared().setScreenLocker(true);
            backToPreviousFragment();
        } else {
            index = 0;
            setPasswordIcon(index);
            mode = MODE_NEW_SETTING_CONFIRM;
            invalidCode.setVisibility(View.VISIBLE);
            invalidCode.setText(R.string.login_invalid_code);
        }
    }

    //新パスワード設定完了の処理
    private void doSetNewPassword(String password) {
        // The first entry of a new code is kept in newPassword, and the switch to confirm mode
        // sends the next four digits to doNewPasswordConfirm.
        index = 0;
        setPasswordIcon(index);
        newPassword = password;
        mode = MODE_NEW_SETTING_CONFIRM;
        invalidCode.setVisibility(View.VISIBLE);
        invalidCode.setText(R.string.login_enter_confirm_password);
    }

    //パスワードチェックの処理
    private void doVlidPassword(String password) {
        // Serves both the unlock and the turn-off modes. Only the turn-off mode clears the lock
        // flag, and either success reports zero wrong entries before leaving.
        if (this.screenLockerPassword.equals(password)) {
            if (mode == MODE_DISABLE) {
                App.shared().setScreenLocker(false);
            }

            WorkScheduler.enqueueSetWrongPassword(0);
            backToPreviousFragment();
        } else {
            processInvalidCode();
        }
    }

    private void enterPassword(String finalNumber, int code) {
        if (STATUS_ADD == code) {
            // Once four digits are in, further taps are ignored until a handler step resets index,
            // because the check is posted rather than run here.
            if (index >= 4) {
                index = 4;
                return;
            } else {
                index++;
            }

            setPasswordIcon(index);
            if (index > 0) {
                checkPassword = checkPassword + finalNumber;
                // Example: taps 1, 2, 3, 4 raise index to 4 with checkPassword "1234", which is
                // handed off and cleared at once.
                if (index == 4) {
                    processPassword(checkPassword);
                    checkPassword = "";
                }
            }
        } else if (STATUS_DELETE == code) {
            // Delete on an empty entry just resets everything.
            if (index <= 0) {
                clear();
            } else {
                index--;
                // The length check keeps substring from failing when the digits were already
                // handed off and cleared while index is still 4.
                if (null != checkPassword && checkPassword.length() > 0) {
                    checkPassword = checkPassword.substring(0, checkPassword.length() - 1);
                }
            }

            setPasswordIcon(index);
        }
    }

    /**
     * The "mode" argument must be non-null, because onStart and backToPreviousFragment call equals
     * on it. The value "set" selects the settings flow, and any other value means the unlock
     * screen.
     */
    public static PasswordFragment newInstance(int instance, String mode) {
        Bundle args = new Bundle();
        args.putInt("com.tellanix.uim.argsInstance", instance);
        args.putString("mode", mode);

        PasswordFragment fragment = new PasswordFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private void processInvalidCode() {
        // Turn-off mode is kept so the next entry still tries to disable the lock; any other mode
        // falls back to a plain check.
        if (this.mode != MODE_DISABLE) {
            mode = MODE_VALID;
        }

        index = 0;
        setPasswordIcon(index);

        invalidCode.setVisibility(View.VISIBLE);
        invalidCode.setText(R.string.login_invalid_code);

        // Outside save mode, a wrong code only shows the message and is not counted.
        if (!App.shared().isSaveMode()) {
            return;
        }

        // Example: the third wrong entry makes error 3, shows it in the remaining-times text and
        // calls deleteAllData; each later wrong entry calls it again.
        error++;

        WorkScheduler.enqueueSetWrongPassword(error);

        remainingTimes.setVisibility(View.VISIBLE);
        remainingTimes.setText(String.format(getString(R.string.text_remaining_times), String.valueOf(error)));

        if (error >= DESTRUCT_TIMES) {
            // Caps the count at 999 once the destruct threshold is passed.
            if (error >= 999) {
                error = 999;
            }
            deleteAllData(false);
        }
    }

    //パスワードの判定
    private void processPassword(String password) {
        // Only codes of exactly four digits are checked; anything else is dropped.
        if (password.length() != 4) {
            clear();
            return;
        }

        // The mode is captured in the message when it is sent, so the handler acts on the mode the
        // code was typed under; the check itself runs on a later turn of the handler's looper.
        Message message = msgHandler.obtainMessage();
        Bundle data = new Bundle();
        data.putInt("MODE", mode);
        data.putString("PW", password);
        message.setData(data);
        msgHandler.sendMessage(message);
    }

    private void setPassword(String password) {
        App.shared().setScreenLockerPassword(password);
    }

    private void setPasswordIcon(int count) {
        // count is the number of filled dots from the left; values outside 0 to 4 change nothing.
        switch (count) {
            case 0:
                code1.setImageResource(R.mipmap.icon_password_normal);
                code2.setImageResource(R.mipmap.icon_password_normal);
                code3.setImageResource(R.mipmap.icon_password_normal);
                code4.setImageResource(R.mipmap.icon_password_normal);
                break;
            case 1:
                code1.setImageResource(R.mipmap.icon_password_focus);
                code2.setImageResource(R.mipmap.icon_password_normal);
                code3.setImageResource(R.mipmap.icon_password_normal);
                code4.setImageResource(R.mipmap.icon_password_normal);
                break;
            case 2:
                code1.setImageResource(R.mipmap.icon_password_focus);
                code2.setImageResource(R.mipmap.icon_password_focus);
                code3.setImageResource(R.mipmap.icon_password_normal);
                code4.setImageResource(R.mipmap.icon_password_normal);
                break;
            case 3:
                code1.setImageResource(R.mipmap.icon_password_focus);
                code2.setImageResource(R.mipmap.icon_password_focus);
                code3.setImageResource(R.mipmap.icon_password_focus);
                code4.setImageResource(R.mipmap.icon_password_normal);
                break;
            case 4:
                code1.setImageResource(R.mipmap.icon_password_focus);
                code2.setImageResource(R.mipmap.icon_password_focus);
                code3.setImageResource(R.mipmap.icon_password_focus);
                code4.setImageResource(R.mipmap.icon_password_focus);
                break;

            default:
                break;
        }
    }

    public void backToPreviousFragment() {
        // With no navigation to return through, BroadcastUtils.broadcastRestart is sent instead.
        if (null == mFragmentNavigation) {
            BroadcastUtils.broadcastRestart();
            return;
        }

        // The settings flow goes back to private settings. The unlock flow clears the locker-shown
        // flag and calls resetFragments.
        if (getArguments().getString("mode")
                .equals("set")) {
            mFragmentNavigation.replaceFragment(PrivateSettingsFragment.newInstance(0));
            mFragmentNavigation.showBottomBar(View.GONE);
        } else {
            App.shared().setLockerShow(false);

            mFragmentNavigation.resetFragments();
        }
    }

    /**
     * Called on start, on a long press and on delete at zero to drop all typed digits.
     */
    public void clear() {
        checkPassword = "";
        index = 0;
        setPasswordIcon(index);
    }

    @Override
    protected void configureActionBar() {
        super.configureActionBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate, before any view exists, so the handler is ready for the first
        // keypad tap.
        msgHandler = new MsgHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The unbinder is kept for onDestroyView, which releases the bindings made here.
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with onStart, which sets the flag in the unlock flow, so leaving the screen always
        // clears it.
        App.shared().setLockerShow(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start resets the typed digits, hides the error line and recomputes the mode, so
        // returning to the screen begins a fresh entry.
        clear();
        mFragmentNavigation.showBottomBar(View.GONE);
        invalidCode.setVisibility(View.INVISIBLE);

        screenLockerPassword = App.shared().getScreenLockerPassword();
        // With no stored code, the mode is new setting. With a stored code and the "set" argument,
        // it is new setting if the lock is off and turn-off if it is on. Otherwise it is unlock,
        // with no cancel button shown.
        if (screenLockerPassword == null || screenLockerPassword.equals("")) {
            btnCancel.setVisibility(View.VISIBLE);

            // new
            this.mode = MODE_NEW_SETTING;
        } else {
            // edit
            if (getArguments().getString("mode").equals("set")) {
                btnCancel.setVisibility(View.VISIBLE);
                if (!App.shared().isScreenLocker()) {
                    this.mode = MODE_NEW_SETTING;
                } else {
                    this.mode = MODE_DISABLE;
                }
            } else {
                App.shared().setLockerShow(true);

                // input
                btnCancel.setVisibility(View.GONE);
                this.mode = MODE_VALID;
            }
        }
    }


    public void onViewClicked(View view) {
        // Each digit button feeds its digit to enterPassword; the back button removes one digit,
        // and cancel leaves without checking anything.
        switch (view.getId()) {
            case R.id.btn_cancel:
                backToPreviousFragment();
                break;
            case R.id.btn_back:
                enterPassword("", STATUS_DELETE);
                break;
            case R.id.btn_eight:
                enterPassword("8", STATUS_ADD);
                break;
            case R.id.btn_five:
                enterPassword("5", STATUS_ADD);
                break;
            case R.id.btn_four:
                enterPassword("4", STATUS_ADD);
                break;
            case R.id.btn_nine:
                enterPassword("9", STATUS_ADD);
                break;
            case R.id.btn_one:
                enterPassword("1", STATUS_ADD);
                break;
            case R.id.btn_seven:
                enterPassword("7", STATUS_ADD);
                break;
            case R.id.btn_six:
                enterPassword("6", STATUS_ADD);
                break;
            case R.id.btn_three:
                enterPassword("3", STATUS_ADD);
                break;
            case R.id.btn_two:
                enterPassword("2", STATUS_ADD);
                break;
            case R.id.btn_zero:
                enterPassword("0", STATUS_ADD);
                break;
        }
    }

    /**
     * A long press clears the whole entry and consumes the event.
     */
    public boolean onViewLongClicked() {
        clear();

        return true;
    }

    static class MsgHandler extends Handler {
        /**
         * A weak reference keeps a queued message from holding a closed fragment in memory; once
         * the reference is cleared, the message is dropped.
         */
        private WeakReference<PasswordFragment> fragment;

        MsgHandler(PasswordFragment lockerFragment) {
            fragment = new WeakReference<>(lockerFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            PasswordFragment mFragment = fragment.get();
            if (mFragment == null) {
                return;
            }

            // Dispatches on the mode stored in the message. Modes 2 and 3 share doVlidPassword,
            // which tells them apart by the fragment's current mode field.
            int mode = msg.getData().getInt("MODE");
            switch (mode) {
                case 0: //新規パスワードの設定確定処理
                    mFragment.doSetNewPassword(msg.getData().getString("PW"));
                    break;

                case 1:
                    mFragment.doNewPasswordConfirm(msg.getData().getString("PW"));
                    break;

                case 2: //パスワードを入力し、有効判定を行う
                    mFragment.doVlidPassword(msg.getData().getString("PW"));
                    break;
                case 3: //パスワードを入力し、無効判定を行う
                    mFragment.doVlidPassword(msg.getData().getString("PW"));
                    break;
            }
        }
    }

    @Override
    protected int layoutRes() {
        return R.layout.fragment_password;
    }

}
