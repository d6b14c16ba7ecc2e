package com.tellanix.uim.quickblox;

import com.tellanix.uim.manager.realm.RealmManager;
import com.quickblox.users.model.QBUser;

import e.h.a.b.h.a;
import e.h.a.b.h.h_2;

import org.json.JSONObject;

class NoteSyncContinuation
implements a<JSONObject, h_2<JSONObject>> {
    final QuickbloxManager quickbloxManager;
    final QBUser user;
    final h_2 fallbackTask;

    NoteSyncContinuation(QuickbloxManager quickbloxManager, QBUser qBUser, h_2 task) {
        this.quickbloxManager = quickbloxManager;
        this.user = qBUser;
        this.fallbackTask = task;
    }

    /**
     * the note sync starts only when task.e() holds and runs on its own; the result is
     * fallbackTask when it is set and its e() holds, otherwise null
     */
    @Override
    public h_2<JSONObject> then(h_2<JSONObject> task) {
        JSONObject jSONObject = task.b();
        if (task.e()) {
            RealmManager.getInstance(this.quickbloxManager.account).getOrCreateUser(this.user.getId()).a(this.quickbloxManager.executor, new NoteUpdateListener(this, jSONObject));
        }
        if (this.fallbackTask == null || !this.fallbackTask.e()) {
            return null;
        }
        return this.fallbackTask;
    }
}
