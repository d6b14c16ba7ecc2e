/*
 * Contact details opened from a call record. It reuses ContactPersonalDetailsFragment but treats
 * every friend status as belonging to a friend and turns editing off.
 */
package com.tellanix.uim.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.tellanix.uim.manager.realm.FriendStatus;

public class CallRecordDetailFragment extends ContactPersonalDetailsFragment {
    static final String TAG = "CallRecordDetailFragment";

    public static CallRecordDetailFragment newInstance(long userInfoId, boolean newUser, String selectedRealmIdentifier) {
        // The id is stored under "user_info". The realm identifier is stored only when
        // TextUtils.isEmpty is false, so null or an empty value leaves that key out of the
        // arguments.
        Bundle args = new Bundle();
        args.putLong("user_info", userInfoId);
        if (!TextUtils.isEmpty(selectedRealmIdentifier)) {
            args.putString("user_selected_realm_identifier", selectedRealmIdentifier);
        }
        CallRecordDetailFragment fragment = new CallRecordDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean belongToFriend(FriendStatus friendStatus) {
        return true;
    }

    @Override
    protected boolean enableEditing() {
        return false;
    }
}
