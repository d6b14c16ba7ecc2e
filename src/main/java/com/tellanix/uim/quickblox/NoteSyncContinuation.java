/*
 * Continuation for a fetched notes JSON object. If that fetch succeeded, it loads or creates the
 * local record for the user and lets NoteUpdateListener reconcile the note. It returns
 * fallbackTask when that task is non-null and successful, and null otherwise.
 */
package com.tellanix.uim.quickblox;

import com.tellanix.uim.manager.realm.RealmManager;
import com.quickblox.users.model.QBUser;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

class NoteSyncContinuation
implements Continuation<JSONObject, Task<JSONObject>> {
    final QuickbloxManager quickbloxManager;
    final QBUser user;
    final Task fallbackTask;

    NoteSyncContinuation(QuickbloxManager quickbloxManager, QBUser qBUser, Task task) {
        this.quickbloxManager = quickbloxManager;
        this.user = qBUser;
        this.fallbackTask = task;
    }

    @Override
    public Task<JSONObject> then(Task<JSONObject> task) {
        // A failed task gives null here; the listener below is only added on success, so that null
        // never reaches it.
        JSONObject jSONObject = task.isSuccessful() ? task.getResult() : null;
        if (task.isSuccessful()) {
            RealmManager.getInstance(this.quickbloxManager.account).getOrCreateUser(this.user.getId()).addOnCompleteListener(this.quickbloxManager.executor, new NoteUpdateListener(this, jSONObject));
        }
        if (this.fallbackTask == null || !this.fallbackTask.isSuccessful()) {
            return null;
        }
        return this.fallbackTask;
    }
}
