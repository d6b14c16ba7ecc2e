// Stand-in for the QuickBlox Android SDK (com.quickblox.chat): the chat REST requests (dialogs and history),
// run by the in-process backend.
package com.quickblox.chat;

import android.os.Bundle;

import com.quickblox.backend.QuickbloxBackend;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.request.QBDialogRequestBuilder;
import com.quickblox.chat.request.QBMessageGetBuilder;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.request.QBRequestUpdateBuilder;
import com.quickblox.core.server.Performer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class QBRestChatService {
    private static QuickbloxBackend backend() {
        return QuickbloxBackend.get();
    }

    /**
     * The builder and params are ignored in this stub, so the count covers every dialog the
     * backend returns for the user, while the QuickBlox SDK sends the builder's filters with the
     * count request.
     */
    public static Performer<Integer> getChatDialogsCount(QBRequestGetBuilder builder, Bundle params) {
        return backend().request((client, out) -> backend().dialogsCount(client));
    }

    /**
     * Only the builder's limit and skip are used here; the builder's other filters and sort rules
     * are dropped, unlike the QuickBlox SDK, which sends them with the request.
     */
    public static Performer<ArrayList<QBChatDialog>> getChatDialogs(QBDialogType type, QBRequestGetBuilder builder) {
        int limit = builder == null ? 100 : builder.getLimit();
        int skip = builder == null ? 0 : builder.getSkip();
        return backend().request((client, out) -> backend().dialogs(client, type, limit, skip));
    }

    public static Performer<QBChatDialog> getChatDialogById(String dialogId) {
        return backend().request((client, out) -> backend().dialog(client, dialogId));
    }

    public static Performer<QBChatDialog> createChatDialog(QBChatDialog dialog) {
        QBChatDialog request = QuickbloxBackend.copy(dialog);
        return backend().request((client, out) -> backend().createDialog(client, request));
    }

    /** Saves the dialog's name, photo and custom data, and the builder's occupant changes. */
    public static Performer<QBChatDialog> updateChatDialog(QBChatDialog dialog, QBRequestUpdateBuilder builder) {
        QBChatDialog changes = QuickbloxBackend.copy(dialog);
        QBDialogRequestBuilder occupants = builder instanceof QBDialogRequestBuilder ? (QBDialogRequestBuilder) builder : null;
        return backend().request((client, out) -> backend().updateDialog(client, changes,
                occupants == null ? null : occupants.getAddedUsers(), occupants == null ? null : occupants.getRemovedUsers()));
    }

    public static Performer<QBChatDialog> updateGroupChatDialog(QBChatDialog dialog, QBDialogRequestBuilder builder) {
        return updateChatDialog(dialog, builder);
    }

    public static Performer<ArrayList<QBChatMessage>> getDialogMessages(QBChatDialog dialog, QBMessageGetBuilder builder) {
        QBMessageGetBuilder b = builder == null ? new QBMessageGetBuilder() : builder;
        String dialogId = dialog.getDialogId();
        return backend().request((client, out) -> backend().messages(client, dialogId, b.isMarkAsRead(), b.getLimit(),
                b.getSkip(), b.getSortAsc(), b.getGreaterField(), b.getGreaterValue()));
    }

    public static Performer<ArrayList<String>> deleteDialogs(StringifyArrayList<String> dialogIds, boolean forceDelete, Bundle params) {
        ArrayList<String> ids = new ArrayList<>(dialogIds);
        return backend().request((client, out) -> backend().deleteDialogs(client, ids, forceDelete));
    }

    /**
     * forceDelete is ignored in this stub, while in the QuickBlox REST API it deletes the messages
     * for every occupant rather than only for the current user.
     */
    public static Performer<Void> deleteMessages(Set<String> messageIds, boolean forceDelete) {
        Set<String> ids = new HashSet<>(messageIds);
        return backend().request((client, out) -> {
            backend().deleteMessages(client, ids);
            return null;
        });
    }

    /** Marks the dialog's messages (all of them when messageIds is null) read by the current user. */
    public static Performer<Void> markMessagesAsRead(String dialogId, StringifyArrayList<String> messageIds) {
        ArrayList<String> ids = messageIds == null ? null : new ArrayList<>(messageIds);
        return backend().request((client, out) -> {
            backend().markRead(client, dialogId, ids);
            return null;
        });
    }
}
