/*
 * Screen for an incoming call in one chat domain, whose id comes from the "key_realm_identifier"
 * extra. It first shows IncomingcallViewFragment; accepting records the user's decision and
 * replaces it with a BaseCallFragment built from the manager's current call state, while rejecting
 * clears that record. When the ringing stops or the call ends, an accepted call leads to
 * MainActivity and any other outcome just finishes the activity. onDestroy rejects a still-pending
 * incoming session, hangs up a call in progress and undoes the screen setting made in onCreate.
 */
package com.tellanix.uim.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tellanix.uim.App;
import com.tellanix.uim.BaseActivity;
import com.tellanix.uim.R;
import com.tellanix.uim.fragment.BaseCallFragment;
import com.tellanix.uim.fragment.IncomingcallViewFragment;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;

public class CallInActivity extends BaseActivity {
    private String realmIdentifier;
    /**
     * Set to true only by accepting; it is read when the ringing or the call ends, to choose
     * between opening MainActivity and finishing.
     */
    private boolean decideByUser = false;

    ComponentName compName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The domain id and the screen setting are applied before super.onCreate runs;
        // realmIdentifier stays null when the extra is absent.
        Intent intent = getIntent();
        if (null != intent) {
            realmIdentifier = intent.getStringExtra("key_realm_identifier");
        }
        letScreenOn(true, true);
        compName = new ComponentName(this, CallInActivity.class);
        super.onCreate(savedInstanceState);

        IncomingcallViewFragment fragment = IncomingcallViewFragment.newInstance(realmIdentifier);

        fragment.setListener(new IncomingcallViewFragment.OnIncomingcallListener() {
            @Override
            public void onIncomingviewAccept(String realmIdentifier) {
                decideByUser = true;
                showCallView(realmIdentifier);
            }

            @Override
            public void onIncomingviewReject() {
                decideByUser = false;
            }

            @Override
            public void onIncomingCallStop() {
                if (decideByUser) {
                    Intent intent = new Intent(CallInActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                } else {
                    finish();
                }
            }
        });
        showFragment(fragment);
    }

    @Override
    protected void onDestroy() {
        // Closing this screen ends any call that is still pending or active for the domain.
        if (App.shared().isIncomingNewSession()) {
            QuickbloxManagerBase.getOrCreate(realmIdentifier).rejectCall();
        }
        if (QuickbloxManagerBase.getOrCreate(realmIdentifier).isCallInProgress()) {
            QuickbloxManagerBase.getOrCreate(realmIdentifier).hangUp();
        }
        letScreenOn(false, false);

        super.onDestroy();
    }

    @Override
    protected void configureBottomBar() {

    }

    @Override
    protected int layoutRes() {
        return R.layout.activity_callin;
    }

    /**
     * Back is ignored, so the user has to accept or reject.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void showCallView(String realmIdentifier) {

        BaseCallFragment mCurrentRTCCallFragment = BaseCallFragment.newInstance(
                QuickbloxManagerBase.getOrCreate(realmIdentifier).getCallState(),  QuickbloxManagerBase.getOrCreate(realmIdentifier).isGroupCall(), realmIdentifier
                , null, null);
        if (null == mCurrentRTCCallFragment) {
            return;
        }
        mCurrentRTCCallFragment.setListener(new BaseCallFragment.BaseCallListener() {
            @Override
            public void didEndRTCCall(String realmIdentifier) {
                if (decideByUser) {
                    Intent intent = new Intent(CallInActivity.this, MainActivity.class);
                    // CLEAR_TASK together with NEW_TASK starts MainActivity in a fresh task,
                    // removing this activity along with the rest of the old task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                } else {
                    finish();
                }
            }
        });
        showFragment(mCurrentRTCCallFragment);
    }

    /**
     * Replaces whatever is in R.id.content, tagging the fragment with its simple class name.
     */
    private void showFragment(Fragment fragment) {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content, fragment, fragment.getClass().getSimpleName());
        transaction.commit();
    }

}
