/*
 * Background job that, for each server domain, asks FriendPushNotifier for the chat dialogs and
 * schedules message retrieval or a dialog refresh per dialog. Each request answers asynchronously.
 * doWork therefore sizes a CountDownLatch to the domain count, and each callback counts it down
 * once. doWork blocks until every domain has answered, then reports success.
 */
package com.tellanix.uim.work;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.api.FriendPushNotifier;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.quickblox.chat.model.QBChatDialog;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class RetrieveDialogWork extends Worker {

    public static String TAG = "RetrieveDialogWork";

    private CountDownLatch latch = null;

    public RetrieveDialogWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private void retrieveDialogs(String realmIdentifier) {
        FriendPushNotifier.getInstance(realmIdentifier).getDialogs()
                .enqueue(response -> {
                    if (response.isSuccessful()) {
                        Map<String, Date> updateAt = new HashMap<>();
                        for (QBChatDialog qbChatDialog : response.getData().getQbChatDialogs()) {
                            if (qbChatDialog.getUpdatedAt() == null) {
                                // Dialogs without an update time fall back to the last message
                                // time, scaled from seconds to milliseconds; for example,
                                // 1700000000 becomes 1700000000000.
                                updateAt.put(qbChatDialog.getDialogId(), new Date(qbChatDialog.getLastMessageDateSent() * 1000L));
                            } else {
                                updateAt.put(qbChatDialog.getDialogId(), qbChatDialog.getUpdatedAt());
                            }
                            // A dialog not stored yet (e.g. a chat or invite push for it) gets its message
                            // fetch, which stores its room; one without messages is stored as a CreateRoom
                            // notice stores it
                            if (!RealmManager.getRepository(realmIdentifier).hasDialog(qbChatDialog.getDialogId())
                                    && !TextUtils.isEmpty(RealmManager.getInstance().getToken(realmIdentifier))) {
                                // A dialog with messages gets a message retrieval job, passed 0L
                                // and true. One without messages is refreshed through the realm's
                                // QuickbloxManagerBase instead.
                                if (qbChatDialog.getLastMessageDateSent() > 0) {
                                    WorkScheduler.enqueueRetrieveMessage(realmIdentifier, qbChatDialog.getDialogId(), 0L, true);
                                } else {
                                    QuickbloxManagerBase.getOrCreate(realmIdentifier).refreshDialog(qbChatDialog.getDialogId());
                                }
                            }
                        }

                        // Each room the repository returns for the collected dialog dates gets a
                        // message retrieval job. Nothing is scheduled while the realm has no
                        // token.
                        for (Room room : RealmManager.getRepository(realmIdentifier).findRoomsUpdatedSince(updateAt)) {
                            if (TextUtils.isEmpty(RealmManager.getInstance().getToken(realmIdentifier))) {
                                continue;
                            }
                            WorkScheduler.enqueueRetrieveMessage(realmIdentifier, room.getId(), 0L, true);
                        }
                    }
                    // Also counted down when the response is not successful, so that domain does
                    // not keep doWork waiting.
                    latch.countDown();
                });
    }

    @Override
    public Result doWork() {
        Collection<ServerDomain> serverDomains = RealmManager.getServerDomains(true);

        // One count per domain. The size-zero branch below returns before awaiting, so its latch
        // of 1 is never used.
        latch = new CountDownLatch(serverDomains.size() == 0 ? 1 : serverDomains.size());

        if (serverDomains.size() == 0) {
            return Result.success();
        }

        for (ServerDomain serverDomain : serverDomains) {
            retrieveDialogs(serverDomain.getId());
        }
        try {
            // Blocks the worker thread until each domain's callback has run. An interruption is
            // only printed, and the job still reports success.
            if (latch != null) latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return Result.success();
    }

}
