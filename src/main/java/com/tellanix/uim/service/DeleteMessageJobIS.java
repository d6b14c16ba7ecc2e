/*
 * Deletes the stored messages of one user. onHandleWork runs on the JobIntentService worker and
 * looks up the user's realm and messages. It then posts the delete to the Handler made on the
 * thread that built the service.
 */
package com.tellanix.uim.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.manager.realm.RealmManager;

import java.util.List;

public class DeleteMessageJobIS extends JobIntentService {

    public static void enqueue(Context context, Intent intent) {
        // All work for this class shares job id 1000 in the queue.
        JobIntentService.enqueueWork(context, DeleteMessageJobIS.class, 1000, intent);
    }

    private final Handler handler = new Handler();

    @Override
    protected void onHandleWork(Intent intent) {
        // A missing extra gives -1 and ends the work; so does an empty realm id or an empty
        // message list.
        long qbUserId = intent.getIntExtra("qb_user_id", -1);
        if (qbUserId == -1) return;
        final String realmId = RealmManager.getInstance().getRealmIdentifier((int) qbUserId);
        if (TextUtils.isEmpty(realmId)) return;
        List messages = RealmManager.getDataFor(realmId).getMessages(qbUserId, true);
        if (messages.size() == 0) return;
        handler.post(() -> QuickbloxManagerBase.getOrCreate(realmId).deleteMessages(messages));
    }
}
