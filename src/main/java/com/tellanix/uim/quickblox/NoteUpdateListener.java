/*
 * Reconciles one user's note between a JSON object keyed by user id and the local user record. A
 * non-null JSON value overwrites the local note and stores the record. When the JSON has no value
 * but the local note is non-empty, the local note is pushed back through setContactNote.
 */
package com.tellanix.uim.quickblox;

import android.text.TextUtils;

import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.manager.realm.RealmManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

class NoteUpdateListener
implements OnCompleteListener<User> {
    final NoteSyncContinuation continuation;
    final JSONObject json;

    NoteUpdateListener(NoteSyncContinuation continuation, JSONObject jSONObject) {
        this.continuation = continuation;
        this.json = jSONObject;
    }

    @Override
    public void onComplete(Task<User> task) {
        User user = task.getResult();
        // isNull is true both for a missing key and for an explicit JSON null. For example, for
        // user 42 and {"42":"hi"}, the note becomes hi and is stored.
        if (!this.json.isNull(this.continuation.user.getId().toString())) {
            try {
                user.setNote(this.json.getString(this.continuation.user.getId().toString()));
                RealmManager.getInstance(this.continuation.quickbloxManager.account).storeObject(user);
            }
            catch (JSONException jSONException) {
                jSONException.printStackTrace();
            }
        } else if (this.json.isNull(this.continuation.user.getId().toString()) && !TextUtils.isEmpty(user.getNote())) {
            // The server has no note for this user, so the local one is sent back.
            this.continuation.quickbloxManager.setContactNote(this.continuation.user.getId().intValue(), user.getNote());
        }
    }
}
