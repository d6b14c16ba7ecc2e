/*
 * Background job that fetches the messages of one room from FriendPushNotifier and hands them,
 * grouped by dialog, to QuickbloxManagerBase. It then records when the newest message from someone
 * else was sent. doWork reads its input data into fields and starts the asynchronous request in
 * retrieveMessages. It then waits on a one-count latch that the callback releases, so success is
 * reported only after the response is handled.
 */
package com.tellanix.uim.work;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.tellanix.uim.App;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Message;
import com.tellanix.uim.api.FriendPushNotifier;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.google.common.base.Predicate;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Collections2;
import com.quickblox.chat.model.QBChatMessage;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class RetrieveMessageWork extends Worker {

    public static String TAG = "RetrieveMessageWork";

    private String realmIdentifier;
    private Date updatedAt;
    private CountDownLatch latch = null;
    /**
     * Current user's id, used to skip the user's own messages when picking the last message date.
     */
    private Long userId = 0L;
    /**
     * Passed through as the request's message limit; 0 when the input has no limit_messages.
     */
    private int messageLimit = 0;

    public RetrieveMessageWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private void retrieveMessages(String realmIdentifier, String roomId) {
        latch = new CountDownLatch(1);

        Message lastRoomMessage = RealmManager.getRepository(realmIdentifier).findMessage(roomId);
        // The start date is the update_at input when given. Otherwise it is the date of the
        // message the repository finds for the room, or null when it finds none.
        FriendPushNotifier.getInstance(realmIdentifier).getMessages(roomId, updatedAt == null ? (lastRoomMessage == null ? null : lastRoomMessage.getDate()) : updatedAt, messageLimit).enqueue(response -> {
            if (response.isSuccessful() && response.getData() != null && response.getData().getMessages() != null) {
                // Multimaps.index groups the messages by dialog id in their original order, so
                // each dialog's messages go out as one batch.
                for (Map.Entry<String, Collection<QBChatMessage>> stringCollectionEntry : Multimaps.index(response.getData().getMessages(), QBChatMessage::getDialogId).asMap().entrySet()) {
                    QuickbloxManagerBase.getOrCreate(realmIdentifier).sendMessagesBatch(stringCollectionEntry.getValue(), stringCollectionEntry.getKey());
                }

                // Takes the last message, in response order, whose sender differs from userId.
                // With no such message, getLast returns the null default and no date is written.
                QBChatMessage qbChatMessage = com.google.common.collect.Iterables.getLast(Collections2.filter(response.getData().getMessages(), (Predicate<QBChatMessage>) qbChatMessage1 -> qbChatMessage1.getSenderId() != userId.intValue()), null);

                if (qbChatMessage != null) {
                    RealmManager.getRepository(realmIdentifier).updateLastMessageDate(qbChatMessage.getDialogId(), new Date(qbChatMessage.getDateSent()));
                }
            }
            // Released whether or not the request succeeded, so doWork stops waiting once the
            // response arrives.
            latch.countDown();
        });
    }

    @Override
    public Result doWork() {
        String roomID = getInputData().getString("roomID");

        // Without a room id there is nothing to fetch, and the job still reports success.
        if (TextUtils.isEmpty(roomID)) {
            return Result.success();
        }

        // The value read here is not used.
        getInputData().getBoolean("key_enable_notification", true);

        realmIdentifier = getInputData().getString("key_realm_identifier");

        messageLimit = getInputData().getInt("limit_messages", 0);

        // With no realm identifier, the user is looked up by App.uuid instead.
        if (TextUtils.isEmpty(realmIdentifier)) {
            userId = RealmManager.getInstance().getUserIdByUuid(App.uuid);
        } else {
            userId = RealmManager.getInstance().getUserIdByRealmIdentifier(realmIdentifier);
        }

        // Only a positive update_at becomes a start date. A value of 0 or a missing value leaves
        // it null, so retrieveMessages falls back to the stored message date.
        if (getInputData().getLong("update_at", 0) > 0) {
            updatedAt = new Date(getInputData().getLong("update_at", 0));
        } else {
            updatedAt = null;
        }

        retrieveMessages(realmIdentifier, roomID);
        try {
            // Waits for the callback. An interruption is printed, and success is still returned.
            if (latch != null) latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return Result.success();
    }
}
