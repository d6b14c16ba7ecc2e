/*
 * Keeps a cache of QuickBlox chat dialogs for one session key and uses it to send chat messages,
 * change dialogs, and fan system notifications and push events out to users. Most asynchronous
 * operations return a Play Services Task that a TaskCompletionSource completes from SDK or
 * FriendPushNotifier callbacks; listeners added without an executor run on the main thread. The
 * `dialogs` list is the shared state: loads, creates and updates replace entries in it, and every
 * send first looks its dialog up there, so a dialog must be loaded (and, if it is a group, joined)
 * before messages go out. start2 registers the incoming listeners and sets `chatConnection`;
 * without it no system notification is sent. Outgoing messages come from createMessage, pass
 * through saveMessageLocally before sending, and pass through again with (false, false) when
 * sending fails.
 */
package com.tellanix.uim.chat.dialog.remote;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.tellanix.uim.App;
import com.tellanix.uim.R;
import com.tellanix.uim.api.FriendPushNotifier;
import com.tellanix.uim.quickblox.QuickbloxManagerBase;
import com.tellanix.uim.chat.callback.ChatCallback;
import com.tellanix.uim.call.model.AsyncResult;
import com.tellanix.uim.call.model.AttachmentType;
import com.tellanix.uim.call.model.ChatAction;
import com.tellanix.uim.errors.ApiError;
import com.tellanix.uim.errors.ErrorLogger;
import com.tellanix.uim.errors.QBError;
import com.tellanix.uim.manager.api.models.WebPreview;
import com.tellanix.uim.manager.exception.QBChatDialogException;
import com.tellanix.uim.manager.fcm.FcmCommands.PushCommand;
import com.tellanix.uim.manager.realm.MessageType;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Attachment;
import com.tellanix.uim.manager.realm.entities.Message;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.utils.ErrorHandler;
import com.tellanix.uim.utils.MediaFileUtils;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogCustomData;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.content.model.QBFile;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.messages.model.QBNotificationType;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.QBSystemMessagesManager;
import com.quickblox.core.QBEntityCallback;

import io.realm.RealmQuery;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is per instance and keyed by `sessionKey`, so one manager serves one session; start2
 * must run before notifications can leave, and release undoes start2 and drops the cache.
 */
public class ChatRoomManager extends BlobDownloader {

    /**
     * Passed to every RealmManager.getInstance and QuickbloxManagerBase.getOrCreate call here, so
     * each lookup resolves the current user and helpers for this session.
     */
    private String sessionKey;
    /**
     * Cache of known dialogs, searched by dialog id with Collections2.filter; start2 replaces it
     * with an empty list, and loadDialogs, loadDialog, createDialog and the local branch of
     * leaveDialogs create it when it is still null.
     */
    private List<QBChatDialog> dialogs;
    /**
     * Only written by setListener and release and only read by hasListener.
     */
    private ChatCallback listener;
    /**
     * Built once in start2 and kept across later start2 calls, so the same object is registered
     * again rather than a second one.
     */
    private QBChatDialogMessageListener messageCallback;
    /**
     * The incoming-messages manager from QBChatService that start2 attaches `messageCallback` to.
     */
    private com.quickblox.chat.QBIncomingMessagesManager messageSubscription;
    /**
     * System-messages manager set by start2 and cleared by release; while it is null
     * sendNotification posts nothing to the handler and dispatchMessage returns before sending.
     */
    private QBSystemMessagesManager chatConnection;
    /**
     * System-message listener built once by start2 and removed from `chatConnection` by release.
     */
    private QBSystemMessageListener messageListener;

    /**
     * Bound to the main looper so the delayed saves and OccupantNotifier runs happen on the main
     * thread; release cancels everything still pending on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Only stores the key; no listener is registered and `dialogs` stays null until start2 or a
     * load runs.
     */
    public ChatRoomManager(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * Completes with the downloaded file or with whatever exception the download or write threw,
     * such as a malformed address or an I/O failure.
     */
    final Task<File> downloadFile(final String url) {
        final TaskCompletionSource<File> tcs = new TaskCompletionSource<>();

        // A new thread per call, because Resources.toByteArray blocks until the whole body has
        // been read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The whole response body is held in memory before anything is written.
                    byte[] bytes = Resources.toByteArray(new URL(url));
                    // The file name comes from URLUtil.guessFileName, so two addresses that yield
                    // the same guessed name write to the same file in App.cacheDir and the later
                    // download replaces the earlier one.
                    File outFile = new File(App.cacheDir, URLUtil.guessFileName(url, null, null));
                    Files.write(bytes, outFile);
                    // The result is set from the worker thread; listeners attached without an
                    // executor still run on the main thread.
                    tcs.setResult(outFile);
                } catch (Exception e) {
                    // Every exception, checked or not, fails the task rather than escaping the
                    // thread.
                    tcs.setException(e);
                }
            }
        }).start();

        // Returned at once, before the thread has finished.
        return tcs.getTask();
    }

    /**
     * Replaces the whole cache from the server in two requests, first the dialog count and then
     * one page sized to that count, and completes with the cache list itself rather than a copy.
     */
    public Task<List<QBChatDialog>> loadDialogs() {
        final TaskCompletionSource<List<QBChatDialog>> tcs = new TaskCompletionSource<>();

        // The count request carries an empty request builder and bundle, so it counts every dialog
        // the user can see.
        QBRestChatService.getChatDialogsCount(new com.quickblox.core.request.QBRequestGetBuilder(), new Bundle()).performAsync(new QBEntityCallback<Integer>() {
            @Override
            public void onSuccess(Integer count, Bundle bundle) {
                com.quickblox.core.request.QBRequestGetBuilder requestBuilder = new com.quickblox.core.request.QBRequestGetBuilder();
                // The count becomes the page limit so that one request returns everything; for
                // example a count of 57 asks for 57 dialogs.
                requestBuilder.setLimit(count.intValue());

                // The cast null is the dialog type argument of getChatDialogs, so no type is named
                // in the request.
                QBRestChatService.getChatDialogs((QBDialogType) null, requestBuilder).performAsync(new QBEntityCallback<ArrayList<QBChatDialog>>() {
                    @Override
                    public void onSuccess(final ArrayList<QBChatDialog> qbRequest, Bundle bundle) {
                        // When the cache exists it is emptied in place, so holders of the list see
                        // the new contents; when the field is still null the NullPointerException
                        // branch creates it.
                        try {
                            dialogs.clear();
                        } catch (NullPointerException e) {
                            dialogs = new ArrayList<>();
                        }
                        // The cache now holds exactly the server's dialogs, in the order the
                        // server returned them.
                        dialogs.addAll(qbRequest);

                        try {
                            com.quickblox.chat.QBChatService chatService = com.quickblox.chat.QBChatService.getInstance();
                            // Collections2.filter gives a live view of the cache; only dialogs
                            // that are not PRIVATE and whose recipient id is not -1 get
                            // initForChat here.
                            for (final QBChatDialog dialog : Collections2.filter(dialogs,
                                    new Predicate<QBChatDialog>() {
                                        @Override
                                        public boolean apply(QBChatDialog input) {
                                            // A GROUP dialog with recipient id 5 passes; a PRIVATE
                                            // dialog, or any dialog with recipient id -1, is
                                            // skipped.
                                            return !((input.getType() == QBDialogType.PRIVATE) ||
                                                    (input.getRecipientId() == -1));
                                        }
                                    })) {
                                dialog.initForChat(chatService);
                            }

                            // The task result is the `dialogs` field itself, so later cache
                            // changes show up in what callers hold.
                            tcs.setResult(dialogs);
                        } catch (IllegalArgumentException e) {
                            // An IllegalArgumentException from initForChat fails the task, but the
                            // cache has already been replaced by then.
                            tcs.setException(e);
                        }
                    }

                    @Override
                    public void onError(com.quickblox.core.exception.QBResponseException e) {
                        tcs.setException(e);
                    }
                });
            }

            @Override
            public void onError(com.quickblox.core.exception.QBResponseException e) {
                tcs.setException(e);
            }
        });

        return tcs.getTask();
    }

    /**
     * Returns the first cached dialog whose id equals `dialogId`, or null when the cache is null,
     * empty or has no match; TextUtils.equals also makes a null id match a dialog with a null id.
     */
    public QBChatDialog findDialog(final String dialogId) {
        // Checked first because Collections2.filter does not accept a null list.
        if (dialogs == null || dialogs.size() <= 0) {
            return null;
        }

        // A filtered view, so its size is worked out by scanning the cache.
        java.util.Collection<QBChatDialog> qbDialog =
                Collections2.filter(dialogs, new Predicate<QBChatDialog>() {
                    @Override
                    public boolean apply(QBChatDialog input) {
                        return TextUtils.equals(input.getDialogId(), dialogId);
                    }
                });

        if (qbDialog.size() == 0) {
            return null;
        }

        // The view is copied into a list only so that index 0 can be read.
        return new ArrayList<>(qbDialog).get(0);
    }

    /**
     * True after setListener with a non-null callback and before release.
     */
    public boolean hasListener() { return listener != null; }

    /**
     * Asks the contact with this id to delete the current user through a DeleteContact system
     * message; no dialog is involved.
     */
    public void deleteContact(String userId) {
        // An empty or null id sends nothing.
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        // The id travels as the "_id" property; sendNotification turns it into the recipient with
        // Integer.valueOf, so a non-numeric id throws NumberFormatException there.
        Map<String, String> params = new HashMap<>();
        params.put("_id", userId);
        // The null dialog sends this down sendNotification's DeleteContact branch instead of the
        // occupant fan-out.
        sendNotification(null, ChatAction.DeleteContact, params);
    }

    /**
     * Cancels every pending handler job, including the 5-second follow-up saves and queued
     * OccupantNotifier runs, empties the cache and detaches the system-message listener; start2
     * must run again before notifications can be sent.
     */
    public void release() {
        // Removing with a null token drops all callbacks and messages posted to this handler.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // Only the reference is dropped; hasListener reports false from here on.
        listener = null;
        if (dialogs != null) {
            dialogs.clear();
        }

        // The listener is removed before the fields are cleared, since afterwards there would be
        // no reference left to remove it from.
        if (chatConnection != null) {
            chatConnection.removeSystemMessageListener(messageListener);
        }
        // With this null, dispatchMessage sends nothing and sendNotification no longer posts to
        // the handler.
        chatConnection = null;
        messageListener = null;
        messageCallback = null;
    }

    /**
     * Drops every cached dialog with this id from the local list only; nothing is sent to the
     * server or to occupants.
     */
    public void removeDialog(final String dialogId) {
        java.util.Collection<QBChatDialog> dialog =
                Collections2.filter(dialogs, new Predicate<QBChatDialog>() {
                    @Override
                    public boolean apply(QBChatDialog input) {
                        return TextUtils.equals(input.getDialogId(), dialogId);
                    }
                });
        // removeAll on the cache with its own filtered view removes all duplicates of the id in
        // one call.
        dialogs.removeAll(dialog);
    }

    /**
     * Calls initForChat on every cached dialog, private ones included, unlike the filtered pass in
     * loadDialogs and loadDialog; an empty or null cache does nothing.
     */
    public void initDialogs() {
        if (dialogs == null || dialogs.size() <= 0) return;

        com.quickblox.chat.QBChatService chatService = com.quickblox.chat.QBChatService.getInstance();
        // The chat-service null check sits inside the loop, so a null service skips each dialog
        // instead of ending the method.
        for (QBChatDialog dialog : dialogs) {
            if (chatService != null) {
                dialog.initForChat(chatService);
            }
        }
    }

    /**
     * Fetches one dialog by id from the server, puts it into the cache in place of any older copy
     * and completes with the fetched object.
     */
    public Task<QBChatDialog> loadDialog(final String dialogId) {
        final TaskCompletionSource<QBChatDialog> tcs = new TaskCompletionSource<>();

        // Nothing in the cache changes until this request succeeds.
        QBRestChatService.getChatDialogById(dialogId).performAsync(new QBEntityCallback<QBChatDialog>() {
            @Override
            public void onSuccess(final QBChatDialog qbChatDialog, Bundle bundle) {
                // The lookup uses the cache before the new copy goes in, so it finds the stale
                // object if there is one.
                QBChatDialog dialog = findDialog(dialogId);
                if (dialog != null) {
                    // Removing then adding moves the dialog to the end of the cache; the fetched
                    // object replaces the old one instead of updating it.
                    dialogs.remove(dialog);
                    dialogs.add(qbChatDialog);
                } else {
                    // The cache is created on demand when loadDialog runs before start2 or
                    // loadDialogs.
                    if(dialogs == null) {
                        dialogs = new ArrayList<QBChatDialog>();
                    }
                    dialogs.add(qbChatDialog);
                }

                // Re-initialises every qualifying dialog in the cache, not only the fetched one,
                // using the same not-PRIVATE and recipient id not -1 rule as loadDialogs.
                try {
                    com.quickblox.chat.QBChatService chatService = com.quickblox.chat.QBChatService.getInstance();

                    // Collections2.filter is a live view over the cache that was just changed.
                    for (final QBChatDialog chatDialog : Collections2.filter(dialogs,
                            new Predicate<QBChatDialog>() {
                                @Override
                                public boolean apply(QBChatDialog input) {
                                    return !((input.getType() == QBDialogType.PRIVATE) ||
                                            (input.getRecipientId() == -1));
                                }
                            })) {
                        chatDialog.initForChat(chatService);
                    }

                    // The fetched dialog is the result, whether or not it passed the filter above.
                    tcs.setResult(qbChatDialog);
                } catch (IllegalArgumentException e) {
                    tcs.setException(e);
                }
            }

            @Override
            public void onError(com.quickblox.core.exception.QBResponseException e) {
                tcs.setException(e);
            }
        });

        return tcs.getTask();
    }

    /**
     * Sends `body` with type WebView; the message is handed to saveMessageLocally first, and the
     * live send runs only when the dialog is usable and the session check passes.
     */
    public Task<QBChatMessage> sendWebViewMessage(final String dialogId,
                                                           String body,
                                                           final String messageId,
                                                           long date,
                                                           boolean saveToTimeLimit) {
        // Each exit completes this source exactly once; getJoinedDialog may already have failed
        // it.
        final TaskCompletionSource<QBChatMessage> tcs = new TaskCompletionSource<>();

        // A null `messageId` gets a fresh uuid, and a non-positive `date` becomes the current
        // time.
        final QBChatMessage message = createMessage(messageId, date);

        message.setDialogId(dialogId);
        message.setBody(body);
        message.setProperty("type", String.valueOf(MessageType.WebView));
        // time_limit is added only on request and takes App's timer period.
        if (saveToTimeLimit) message.setProperty("time_limit", App.shared().getTimerPeriod());

        // Replaces the sender id that createMessage took from QuickbloxManagerBase with the id of
        // the current Realm user.
        int currentUserId = (int) RealmManager.getInstance(sessionKey).getCurrentUser().getId();
        message.setSenderId(currentUserId);

        // Returns null after failing `tcs` when the dialog is not cached, or is a group that has
        // not been joined.
        final QBChatDialog dialog = getJoinedDialog(dialogId, tcs);
        // The string names the caller for hasSession; with no session the message is still saved
        // below but not sent.
        if (dialog != null && QuickbloxManagerBase.getOrCreate(sessionKey).hasSession("sendWebViewMessage")) {
            // The false flag makes saveMessageLocally schedule its second, delayed call 5 seconds
            // later.
            saveMessageLocally(message, dialogId, false, true);

            // The SDK callback completes the task; nothing else here waits for delivery.
            dialog.sendMessage(message, new QBEntityCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid, Bundle bundle) {
                    tcs.setResult(message);
                }

                @Override
                public void onError(com.quickblox.core.exception.QBResponseException e) {
                    // On a send error the message is saved again with (false, false) before the
                    // task fails.
                    saveMessageLocally(message, dialog.getDialogId(), false, false);
                    tcs.setException(e);
                }
            });
        } else {
            // Reached when the dialog is missing or there is no session; the message is still
            // saved so it can appear locally.
            saveMessageLocally(message, dialogId, false, true);
            // Only the no-session case still needs an exception here; when getJoinedDialog already
            // failed the source, a second setException would throw because the task is complete.
            if (tcs.getTask().getException() == null) {
                tcs.setException(new QBChatDialogException());
            }
        }

        return tcs.getTask();
    }

    /**
     * Starts a fresh empty cache, builds both incoming listeners once, and attaches them to
     * QBChatService's system and incoming message managers, which also sets `chatConnection`.
     */
    public void start2() {
        // Any dialogs loaded before this call are dropped, so loadDialogs normally follows start2.
        dialogs = new ArrayList<>();

        // Kept when it already exists, so repeated start2 calls register the same listener object
        // again.
        if (messageListener == null) {
            messageListener = new QBSystemMessageListener() {
                @Override
                public void processMessage(final QBChatMessage qbChatMessage) {
                    QuickbloxManagerBase instance = QuickbloxManagerBase.getOrCreate(sessionKey);
                    // The instance is checked for null before use; the next line fetches it once
                    // more with the same key.
                    if (instance == null) {
                        return;
                    }

                    // Every incoming system message is passed to
                    // QuickbloxManagerBase.sendChatMessage unchanged.
                    QuickbloxManagerBase.getOrCreate(sessionKey).sendChatMessage(qbChatMessage);
                }

                @Override
                public void processError(com.quickblox.chat.exception.QBChatException e, QBChatMessage qbChatMessage) {
                }
            };
        }

        // Stored in the field, which enables sendNotification and dispatchMessage from here on.
        chatConnection = com.quickblox.chat.QBChatService.getInstance().getSystemMessagesManager();
        if (chatConnection != null) {
            chatConnection.addSystemMessageListener(messageListener);
        }

        // Like `messageListener`, built only once per manager.
        if (messageCallback == null) {
            messageCallback = new QBChatDialogMessageListener() {
                @Override
                public void processMessage(String senderId, QBChatMessage qbChatMessage, Integer recipientId) {
                    // Each dialog message is wrapped in a one-element list because
                    // sendMessagesBatch takes a list together with the sender id.
                    List<QBChatMessage> messages = Collections.singletonList(qbChatMessage);
                    QuickbloxManagerBase.getOrCreate(sessionKey).sendMessagesBatch(messages, senderId);
                }

                @Override
                public void processError(String s1, com.quickblox.chat.exception.QBChatException qbBriefNotificationResponseException, QBChatMessage qbChatMessage, Integer integer) {
                    // Errors from the dialog listener are only printed.
                    System.out.println("processError: " + s1);
                }
            };
        }

        // Incoming dialog messages reach `messageCallback` after this registration.
        messageSubscription = com.quickblox.chat.QBChatService.getInstance().getIncomingMessagesManager();
        if (messageSubscription != null) {
            messageSubscription.addDialogMessageListener(messageCallback);
        }
    }

    /**
     * True when at least one cached dialog has this id; a null or empty cache gives false without
     * scanning.
     */
    public boolean hasDialog(final String dialogId) {
        if (dialogs == null || dialogs.size() <= 0) {
            return false;
        }

        // The NullPointerException branch turns a failure during the scan into false.
        try {
            return Collections2.filter(dialogs, new Predicate<QBChatDialog>() {
                @Override
                public boolean apply(QBChatDialog input) {
                    return TextUtils.equals(input.getDialogId(), dialogId);
                }
            }).size() > 0;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Renames a cached group dialog on the server, then swaps in the server's copy and broadcasts
     * UpdateRoom to its occupants.
     */
    public Task<QBChatDialog> updateDialogName(final String dialogId,
                                                        String name) {
        final TaskCompletionSource<QBChatDialog> tcs = new TaskCompletionSource<>();

        // Only cached dialogs can be renamed; a missing or PRIVATE dialog fails the task before
        // any request.
        final QBChatDialog dialog = findDialog(dialogId);
        if (dialog == null) {
            tcs.setException(new QBChatDialogException("Not found QBChatDialog with id: " + dialogId));
            return tcs.getTask();
        } else if (dialog.getType() == QBDialogType.PRIVATE) {
            tcs.setException(new QBChatDialogException("Private QBChatDialog can not update"));
            return tcs.getTask();
        }

        // The name is set on the cached object, which is what updateGroupChatDialog sends.
        dialog.setName(name);
        // The null second argument is the update builder, so only the fields already set on the
        // dialog object are sent.
        QBRestChatService.updateGroupChatDialog(dialog, null).performAsync(new QBEntityCallback<QBChatDialog>() {
            @Override
            public void onSuccess(QBChatDialog updatedDialog, Bundle bundle) {
                // The old object leaves the cache and the server's copy goes on the end.
                dialogs.remove(dialog);
                dialogs.add(updatedDialog);

                // Sent after the cache swap, so occupants are read from the updated dialog.
                sendNotification(updatedDialog, ChatAction.UpdateRoom, null);
                tcs.setResult(updatedDialog);
            }

            @Override
            public void onError(com.quickblox.core.exception.QBResponseException e) {
                tcs.setException(e);
            }
        });

        return tcs.getTask();
    }

    public void setListener(ChatCallback callback) {
        this.listener = callback;
    }

    /**
     * Loads one page of up to 100 messages of a cached dialog in ascending date_sent order, newer
     * than `last_date`, or newer than the install time when `last_date` is not positive.
     */
    public Task<AsyncResult<List<QBChatMessage>>> loadMessages(final String dialogId,
                                                                         long last_date,
                                                                         int page) {
        final TaskCompletionSource<AsyncResult<List<QBChatMessage>>> tcs = new TaskCompletionSource<>();

        // Messages are only fetched for cached dialogs.
        java.util.Collection<QBChatDialog> dialog = Collections2.filter(dialogs,
                new Predicate<QBChatDialog>() {
                    @Override
                    public boolean apply(QBChatDialog input) {
                        return TextUtils.equals(input.getDialogId(), dialogId);
                    }
                });

        // An unknown dialog completes with an empty list and no error instead of failing.
        if (dialog.size() == 0) {
            List<QBChatMessage> res = new ArrayList<>();
            AsyncResult<List<QBChatMessage>> qiscusResult = new AsyncResult<>(res, null);
            tcs.setResult(qiscusResult);
            return tcs.getTask();
        }

        // The first match is taken when the id appears more than once.
        QBChatDialog chatDialog = dialog.toArray(new QBChatDialog[dialog.size()])[0];

        com.quickblox.chat.request.QBMessageGetBuilder requestBuilder = new com.quickblox.chat.request.QBMessageGetBuilder();
        // markAsRead(false) keeps this fetch from changing read state on the server.
        requestBuilder.markAsRead(false);
        // Page size 100; skip is page times 100, so page 0 covers items 1 to 100 and page 2 starts
        // after 200 items.
        requestBuilder.setLimit(100);
        requestBuilder.setSkip(page * 100);
        requestBuilder.sortAsc("date_sent");

        // `last_date` is compared with created_at as it is, so it must use the same unit as that
        // field.
        if (last_date > 0) {
            requestBuilder.gt("created_at", last_date);
        } else {
            // Without a last date, only messages created after App's install time divided by 1000
            // are requested.
            requestBuilder.gt("created_at", App.shared().getInstallTime() / 1000);
        }

        QBRestChatService.getDialogMessages(chatDialog, requestBuilder).performAsync(new QBEntityCallback<ArrayList<QBChatMessage>>() {
            @Override
            public void onSuccess(ArrayList<QBChatMessage> qbChatMessages, Bundle bundle) {
                AsyncResult<List<QBChatMessage>> qiscusResult =
                        new AsyncResult<>(qbChatMessages, null);
                // A successful load clears App's destructed flag.
                if (App.shared().isDestructed()) {
                    App.shared().setDestructed(false);
                }
                tcs.setResult(qiscusResult);
            }

            @Override
            public void onError(com.quickblox.core.exception.QBResponseException e) {
                tcs.setException(e);
            }
        });

        return tcs.getTask();
    }

    /**
     * Same as sendFileMessageWithId2 with a generated message id.
     */
    public Task<QBChatMessage> sendFileMessage2(final String dialogId,
                                                         File file,
                                                         AttachmentType type,
                                                         long date,
                                                         boolean savetotime_limit) {
        return sendFileMessageWithId2(dialogId, file, type, null, date, savetotime_limit);
    }

    /**
     * Sends a file message with a thumbnail path; the message is saved with immediately_call true,
     * then uploadAttachment sends it, with no check of the dialog cache or the session.
     */
    public Task<QBChatMessage> sendFileMessageWithId2(final String dialogId,
                                                               final File file,
                                                               AttachmentType type,
                                                               String messageId,
                                                               long date,
                                                               boolean savetotime_limit) {
        final TaskCompletionSource<QBChatMessage> tcs = new TaskCompletionSource<>();

        // The base name drives both the thumbnail path and saveVideoThumbnail; for a file named
        // clip.mp4 it is clip.
        String fileName = MediaFileUtils.getFileNameWithoutExtension(file.getName());
        final QBChatMessage message = createMessage(messageId, date);

        message.setDialogId(dialogId);
        message.setProperty("type", type.toTypeName());
        message.setProperty("resource_path", file.getAbsolutePath());
        // For clip.mp4 this gives App.fileDir followed by /clip.jpg, which is the name passed to
        // saveVideoThumbnail below.
        message.setProperty("thumbnail_path", App.fileDir + "/" + fileName + ".jpg");
        if (savetotime_limit) message.setProperty("time_limit", App.shared().getTimerPeriod());

        // Runs on the calling thread before anything is saved or sent.
        MediaFileUtils.saveVideoThumbnail(file, fileName);

        // As in the other senders, the Realm user id replaces the sender id set by createMessage.
        int currentUserId = (int) RealmManager.getInstance(sessionKey).getCurrentUser().getId();
        message.setSenderId(currentUserId);

        // With immediately_call true, saveMessageLocally schedules no delayed second call.
        saveMessageLocally(message, dialogId, true, true);

        // type.toContentType() gives the MessageType that uploadAttachment checks and forwards.
        Task<QBChatMessage> send_state =
                uploadAttachment(message, dialogId, file, type.toContentType());
        send_state.addOnSuccessListener(new OnSuccessListener<QBChatMessage>() {
            @Override
            public void onSuccess(QBChatMessage result) {
                tcs.setResult(result);
            }
        });
        // The failure save uses (false, false) and schedules a delayed call 5 seconds later.
        send_state.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // uploadAttachment does not save on failure, so the save happens here.
                saveMessageLocally(message, dialogId, false, false);
                tcs.setException(e);
            }
        });

        return tcs.getTask();
    }

    /**
     * Creates the dialog on the server first; on failure the cache is untouched and no CreateRoom
     * notification is sent.
     */
    public Task<QBChatDialog> createDialog(final QBChatDialog dialog) {
        final TaskCompletionSource<QBChatDialog> tcs = new TaskCompletionSource<>();

        QBRestChatService.createChatDialog(dialog).performAsync(new QBEntityCallback<QBChatDialog>() {
            @Override
            public void onSuccess(final QBChatDialog qbChatDialog, Bundle bundle) {
                // A new dialog is cached and joined for chat before CreateRoom is broadcast to its
                // occupants.
                // The list is created here when no load has made it yet, as in the reload above.
                if(dialogs == null) {
                    dialogs = new ArrayList<QBChatDialog>();
                }
                dialogs.add(qbChatDialog);
                // Every new dialog gets initForChat, including PRIVATE ones that loadDialogs would
                // skip.
                qbChatDialog.initForChat(com.quickblox.chat.QBChatService.getInstance());
                sendNotification(qbChatDialog, ChatAction.CreateRoom, null);
                tcs.setResult(qbChatDialog);
            }

            @Override
            public void onError(com.quickblox.core.exception.QBResponseException e) {
                tcs.setException(e);
            }
        });

        return tcs.getTask();
    }

    /**
     * Plain text goes through sendWebViewMessage with a generated id, so it is sent with type
     * WebView.
     */
    public Task<QBChatMessage> sendTextMessage(final String dialogId,
                                                        String text,
                                                        long date,
                                                        boolean savetoTime_limit) {
        return sendWebViewMessage(dialogId, text, null, date, savetoTime_limit);
    }

    /**
     * Goes through sendUrlMessage with the text as the body and a null preview address, so it is
     * stored with type Url and its preview fetch gets null.
     */
    public Task<QBChatMessage> sendTextMessageWithId(final String dialogId,
                                                              String text,
                                                              final String messageId,
                                                              long date,
                                                              boolean savetoTime_limit) {
        return sendUrlMessage(dialogId, text, messageId, null, date, savetoTime_limit);
    }

    /**
     * With `serverOnly` the dialogs are deleted on the server, and those the server reports are
     * announced with DeleteRoom and removed from the cache; otherwise they are only removed from
     * the cache.
     */
    public Task<List<String>> leaveDialogs(final com.quickblox.core.helper.StringifyArrayList<String> ids, boolean serverOnly) {
        final TaskCompletionSource<List<String>> tcs = new TaskCompletionSource<>();

        // The server branch does not look at `ids.size()`; only the local branch fails on an empty
        // list.
        if (serverOnly) {
            // The `false` argument is passed to the SDK as given; the callback lists the ids the
            // server reports as deleted.
            QBRestChatService.deleteDialogs(ids, false, null).performAsync(new QBEntityCallback<ArrayList<String>>() {
                @Override
                public void onSuccess(final ArrayList<String> qbRequest, Bundle bundle) {
                    // An empty reply leaves the cache unchanged but still completes with that
                    // empty list.
                    if (qbRequest.size() > 0) {
                        // The view tests ids from the server's reply, not the requested `ids`.
                        java.util.Collection<QBChatDialog> toRemove =
                                Collections2.filter(dialogs, new Predicate<QBChatDialog>() {
                                    @Override
                                    public boolean apply(QBChatDialog input) {
                                        return qbRequest.contains(input.getDialogId());
                                    }
                                });
                        // Notifications must go out before removeAll, because `toRemove` is a live
                        // view of `dialogs` and would be empty once they are gone.
                        notifyDialogs(toRemove, ChatAction.DeleteRoom);
                        // Removes the dialogs listed by the server; requested ids it did not
                        // return stay cached.
                        dialogs.removeAll(toRemove);
                    }
                    tcs.setResult(qbRequest);
                }

                @Override
                public void onError(com.quickblox.core.exception.QBResponseException e) {
                    // HTTP 403 completes with the requested ids as if all were deleted; the cache
                    // is left as it was.
                    if (e.getHttpStatusCode() == 403) {
                        tcs.setResult(ids);
                    } else {
                        tcs.setException(e);
                    }
                }
            });
        } else if (ids.size() > 0) {
            // Created so the filter below has a list to view.
            if (dialogs == null) {
                dialogs = new ArrayList<>();
            }

            // The lambda treats a null entry as having a null id, so it is kept unless `ids`
            // contains null.
            java.util.Collection<QBChatDialog> dialogsToLeave =
                    Collections2.filter(dialogs, (Predicate<QBChatDialog>) object -> ids.contains(object != null ? object.getDialogId() : null));

            // No request and no notification: leaving is local to this device here.
            dialogs.removeAll(dialogsToLeave);
            tcs.setResult(ids);
        } else {
            // An empty id list with `serverOnly` false fails with NoSuchElementException.
            tcs.setException(new NoSuchElementException());
        }

        return tcs.getTask();
    }

    /**
     * Passes the message and dialog id to QuickbloxManagerBase.sendChatMessageTo with no delay;
     * call messages in sendTextOrCallWithKnocks go this way instead of through saveMessageLocally.
     */
    private void saveMessage(QBChatMessage message, String dialogId) {
        QuickbloxManagerBase.getOrCreate(sessionKey).sendChatMessageTo(message, dialogId);
    }

    /**
     * Adds or removes the given users on a cached group dialog on the server, then swaps in the
     * returned dialog and broadcasts UpdateRoom.
     */
    public Task<QBChatDialog> updateOccupants(final String dialogId,
                                                       int[] ids,
                                                       boolean addToDialog) {
        final TaskCompletionSource<QBChatDialog> tcs = new TaskCompletionSource<>();

        // An empty id array fails before the cache is looked at.
        if (ids.length == 0) {
            tcs.setException(new QBChatDialogException("user ids is empty"));
            return tcs.getTask();
        }

        // The same not-found and PRIVATE checks as updateDialogName.
        final QBChatDialog dialog = findDialog(dialogId);
        if (dialog == null) {
            tcs.setException(new QBChatDialogException("Not found QBChatDialog with id: " + dialogId));
            return tcs.getTask();
        } else if (dialog.getType() == QBDialogType.PRIVATE) {
            tcs.setException(new QBChatDialogException("Private QBChatDialog can not update"));
            return tcs.getTask();
        }

        // `addToDialog` picks addUsers or removeUsers; one call never does both.
        com.quickblox.chat.request.QBDialogRequestBuilder options = new com.quickblox.chat.request.QBDialogRequestBuilder();
        if (addToDialog) {
            options.addUsers(ids);
        } else {
            options.removeUsers(ids);
        }

        // The builder carries only the occupant change; other dialog fields are sent as they are
        // on the cached object.
        QBRestChatService.updateChatDialog(dialog, options).performAsync(
                new QBEntityCallback<QBChatDialog>() {
                    @Override
                    public void onSuccess(QBChatDialog updatedDialog, Bundle bundle) {
                        // Remove before add so the cache keeps one entry for the dialog.
                        dialogs.remove(dialog);
                        dialogs.add(updatedDialog);

                        // The broadcast reads occupants from the updated dialog, so after a
                        // removal the removed users get no UpdateRoom message.
                        sendNotification(updatedDialog, ChatAction.UpdateRoom, null);
                        tcs.setResult(updatedDialog);
                    }

                    @Override
                    public void onError(com.quickblox.core.exception.QBResponseException e) {
                        tcs.setException(e);
                    }
                }
        );

        return tcs.getTask();
    }

    /**
     * Uploads the photo, then stores the new file's id on the cached group dialog and saves it; a
     * failure in either request fails the task.
     */
    public Task<QBChatDialog> updateDialogPhoto(final String dialogId,
                                                         File photo) {
        final TaskCompletionSource<QBChatDialog> tcs = new TaskCompletionSource<>();

        final QBChatDialog dialog = findDialog(dialogId);

        if (dialog == null) {
            tcs.setException(new QBChatDialogException("Not found QBChatDialog with id: " + dialogId));
            return tcs.getTask();
        } else if (dialog.getType() == QBDialogType.PRIVATE) {
            tcs.setException(new QBChatDialogException("Private QBChatDialog can not update"));
            return tcs.getTask();
        }

        // The `false` flag and the two nulls are passed to uploadFileTask as given.
        com.quickblox.content.QBContent.uploadFileTask(photo, false, null, null).performAsync(new QBEntityCallback<QBFile>() {
            @Override
            public void onSuccess(QBFile qbFile, Bundle bundle) {
                // The dialog's photo field holds the numeric file id as a string, not an address.
                dialog.setPhoto(qbFile.getId().toString());
                // The second request starts only after the upload succeeds, and only inside its
                // callback.
                QBRestChatService.updateGroupChatDialog(dialog, null).performAsync(new QBEntityCallback<QBChatDialog>() {
                    @Override
                    public void onSuccess(QBChatDialog updatedDialog, Bundle bundle) {
                        dialogs.remove(dialog);
                        dialogs.add(updatedDialog);

                        sendNotification(updatedDialog, ChatAction.UpdateRoom, null);
                        tcs.setResult(updatedDialog);
                    }

                    @Override
                    public void onError(com.quickblox.core.exception.QBResponseException e) {
                        tcs.setException(e);
                    }
                });
            }

            @Override
            public void onError(com.quickblox.core.exception.QBResponseException e) {
                tcs.setException(e);
            }
        });


        return tcs.getTask();
    }

    /**
     * Stores one boolean under `key` in the group dialog's custom data and saves the dialog, then
     * swaps in the returned copy and broadcasts UpdateRoom.
     */
    public Task<QBChatDialog> updateRoomSetting(final String dialogId,
                                                         String key,
                                                         boolean value) {
        final TaskCompletionSource<QBChatDialog> tcs = new TaskCompletionSource<>();
        final QBChatDialog dialog = findDialog(dialogId);

        if (dialog == null) {
            tcs.setException(new QBChatDialogException("Not found QBChatDialog with id: " + dialogId));
            return tcs.getTask();
        } else if (dialog.getType() == QBDialogType.PRIVATE) {
            tcs.setException(new QBChatDialogException("Private QBChatDialog can not update"));
            return tcs.getTask();
        }

        // Existing custom data is reused, so earlier keys are kept and only `key` is written.
        QBDialogCustomData dialogCustomData;
        if (dialog.getCustomData() != null) {
            dialogCustomData = dialog.getCustomData();
        } else {
            // Without custom data, a new object is created with the class name RoomSettings.
            dialogCustomData = new QBDialogCustomData("RoomSettings");
        }

        // Writing the same key again replaces its old value.
        dialogCustomData.putBoolean(key, value);
        dialog.setCustomData(dialogCustomData);


        // The cast null is the update builder, so only the changed custom data on the dialog
        // object reaches the server.
        QBRestChatService.updateChatDialog(dialog, (com.quickblox.core.request.QBRequestUpdateBuilder) null)
                .performAsync(new QBEntityCallback<QBChatDialog>() {
                    @Override
                    public void onSuccess(QBChatDialog updatedDialog, Bundle bundle) {
                        dialogs.remove(dialog);
                        dialogs.add(updatedDialog);

                        sendNotification(updatedDialog, ChatAction.UpdateRoom, null);
                        tcs.setResult(updatedDialog);
                    }

                    @Override
                    public void onError(com.quickblox.core.exception.QBResponseException e) {
                        tcs.setException(e);
                    }
                });

        return tcs.getTask();
    }

    /**
     * Sends a text through FriendPushNotifier instead of the chat connection, copies back the
     * server id, notifies the room's occupants and then hands the message to saveMessage.
     */
    public Task<QBChatMessage> sendTextToServer(final QBChatMessage message, final String dialogId) {
        final TaskCompletionSource<QBChatMessage> tcs = new TaskCompletionSource<>();

        // An empty body fails at once and nothing is saved.
        if (TextUtils.isEmpty(message.getBody())) {
            tcs.setException(new QBChatDialogException());
            return tcs.getTask();
        }

        // Prefers the client time in milliseconds that createMessage stores; otherwise the
        // second-based dateSent is multiplied by 1000, so 1234 seconds gives "1234000".
        String date_client = message.getPropertyNames().contains("date_sent_client") ?
                (String) message.getProperty("date_sent_client") :
                String.valueOf(message.getDateSent() * 1000L);

        // The uuid property set by createMessage goes as its own argument; the null is the file
        // argument, since text carries no file.
        FriendPushNotifier.getDefaultInstance()
                .sendMessage(
                        message,
                        date_client,
                        dialogId,
                        (String) message.getProperty("uuid"),
                        message.getBody(),
                        null,
                        MessageType.Text.toString())
                .addOnCompleteListener(new OnCompleteListener<JSONObject>() {
                    @Override
                    public void onComplete(Task<JSONObject> task) {
                        // Every follow-up below runs in this listener, on the main thread.
                        if (task.isSuccessful()) {
                            try {
                                // getString throws JSONException when "_id" is missing; that is
                                // caught and the message keeps its old id.
                                if (task.getResult() != null && !TextUtils.isEmpty(task.getResult().getString("_id"))) {
                                    message.setId(task.getResult().getString("_id"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The Realm room with this id supplies the occupants to notify.
                            RealmQuery<Room> query = RealmManager.getInstance(sessionKey).queries().roomQuery();
                            query.equalTo("id", dialogId);
                            Room room = query.findFirst();

                            // Without a stored room, occupants are not notified, but the send
                            // still counts as successful.
                            if (room != null) {
                                QuickbloxManagerBase.getOrCreate()
                                        .notifyOccupants(
                                                message.getBody(),
                                                dialogId,
                                                message.getId(),
                                                room.getOccupants());
                            }
                            // The task completes before saveMessage runs, so listeners run while
                            // the save is still pending.
                            tcs.setResult(message);
                            // On success the message goes through saveMessage, not
                            // saveMessageLocally, so no delayed follow-up is scheduled.
                            saveMessage(message, dialogId);
                        } else {
                            // Failures carry a bare QBChatDialogException, not the underlying
                            // error.
                            tcs.setException(new QBChatDialogException());
                            saveMessageLocally(message, message.getDialogId(), false, false);
                        }
                    }
                });
        return tcs.getTask();
    }

    /**
     * Sends a message together with its file through FriendPushNotifier and copies "_id" and
     * "media_data" from the reply into the message; callers do the local saves.
     */
    public Task<QBChatMessage> uploadAttachment(final QBChatMessage message, final String dialogId, final File file, final MessageType messageType) {
        final TaskCompletionSource<QBChatMessage> tcs = new TaskCompletionSource<>();

        // Files with no MIME type are refused unless the type is WebViewApp.
        if (messageType != MessageType.WebViewApp &&
                MediaFileUtils.getMimeType(file) == null) {
            tcs.setException(new QBChatDialogException());
            return tcs.getTask();
        }

        // The same millisecond client date rule as in sendTextToServer.
        String date_client = message.getPropertyNames().contains("date_sent_client") ?
                (String) message.getProperty("date_sent_client") :
                String.valueOf(message.getDateSent() * 1000L);

        // `messageType` travels as its string form; sendMessageWithFile passes Url here even when
        // the file is an image.
        FriendPushNotifier
                .getDefaultInstance()
                .sendMessage(
                        message,
                        date_client,
                        dialogId,
                        (String) message.getProperty("uuid"),
                        message.getBody(),
                        file,
                        messageType.toString())
                .addOnCompleteListener(new OnCompleteListener<JSONObject>() {
                    @Override
                    public void onComplete(Task<JSONObject> task) {
                        // Failures are reported with a new QBChatDialogException; the task's own
                        // error is not passed on.
                        if (task.isSuccessful()) {
                            try {
                                // Both keys are read inside one try, so a reply without "_id"
                                // throws before "media_data" is read and neither is copied.
                                if (!TextUtils.isEmpty(task.getResult().getString("_id"))) {
                                    message.setId(task.getResult().getString("_id"));
                                }

                                // media_data is kept as a message property, where forwardMessage
                                // later looks for it.
                                if (!TextUtils.isEmpty(task.getResult().getString("media_data"))) {
                                    message.setProperty("media_data", task.getResult().getString("media_data"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Completes with the same message object, now carrying the server
                            // fields.
                            tcs.setResult(message);

                        } else {
                            // No local save here; the callers save with (false, false) in their
                            // failure listeners.
                            tcs.setException(new QBChatDialogException());
                        }
                    }
                });

        return tcs.getTask();
    }

    /**
     * A Text message with a generated id, sent through sendTextOrCallWithKnocks.
     */
    public Task<QBChatMessage> sendTextWithKnocks(String dialogId,
                                                           String text,
                                                           long date,
                                                           boolean savetoTime_limit,
                                                           List<String> parents) {
        return sendTextOrCallWithKnocks(dialogId,
                text,
                true,
                null,
                date,
                savetoTime_limit,
                parents);
    }

    /**
     * Sends a text or call message carrying the comma-joined `parents` as its knocks property; it
     * is saved first, then sent live over the chat connection or through sendTextToServer.
     */
    public Task<QBChatMessage> sendTextOrCallWithKnocks(final String dialogId,
                                                                 String text,
                                                                 boolean text_message,
                                                                 String messageId,
                                                                 long date,
                                                                 boolean savetoTime_limit,
                                                                 List<String> parents) {
        final TaskCompletionSource<QBChatMessage> tcs = new TaskCompletionSource<>();
        final QBChatMessage message = createMessage(messageId, date);

        message.setDialogId(dialogId);
        message.setBody(text);
        // `text_message` picks Text or Call as the type property.
        message.setProperty("type", String.valueOf((text_message ? MessageType.Text : MessageType.Call)));
        // time_limit is only set when requested.
        if (savetoTime_limit) message.setProperty("time_limit", App.shared().getTimerPeriod());

        // Sender id from the Realm user, as in the other senders.
        int currentUserId = (int) RealmManager.getInstance(sessionKey).getCurrentUser().getId();
        message.setSenderId(currentUserId);

        // List as comma-separated values without brackets
        String knockParent = parents.toString().replaceAll("[\\]\\[]", "").replaceAll(", ", ",");
        // For example ["a1", "b2"] prints as "[a1, b2]" and is stored as "a1,b2"; an empty list
        // gives an empty string.
        message.setProperty("knocks", knockParent);

        // Returns null after failing `tcs` when the dialog is missing or a group that has not been
        // joined.
        final QBChatDialog dialog = getJoinedDialog(dialogId, tcs);
        // Even with no usable dialog the message is still saved, so it shows up locally.
        if (dialog == null) {
            // Text goes through saveMessageLocally with its delayed follow-up; calls go through
            // saveMessage.
            if (text_message) {
                saveMessageLocally(message, dialogId, false, true);
            } else {
                saveMessage(message, dialogId);
            }
            if (tcs.getTask().getException() == null) {
                tcs.setException(new QBChatDialogException());
            }
        } else {
            // The same choice as above, made before any send is tried.
            if (text_message) {
                saveMessageLocally(message, dialogId, false, true);
            } else {
                saveMessage(message, dialogId);
            }

            // Only messages dated now (date not positive) with a session go over the live
            // connection; a backdated message or a missing session goes through sendTextToServer.
            if (!(date > 0) && QuickbloxManagerBase.getOrCreate(sessionKey).hasSession("sendMessage")) {
                dialog.sendMessage(message, new QBEntityCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid, Bundle bundle) {
                        tcs.setResult(message);
                    }

                    @Override
                    public void onError(com.quickblox.core.exception.QBResponseException e) {
                        // A failed live send is saved as failed and then handed to
                        // sendTextToServer as a second route, but the task still fails with the
                        // live error.
                        saveMessageLocally(message, message.getDialogId(), false, false);
                        // The outcome of this second attempt is not reported to the caller.
                        sendTextToServer(message, message.getDialogId());
                        tcs.setException(e);
                    }
                });
            } else {
                // The task follows the server send directly.
                Task<QBChatMessage> send_state = sendTextToServer(message, dialogId);
                send_state.addOnSuccessListener((OnSuccessListener<QBChatMessage>) tcs::setResult);
                // On failure one more sendTextToServer is started without waiting for it, and the
                // task fails with the first error.
                send_state.addOnFailureListener((OnFailureListener) e -> {
                    sendTextToServer(message, message.getDialogId());
                    tcs.setException(e);
                });
            }
        }

        return tcs.getTask();
    }

    /**
     * Same as sendFileMessageWithId with a generated message id.
     */
    public Task<QBChatMessage> sendFileMessage(final String dialogId,
                                                        File file,
                                                        AttachmentType type,
                                                        long date,
                                                        boolean withTimeLimit) {
        return sendFileMessageWithId(dialogId, file, type, null, date, withTimeLimit);
    }

    /**
     * Sends a file as an attachment message; for AttachmentType.Other the file name becomes the
     * body and its extension the title, and the message is saved with immediately_call true before
     * the upload.
     */
    public Task<QBChatMessage> sendFileMessageWithId(final String dialogId,
                                                              final File file,
                                                              AttachmentType attchType,
                                                              String messageId,
                                                              long date,
                                                              boolean withTimeLimit) {
        final TaskCompletionSource<QBChatMessage> tcs = new TaskCompletionSource<>();

        final QBChatMessage message = createMessage(messageId, date);

        message.setDialogId(dialogId);
        message.setProperty("type", attchType.toTypeName());
        message.setProperty("resource_path", file.getAbsolutePath());
        if (withTimeLimit) message.setProperty("time_limit", App.shared().getTimerPeriod());
        // For report.pdf the body becomes report.pdf and title becomes pdf; other types get
        // neither.
        if (attchType == AttachmentType.Other) {
            message.setBody(file.getName());
            message.setProperty("title", org.apache.commons.io.FilenameUtils.getExtension(file.getAbsolutePath()));
        }

        int currentUserId = (int) RealmManager.getInstance(sessionKey).getCurrentUser().getId();
        message.setSenderId(currentUserId);

        // Saved before uploadAttachment is called, so a refused file still shows up locally and is
        // then saved again as failed.
        saveMessageLocally(message, dialogId, true, true);

        // No dialog or session check here; the upload carries the dialog id.
        Task<QBChatMessage> send_state = uploadAttachment(message, dialogId, file, attchType.toContentType());
        send_state.addOnSuccessListener(new OnSuccessListener<QBChatMessage>() {
            @Override
            public void onSuccess(QBChatMessage result) {
                tcs.setResult(result);
            }
        });
        send_state.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                saveMessageLocally(message, dialogId, false, false);
                tcs.setException(e);
            }
        });

        return tcs.getTask();
    }

    /**
     * Same as sendWebViewAppMessageWithId with a generated message id.
     */
    public Task<QBChatMessage> sendWebViewAppMessage(final String dialogId,
                                                              String body,
                                                              String background_color,
                                                              String font_color,
                                                              String icon_url,
                                                              String title,
                                                              String webview_url,
                                                              long date,
                                                              boolean savetoTime_limit) {
        return sendWebViewAppMessageWithId(dialogId, body, background_color, font_color, icon_url,
                title, webview_url, null, date, savetoTime_limit);
    }

    /**
     * Sends a WebViewApp message whose optional display fields are added only when given, and
     * marks it with a name built from two string resources; it uses the live chat connection only.
     */
    public Task<QBChatMessage> sendWebViewAppMessageWithId(final String dialogId,
                                                                    String body,
                                                                    String background_color,
                                                                    String font_color,
                                                                    String icon_url,
                                                                    String title,
                                                                    String webview_url,
                                                                    final String messageId,
                                                                    long date,
                                                                    boolean savetoTime_limit) {
        final TaskCompletionSource<QBChatMessage> tcs = new TaskCompletionSource<>();

        final QBChatMessage message = createMessage(messageId, date);

        message.setDialogId(dialogId);
        message.setProperty("type", String.valueOf(MessageType.WebViewApp));
        if (savetoTime_limit) message.setProperty("time_limit", App.shared().getTimerPeriod());
        // Null arguments leave their properties unset instead of storing empty values.
        if (body != null) message.setBody(body);
        if (background_color != null) message.setProperty("background_color", background_color);
        if (font_color != null) message.setProperty("font_color", font_color);
        if (icon_url != null) message.setProperty("icon_url", icon_url);
        if (title != null) message.setProperty("title", title);
        if (webview_url != null) message.setProperty("webview_url", webview_url);

        // The two localized strings are joined with one space between them.
        String webViewAppName = String.format("%s %s",
                App.shared().getApplicationContext().getString(R.string.app_name),
                App.shared().getApplicationContext().getString(R.string.text_gift));
        message.setProperty("webviewAppName", webViewAppName);


        int currentUserId = (int) RealmManager.getInstance(sessionKey).getCurrentUser().getId();
        message.setSenderId(currentUserId);

        final QBChatDialog dialog = getJoinedDialog(dialogId, tcs);
        // A missing or unjoined dialog, or no session, saves the message and fails the task; there
        // is no server fallback for this type.
        if (dialog == null || !QuickbloxManagerBase.getOrCreate(sessionKey).hasSession("sendWebViewMessage")) {
            saveMessageLocally(message, dialogId, false, true);
            if (tcs.getTask().getException() == null) {
                tcs.setException(new QBChatDialogException());
            }
        } else {
            // Saved with (false, true) before the live send, as in sendWebViewMessage.
            saveMessageLocally(message, dialogId, false, true);

            dialog.sendMessage(message, new QBEntityCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid, Bundle bundle) {
                    tcs.setResult(message);
                }

                @Override
                public void onError(com.quickblox.core.exception.QBResponseException e) {
                    saveMessageLocally(message, dialog.getDialogId(), false, false);
                    tcs.setException(e);
                }
            });
        }

        return tcs.getTask();
    }

    /**
     * Sends `url` as a Url message and enriches it from a web preview of `url_string`: the preview
     * title becomes the title property and its thumbnail, when it downloads, is sent as a file;
     * without a preview or thumbnail the text is sent on its own.
     */
    public Task<QBChatMessage> sendUrlMessage(final String dialogId,
                                                       String url,
                                                       String url_string,
                                                       final String messageId,
                                                       long date,
                                                       boolean withTimeLimit) {
        final TaskCompletionSource<QBChatMessage> tcs = new TaskCompletionSource<>();

        final QBChatMessage message = createMessage(messageId, date);

        message.setDialogId(dialogId);
        message.setBody(url);
        message.setProperty("type", String.valueOf(MessageType.Url));
        if (withTimeLimit) message.setProperty("time_limit", App.shared().getTimerPeriod());

        int currentUserId = (int) RealmManager.getInstance(sessionKey).getCurrentUser().getId();
        message.setSenderId(currentUserId);

        // A missing or unjoined dialog stops here after a save with (false, true); no preview is
        // fetched.
        final QBChatDialog dialog = getJoinedDialog(dialogId, tcs);
        if (dialog == null) {
            saveMessageLocally(message, dialogId, false, true);

            if (tcs.getTask().getException() == null) {
                tcs.setException(new QBChatDialogException());
            }
            return tcs.getTask();
        } else {
            // With a usable dialog the save uses immediately_call true, so no delayed follow-up is
            // scheduled.
            saveMessageLocally(message, dialogId, true, true);
        }

        // Computed before the listeners are built so both handlers get the same value.
        boolean haveDate = date > 0;

        // A null `url_string`, as sendTextMessageWithId passes, is forwarded to fetchWebPreview as
        // is.
        Task<WebPreview> previewTask = FriendPushNotifier.getDefaultInstance().fetchWebPreview(url_string);
        // On success WebPreviewHandler sets the title, then downloads the thumbnail and sends with
        // or without it.
        previewTask.addOnSuccessListener(new WebPreviewHandler(
                this,
                message,
                dialog,
                haveDate,
                tcs));
        // A failed preview fetch builds a fresh WebPreviewHandler only to reach its fallback path.
        previewTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Without a preview the text is sent as a failed thumbnail sends it.
                new WebPreviewHandler.ThumbnailFailureHandler(new WebPreviewHandler(ChatRoomManager.this, message, dialog, haveDate, tcs)).onFailure(e);
            }
        });


        return tcs.getTask();
    }

    /**
     * Same as sendStickerMessageWithId with a generated message id.
     */
    public Task<QBChatMessage> sendStickerMessage(final String dialogId, String url, long date, boolean savetoTime_limit) {
        return sendStickerMessageWithId(dialogId, url, null, date, savetoTime_limit);
    }

    /**
     * Sends a sticker whose address is the body; it is saved before the dialog check and then sent
     * live or through sendTextToServer by the same rules as sendTextOrCallWithKnocks.
     */
    public Task<QBChatMessage> sendStickerMessageWithId(final String dialogId, String url, final String messageId, long date, boolean savetoTime_limit) {
        final TaskCompletionSource<QBChatMessage> tcs = new TaskCompletionSource<>();


        final QBChatMessage message = createMessage(messageId, date);

        message.setDialogId(dialogId);
        message.setBody(url);
        message.setProperty("type", String.valueOf(MessageType.Sticker));
        if (savetoTime_limit) message.setProperty("time_limit", App.shared().getTimerPeriod());

        int currentUserId = (int) RealmManager.getInstance(sessionKey).getCurrentUser().getId();
        message.setSenderId(currentUserId);

        // Saved before getJoinedDialog, so even a sticker for an unknown dialog is handed to
        // saveMessageLocally.
        saveMessageLocally(message, dialogId, false, true);

        final QBChatDialog dialog = getJoinedDialog(dialogId, tcs);
        if (dialog == null) {
            if (tcs.getTask().getException() == null) {
                tcs.setException(new QBChatDialogException());
            }
        } else {
            // Live send only for a message dated now with a session; otherwise sendTextToServer.
            if (!(date > 0) && QuickbloxManagerBase.getOrCreate(sessionKey).hasSession("sendMessage")) {
                dialog.sendMessage(message, new QBEntityCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid, Bundle bundle) {
                        tcs.setResult(message);
                    }

                    @Override
                    public void onError(com.quickblox.core.exception.QBResponseException e) {
                        saveMessageLocally(message, message.getDialogId(), false, false);
                        sendTextToServer(message, message.getDialogId());
                        tcs.setException(e);
                    }
                });
            } else {
                Task<QBChatMessage> send_state = sendTextToServer(message, dialogId);
                send_state.addOnSuccessListener((OnSuccessListener<QBChatMessage>) tcs::setResult);
                send_state.addOnFailureListener((OnFailureListener) e -> {
                    sendTextToServer(message, message.getDialogId());
                    tcs.setException(e);
                });
            }
        }

        return tcs.getTask();
    }

    /**
     * Sends a Chat push to the given users with the text, room and message ids; the fields are
     * JSON-encoded into a string that becomes the value of "custom" in the outer JSON.
     */
    public Task<Void> sendChatPush(Collection<Integer> userIds, String roomId,
                                            String messageId, String text) {
        final TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();

        // The outer object ends up holding one key, "custom", whose value is the inner object as
        // text, not a nested object.
        JSONObject jsonObject = new JSONObject();
        JSONObject json = new JSONObject();
        try {
            json.put("message", text);
            json.put("cmd", PushCommand.Chat.toString());
            json.put("roomID", roomId);
            json.put("messageId", messageId);

            // Encoding the inner object as a string means receivers must parse "custom" a second
            // time.
            jsonObject.put("custom", json.toString());
        } catch (JSONException e) {
            ErrorLogger.getInstance().
                    logError(QBError.SendPush_Message, e.getMessage(), "request, Send Text via quickblox");
            tcs.setException(e);
            return tcs.getTask();
        }

        // The collection is copied into the SDK's string list type for the event's user ids.
        com.quickblox.core.helper.StringifyArrayList<Integer> recipients = new com.quickblox.core.helper.StringifyArrayList<>(userIds);
        sendPush(recipients, jsonObject.toString(), tcs);

        return tcs.getTask();
    }

    /**
     * Sends an InviteRoom push naming the room and, in "who", the sender id as a string.
     */
    public Task<Void> sendInvitePush(Collection<Integer> userIds, String roomId, Integer senderId) {
        final TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();

        JSONObject object = new JSONObject();
        JSONObject object2 = new JSONObject();
        try {
            object.put("cmd", PushCommand.InviteRoom.toString());
            object.put("roomID", roomId);
            // `senderId` is turned into text with toString, so it must not be null.
            object.put("who", senderId.toString());

            object2.put("custom", object.toString());
        } catch (JSONException e) {
            ErrorLogger.getInstance().
                    logError(ApiError.SendPush_Data, e.getMessage(), "request, Send Invite Room via quickblox");
            tcs.setException(e);
            return tcs.getTask();
        }

        com.quickblox.core.helper.StringifyArrayList<Integer> recipients = new com.quickblox.core.helper.StringifyArrayList<>(userIds);
        sendPush(recipients, object2.toString(), tcs);

        return tcs.getTask();
    }

    /**
     * Sends a VoIP push whose custom payload holds "cmd" plus every entry of `params`.
     */
    public Task<Void> sendVoipPush(List<Integer> userIds, Map<String, String> params) {
        final TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();

        JSONObject object = new JSONObject();
        JSONObject object2 = new JSONObject();
        try {
            object.put("cmd", PushCommand.VoIP.toString());
            // Entries are written after "cmd", so an entry named cmd replaces it; null `params`
            // sends only the command.
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    object.put(entry.getKey(), entry.getValue());
                }
            }
            object2.put("custom", object.toString());
        } catch (JSONException e) {
            ErrorLogger.getInstance().
                    logError(ApiError.SendPush_Data, e.getMessage(), "request, Send VoIP Push via quickblox");
            tcs.setException(e);
            return tcs.getTask();
        }

        com.quickblox.core.helper.StringifyArrayList<Integer> recipients = new com.quickblox.core.helper.StringifyArrayList<>(userIds);
        sendPush(recipients, object2.toString(), tcs);

        return tcs.getTask();
    }

    /**
     * Sends one QuickBlox push event to the recipients and completes `tcs` with null on success;
     * errors are logged and then fail it.
     */
    private void sendPush(com.quickblox.core.helper.StringifyArrayList<Integer> recipients, String message, final TaskCompletionSource<Void> tcs) {
        QBEvent qbEvent = new QBEvent();
        qbEvent.setUserIds(recipients);

        qbEvent.setNotificationType(QBNotificationType.PUSH);
        // Every event here goes to the PRODUCTION environment.
        qbEvent.setEnvironment(QBEnvironment.PRODUCTION);
        qbEvent.setMessage(message);

        com.quickblox.messages.QBPushNotifications.createEvent(qbEvent).performAsync(new QBEntityCallback<QBEvent>() {
            @Override
            public void onSuccess(QBEvent qbEvent, Bundle bundle) {
                // The SDK's returned event is not passed on; callers only learn success or
                // failure.
                tcs.setResult((Void) null);
            }

            @Override
            public void onError(com.quickblox.core.exception.QBResponseException e) {
                ErrorLogger.getInstance().
                        logError(ApiError.SendPush_Data, e.getMessage(), "response, via quickblox");
                tcs.setException(e);
            }
        });
    }

    /**
     * Sends `message` through sendTextToServer when `file` is null, otherwise with the file
     * through uploadAttachment as a Url-type message; either failure saves the message as failed
     * before failing the task.
     */
    private Task<QBChatMessage> sendMessageWithFile(final QBChatMessage message, final QBChatDialog dialog,
                                                             File file, AttachmentType attchType,
                                                             Boolean savetoTime_limit) {
        final TaskCompletionSource<QBChatMessage> tcs = new TaskCompletionSource<>();

        String uuid = (String) message.getProperty("uuid");

        // The null-file route is what the preview and thumbnail fallbacks use.
        if (file == null) {
            Task<QBChatMessage> save_state = sendTextToServer(message, dialog.getDialogId());
            save_state.addOnSuccessListener(new OnSuccessListener<QBChatMessage>() {
                @Override
                public void onSuccess(QBChatMessage result) {
                    tcs.setResult(result);
                }
            });
            save_state.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    saveMessageLocally(message, dialog.getDialogId(), false, false);
                    tcs.setException(e);
                }
            });
        } else {
            // The type sent is always Url, whatever AttachmentType the caller passes.
            Task<QBChatMessage> upload_state = uploadAttachment(message, dialog.getDialogId(), file, MessageType.Url);
            upload_state.addOnSuccessListener(new OnSuccessListener<QBChatMessage>() {
                @Override
                public void onSuccess(QBChatMessage result) {
                    tcs.setResult(result);
                }
            });
            upload_state.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    saveMessageLocally(message, dialog.getDialogId(), false, false);
                    tcs.setException(e);
                }
            });
        }

        return tcs.getTask();
    }

    /**
     * Passes the message at once to QuickbloxManagerBase.sendChatMessageOptions and, unless
     * `immediately_call` is true, calls sendChatMessageWithFlag with false for the same message 5
     * seconds later on the main thread.
     */
    private void saveMessageLocally(final QBChatMessage message, final String dialogId,
                                    boolean immediately_call, boolean is_user) {
        // The last argument is always true; `is_user` does not change what is sent.
        QuickbloxManagerBase.getOrCreate(sessionKey).sendChatMessageOptions(
                message, dialogId, immediately_call, true);

        // With `immediately_call` true the method ends after the first call.
        if (immediately_call) return;

        // The delayed call keeps references to the message and dialog id; release cancels it if it
        // has not run yet.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                QuickbloxManagerBase.getOrCreate(sessionKey)
                        .sendChatMessageWithFlag(message, dialogId, false);
            }
        }, 5000);
    }

    /**
     * Returns the cached dialog when it can take messages now; otherwise fails `tcs` and returns
     * null, so callers must not complete `tcs` again after a null.
     */
    private QBChatDialog getJoinedDialog(final String dialogId, TaskCompletionSource<QBChatMessage> tcs) {
        if (!hasDialog(dialogId)) {
            tcs.setException(new QBChatDialogException());
            return null;
        }

        QBChatDialog dialog = findDialog(dialogId);
        // Private dialogs need no join; any other type must already be joined.
        if (!QBDialogType.PRIVATE.equals(dialog.getType()) && !dialog.isJoined()) {
            tcs.setException(new QBChatDialogException("QBChatDialog is group, but not yet joined"));
            return null;
        }
        return dialog;
    }

    /**
     * Sends the given ids to QBRestChatService.deleteMessages with true, then sends DeleteMessage
     * notifications for them through deleteMessages; completes with the same set.
     */
    public Task<Set<String>> deleteDialogs(final Set<String> dialogIds) {
        final TaskCompletionSource<Set<String>> tcs = new TaskCompletionSource<>();

        // The whole set goes in one request.
        QBRestChatService.deleteMessages(dialogIds, true)
                .performAsync(new QBEntityCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid, Bundle bundle) {
                        // The notification pass runs before the task completes.
                        deleteMessages(dialogIds);
                        tcs.setResult(dialogIds);
                    }

                    @Override
                    public void onError(com.quickblox.core.exception.QBResponseException e) {
                        // A 404 or 500 only counts as success when the error also carries a
                        // message; an error without one always fails.
                        if (!TextUtils.isEmpty(e.getLocalizedMessage())) {
                            // 404 and 500 are handled like a successful delete
                            if (e.getHttpStatusCode() == 404 ||
                                    e.getHttpStatusCode() == 500) {
                                deleteMessages(dialogIds);
                                tcs.setResult(dialogIds);
                                return;
                            }
                            // Any other status fails the task and sends no notification.
                            tcs.setException(e);
                        } else {
                            tcs.setException(e);
                        }
                    }
                });
        return tcs.getTask();
    }

    /**
     * Re-sends a stored Message into a cached dialog, reusing either its media_data or the server
     * id of its first attachment, with its resource as body and resource_path.
     */
    public Task<QBChatMessage> forwardMessage(final String dialogId,
                                                       Message message,
                                                       AttachmentType type,
                                                       boolean withTimeLimit) {
        final TaskCompletionSource<QBChatMessage> tcs = new TaskCompletionSource<>();

        if (!hasDialog(dialogId)) {
            tcs.setException(new QBChatDialogException());
            return tcs.getTask();
        }

        final QBChatDialog dialog = findDialog(dialogId);
        if (!QBDialogType.PRIVATE.equals(dialog.getType()) && !dialog.isJoined()) {
            tcs.setException(new QBChatDialogException("QBChatDialog is group, but not yet joined"));
            return tcs.getTask();
        }

        // The forward gets a new uuid and the current time, not those of the original.
        final QBChatMessage chatMessage = createMessage(null, 0);
        chatMessage.setDialogId(dialog.getDialogId());

        // media_data wins when present; the attachment route is only used without it.
        String mediaData = message.getMediaData();
        if (TextUtils.isEmpty(mediaData)) {
            try {
                // On an empty attachment list first() throws IndexOutOfBoundsException, which
                // fails the task below.
                String attachId = ((Attachment) message.getAttachments()
                        .first())
                        .getId();
                if (TextUtils.isEmpty(attachId)) {
                    tcs.setException(new QBChatDialogException());
                    return tcs.getTask();
                }
                QBAttachment qbAttachment = new QBAttachment(type.toTypeName());
                qbAttachment.setId(attachId);
                chatMessage.addAttachment(qbAttachment);
            } catch (IndexOutOfBoundsException e) {
                // The catch only covers IndexOutOfBoundsException; the task fails with that same
                // exception.
                e.printStackTrace();
                tcs.setException(e);
                return tcs.getTask();
            }
        } else {
            // The stored media_data is copied as it is, so no new upload is needed.
            chatMessage.setProperty("media_data", message.getMediaData());
        }

        // body and resource_path both hold the original resource.
        chatMessage.setBody(message.getResource());
        chatMessage.setProperty("type", type.toTypeName());
        chatMessage.setProperty("resource_path", message.getResource());
        if (withTimeLimit) chatMessage.setProperty("time_limit", App.shared().getTimerPeriod());

        // Without a session the message is saved as failed and the task fails; only this branch
        // replaces the sender id with the Realm user id.
        if (!QuickbloxManagerBase.getOrCreate(sessionKey).hasSession("forwardMediaMessage")) {
            int currentUserId = (int) RealmManager.getInstance(sessionKey).getCurrentUser().getId();
            chatMessage.setSenderId(currentUserId);
            saveMessageLocally(chatMessage, dialog.getDialogId(), false, true);
            tcs.setException(new QBChatDialogException());
        } else {
            // With a session the message is saved with immediately_call true before the live send,
            // so no delayed call follows unless the send fails.
            saveMessageLocally(chatMessage, dialog.getDialogId(), true, true);

            dialog.sendMessage(chatMessage, new QBEntityCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid, Bundle bundle) {
                    tcs.setResult(chatMessage);
                }

                @Override
                public void onError(com.quickblox.core.exception.QBResponseException e) {
                    saveMessageLocally(chatMessage, dialog.getDialogId(), false, false);
                    tcs.setException(e);
                }
            });
        }

        return tcs.getTask();
    }

    /**
     * Marks the dialog read on the server, then tells each cached copy's occupants which messages
     * were read; completes with `messageIds` as an array.
     */
    public Task<String[]> markMessagesRead(final String dialogId,
                                                    final com.quickblox.core.helper.StringifyArrayList<String> uuids,
                                                    final com.quickblox.core.helper.StringifyArrayList<String> messageIds) {
        final TaskCompletionSource<String[]> tcs = new TaskCompletionSource<>();

        // The null argument is the list of message ids, so the request names only the dialog.
        QBRestChatService.markMessagesAsRead(dialogId, null).performAsync(new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid, Bundle bundle) {
                // With no cache the PerusedMessage notifications are skipped, but the task still
                // succeeds.
                if (dialogs != null) {
                    java.util.Collection<QBChatDialog> updatedDialog = Collections2.filter(dialogs,
                            new Predicate<QBChatDialog>() {
                                @Override
                                public boolean apply(QBChatDialog input) {
                                    return TextUtils.equals(dialogId, input.getDialogId());
                                }
                            });

                    if (updatedDialog.size() > 0) {
                        try {
                            for (QBChatDialog dialog : updatedDialog) {
                                sendMessageStatus(dialog, ChatAction.PerusedMessage, uuids, messageIds);
                            }
                        } catch (ConcurrentModificationException e) {
                            // A ConcurrentModificationException during the loop is handed to
                            // ErrorHandler instead of failing the task.
                            ErrorHandler.handle();
                        }
                    }
                }
                // The result is built from `messageIds` alone; `uuids` is only used for the
                // notification.
                tcs.setResult(messageIds.toArray(new String[messageIds.size()]));
            }

            @Override
            public void onError(com.quickblox.core.exception.QBResponseException e) {
                tcs.setException(e);
            }
        });

        return tcs.getTask();
    }

    /**
     * Builds a system message describing `dialog` and the action; the recipient is set by the
     * caller and extra params are added by dispatchMessage.
     */
    public QBChatMessage createNotificationMessage(QBChatDialog dialog, ChatAction action) {
        QBChatMessage message = new QBChatMessage();
        if (dialog != null) {
            message.setProperty("_dialogId", dialog.getDialogId());
            message.setProperty("xmpp_room_jid", dialog.getRoomJid());
            message.setProperty("name", dialog.getName());
            // The dialog type is sent as its numeric code in string form.
            message.setProperty("type", String.valueOf(dialog.getType().getCode()));
            // Occupant ids are comma-joined, so [5, 9] becomes "5,9".
            message.setProperty("occupants_ids", TextUtils.join(",", dialog.getOccupants()));
        }

        message.setProperty("notification_type", action.toString());
        // The time is sent in whole seconds.
        message.setProperty("date_sent", String.valueOf(new Date().getTime() / 1000));

        return message;
    }

    /**
     * Builds the base outgoing message: uuid, history flag, send date and sender, with the sender
     * already counted as delivered and read.
     */
    private QBChatMessage createMessage(String uuid, long date) {
        // Without an id, a random UUID with its dashes removed gives a 32-character hex uuid.
        String messageId = TextUtils.isEmpty(uuid) ?
                UUID.randomUUID().toString().replace("-", "") :
                uuid;
        // This sender id comes from QuickbloxManagerBase; most senders overwrite it with the Realm
        // user id.
        int currentUserId = QuickbloxManagerBase.getOrCreate(sessionKey).getUserId();

        QBChatMessage message = new QBChatMessage();
        message.setProperty("uuid", messageId);
        message.setSaveToHistory(true);
        // A date of zero or below means now, in milliseconds.
        if (!(date > 0)) date = System.currentTimeMillis();
        // dateSent is in whole seconds, so 1234567 ms becomes 1234.
        message.setDateSent(date / 1000);

        // The full millisecond value is kept as a string; sendTextToServer and uploadAttachment
        // read it as the client date.
        message.setProperty("date_sent_client", String.valueOf(date));

        message.setSenderId(currentUserId);
        // One-element lists with the sender's own id.
        message.setDeliveredIds(Collections.nCopies(1, currentUserId));
        message.setReadIds(Collections.nCopies(1, currentUserId));

        return message;
    }

    /**
     * Sends a read-state notification for one dialog, joining uuids and server ids into
     * comma-separated properties.
     */
    private void sendMessageStatus(QBChatDialog dialog, ChatAction action_type,
                                   List<String> uuids, List<String> messageIds) {
        // No uuids means nothing is sent, even when server ids are given.
        if (uuids.size() <= 0) return;

        Map<String, String> params = new HashMap<>();
        // ["u1", "u2"] becomes "u1,u2"; message ids are joined the same way into _msgId.
        String joinListMsgId = TextUtils.join(",", uuids);
        params.put("uuid", joinListMsgId);
        String joinListMsgServerId = TextUtils.join(",", messageIds);
        params.put("_msgId", joinListMsgServerId);

        sendNotification(dialog, action_type, params);
    }

    /**
     * Sends `action_type` for each given dialog; for a group the current user created, the room's
     * occupants from Realm go along as occupants_ids, which makes OccupantNotifier route
     * DeleteRoom through notifyOccupant.
     */
    private void notifyDialogs(java.util.Collection<QBChatDialog> dialogs, ChatAction action_type) {
        for (QBChatDialog dialog : dialogs) {
            // PRIVATE dialogs take the else branch and get no params.
            if (dialog.getType() != QBDialogType.PRIVATE) {
                RealmQuery<Room> query = RealmManager.getInstance(sessionKey).queries().roomQuery();
                query.equalTo("id", dialog.getDialogId());
                Room room = query.findFirst();

                // A missing Realm room, or one made by another user, gets the notification with no
                // params.
                if (room == null ||
                        room.getCreater() != QuickbloxManagerBase.getOrCreate(sessionKey).getUserId().intValue()) {
                    sendNotification(dialog, action_type, null);
                    continue;
                }

                // The occupants here come from Realm, not from the dialog object.
                Map<String, String> params = new HashMap<>();
                String join = TextUtils.join(",", room.getOccupants());
                params.put("occupants_ids", join);
                sendNotification(dialog, action_type, params);
            } else {
                // No params, so a DeleteRoom for a private dialog is dispatched directly to each
                // occupant.
                sendNotification(dialog, action_type, null);
            }
        }
    }

    /**
     * Reloads the dialog from the server, then sends RequestRTC carrying the session id to its
     * occupants; if the load fails nothing is sent.
     */
    public void sendRtcRequest(String dialogId, String sessionId) {
        final Map<String, String> params = new HashMap<>();
        // dispatchMessage applies params after createNotificationMessage, so "rtc" replaces the
        // notification_type that the action wrote.
        params.put("notification_type", "rtc");
        params.put("sessionID", sessionId);

        // Only a success listener is attached; a failure is dropped.
        loadDialog(dialogId).addOnSuccessListener(new OnSuccessListener<QBChatDialog>() {
            @Override
            public void onSuccess(QBChatDialog qbChatDialog) {
                sendNotification(qbChatDialog, ChatAction.RequestRTC, params);
            }
        });
    }

    /**
     * Queues one system message per occupant of `dialog` on the main thread; with no dialog or no
     * connection, only a DeleteContact carrying an "_id" goes further, as a single direct message.
     */
    private void sendNotification(QBChatDialog dialog,
                                  ChatAction action,
                                  Map<String, String> params) {
        // DeleteContact always arrives here, since deleteContact passes a null dialog.
        if (chatConnection == null || dialog == null) {
            if (action == ChatAction.DeleteContact) {
                // Every DeleteContact must come with `params`; deleteContact always supplies them.
                if (!TextUtils.isEmpty(params.get("_id"))) {
                    QBChatMessage message = createNotificationMessage((QBChatDialog) null, action);
                    // The recipient id is parsed from "_id"; dispatchMessage then also copies
                    // "_id" into the properties.
                    message.setRecipientId(Integer.valueOf(params.get("_id")));
                    dispatchMessage(message, params);
                }
            }
            return;
        }

        // Posting defers the fan-out until the main thread is free, so this method returns before
        // any message is built.
        handler.post(new ChatRoomManager.OccupantNotifier(this, dialog, action, params));
    }

    /**
     * Reports the action through FriendPushNotifier, then dispatches `message`, adding the
     * returned actionID when the report succeeds and leaving it out when it fails.
     */
    private void notifyOccupant(Integer roomID, QBChatMessage message, ChatAction action,
                                Map<String, String> params) {
        String paramString = params.get("occupants_ids");
        // Lists.newArrayList with one string gives a one-element list; "5,9" stays a single entry
        // and is not split.
        List<String> ids = Lists.newArrayList(paramString);
        // The integer given here (an occupant id from OccupantNotifier, the owner id from
        // notifyRoomDeleted) is sent as the first argument.
        Task<String> fcmAction =
                FriendPushNotifier
                        .getDefaultInstance()
                        .sendOccupantAction(
                                roomID.toString(),
                                action.toActionType(),
                                ids, "");

        fcmAction.addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String s) {
                // This writes into the caller's map, which OccupantNotifier shares across all
                // occupants, just before this dispatch.
                params.put("actionID", s);
                dispatchMessage(message, params);
            }
        });

        fcmAction.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failure still sends the system message, only without actionID.
                dispatchMessage(message, params);
            }
        });
    }

    /**
     * Sends DeleteRoom for each cached dialog with this id, addressed to `ownerId`: group dialogs
     * go through notifyOccupant with the Realm room's occupants, private ones are dispatched
     * directly.
     */
    public void notifyRoomDeleted(String roomId, Integer ownerId) {
        java.util.Collection<QBChatDialog> dialog =
                Collections2.filter(dialogs, new Predicate<QBChatDialog>() {
                    @Override
                    public boolean apply(QBChatDialog input) {
                        return TextUtils.equals(roomId, input.getDialogId());
                    }
                });

        // Nothing is sent for a dialog that is not cached.
        if (dialog.size() <= 0) return;

        ChatAction chatNotificationType = ChatAction.DeleteRoom;
        for (QBChatDialog dialogFinded : dialog) {
            QBChatMessage systemMessage = createNotificationMessage(dialogFinded, chatNotificationType);

            // Every message here goes to the owner, not to each occupant.
            systemMessage.setRecipientId(ownerId);

            // Only group dialogs look up the Realm room; its occupants become occupants_ids.
            if (dialogFinded.getType() != QBDialogType.PRIVATE) {
                RealmQuery<Room> query = RealmManager.getInstance(sessionKey).queries().roomQuery();
                query.equalTo("id", dialogFinded.getDialogId());
                Room room = query.findFirst();

                // A fresh map per dialog, so actionID written by notifyOccupant stays with that
                // dialog's message.
                Map<String, String> params = new HashMap<>();
                String join = TextUtils.join(",", room.getOccupants());
                params.put("occupants_ids", join);

                // The owner id is passed both as the action target and, through the message, as
                // the recipient.
                notifyOccupant(ownerId, systemMessage, chatNotificationType, params);
            } else {
                // Private dialogs skip the push report.
                dispatchMessage(systemMessage, null);
            }
        }
    }

    /**
     * Copies `params` into the message's properties, overwriting keys set earlier, then sends it
     * as a system message when a connection exists; the send gives no result back.
     */
    private void dispatchMessage(QBChatMessage message, Map<String, String> params) {
        // Properties are changed even when the message is not sent.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                message.setProperty(entry.getKey(), entry.getValue());
            }
        }

        // Without start2's connection the message is silently dropped.
        if (chatConnection == null) return;
        chatConnection.sendSystemMessage(message,  null);
    }

    /**
     * For each id that matches a Realm room, sends DeleteMessage to the occupants of the cached
     * dialog with that id, passing the id as _msgId.
     */
    public void deleteMessages(final Collection<String> messageIds) {
        if (messageIds.size() <= 0) return;

        for (final String messageId : messageIds) {
            // Each id is looked up on its own, one Realm query per id.
            List<Room> rooms =
                    RealmManager
                            .getInstance(sessionKey)
                            .getRoomsByIds(new String[]{messageId});

            if (rooms.size() <= 0) {
                continue;
            }

            // A room with no cached dialog gives null, which sendNotification drops since the
            // action is not DeleteContact.
            QBChatDialog dialog = findDialog(rooms.get(0).getId());

            Map<String, String> params = new HashMap<>();
            params.put("_msgId", messageId);

            // A new params map per id, so each notification carries only its own id.
            sendNotification(dialog, ChatAction.DeleteMessage, params);
        }
    }

    /**
     * Runnable posted by sendNotification that builds one system message per occupant of the
     * dialog and sends each, going through a FriendPushNotifier report first for DeleteMessage,
     * and for DeleteRoom with params.
     */
    static class OccupantNotifier implements Runnable {
        final ChatRoomManager owner;
        final QBChatDialog dialog;
        final ChatAction action;
        /**
         * One map shared by every occupant's message; the success callbacks write actionID into
         * it.
         */
        final Map params;

        OccupantNotifier(ChatRoomManager owner, QBChatDialog dialog, ChatAction  action, Map params) {
            this.owner = owner;
            this.dialog = dialog;
            this.action = action;
            this.params = params;
        }

        /**
         * Runs on the main thread; the push reports finish later, so dispatches can arrive in any
         * order.
         */
        @Override
        public void run() {
            // Each occupant gets a new message from createNotificationMessage, so setting the
            // recipient does not affect the others.
            for (Integer occupantID : dialog.getOccupants()) {
                QBChatMessage systemMessage = owner.createNotificationMessage(dialog, action);
                systemMessage.setRecipientId(occupantID);

                // DeleteMessage without params falls through to a plain dispatch.
                if (action == ChatAction.DeleteMessage && params != null) {
                    String paramString = (String) params.get("_msgId");
                    // _msgId is one string, so it becomes a one-element list whatever commas it
                    // contains.
                    List<String> ids = Lists.newArrayList(paramString);
                    Task<String> fcmAction = FriendPushNotifier
                            .getDefaultInstance()
                            .sendOccupantAction(
                                    occupantID.toString(),
                                    action.toActionType(),
                                    ids, "");

                    // The success callback adds actionID to the shared params and then dispatches.
                    fcmAction.addOnSuccessListener(new NotifySuccessCallback(this, systemMessage));

                    fcmAction.addOnFailureListener(new NotifyFailureCallback(this, systemMessage));
                } else {
                    // Only DeleteRoom with occupants_ids (from notifyDialogs or similar callers)
                    // goes through notifyOccupant.
                    if (action == ChatAction.DeleteRoom && params != null) {
                        owner.notifyOccupant(occupantID, systemMessage, action, params);
                    } else if (action == ChatAction.PerusedMessage && params != null) {
                        // PerusedMessage and every other action are dispatched with the params as
                        // they are.
                        owner.dispatchMessage(systemMessage, params);
                    } else {
                        owner.dispatchMessage(systemMessage, params);
                    }
                }
            }
        }

        /**
         * Dispatches the stored message with the notifier's params when the push report fails, so
         * the message still goes out without actionID.
         */
        static class NotifyFailureCallback implements OnFailureListener {
            final ChatRoomManager.OccupantNotifier notifier;
            final QBChatMessage message;

            NotifyFailureCallback(ChatRoomManager.OccupantNotifier notifier, QBChatMessage systemMessage) {
                this.notifier = notifier;
                this.message = systemMessage;
            }

            @Override
            public void onFailure(Exception e) {
                ChatRoomManager.OccupantNotifier notifier = this.notifier;
                notifier.owner.dispatchMessage(this.message, notifier.params);
            }
        }

        /**
         * On a successful push report, writes the returned action id into the notifier's shared
         * params and then dispatches the stored message.
         */
        static class NotifySuccessCallback implements OnSuccessListener<String> {
            final ChatRoomManager.OccupantNotifier notifier;
            final QBChatMessage message;

            NotifySuccessCallback(ChatRoomManager.OccupantNotifier notifier, QBChatMessage systemMessage) {
                this.notifier = notifier;
                this.message = systemMessage;
            }

            @Override
            public void onSuccess(String result) {
                // The write goes into the map shared by every occupant of this notification.
                notifier.params.put("actionID", result);
                ChatRoomManager.OccupantNotifier notifier = this.notifier;
                notifier.owner.dispatchMessage(this.message, notifier.params);
            }
        }
    }

    /**
     * Carries one Url message through its preview chain: set the title, download the thumbnail,
     * then send with the thumbnail as a file or, on any download failure, without it; the end
     * result completes the `tcs` from sendUrlMessage.
     */
    static class WebPreviewHandler implements OnSuccessListener<WebPreview> {

        final ChatRoomManager owner;
        final QBChatMessage message;
        final QBChatDialog dialog;
        final boolean haveDate;
        /**
         * Raw TaskCompletionSource; the chain only ever puts a QBChatMessage or an exception into
         * it.
         */
        final TaskCompletionSource tcs;

        WebPreviewHandler(ChatRoomManager owner,
                          QBChatMessage message,
                          QBChatDialog dialog,
                          boolean haveDate,
                          TaskCompletionSource tcs) {
            this.owner = owner;
            this.message = message;
            this.dialog = dialog;
            this.haveDate = haveDate;
            this.tcs = tcs;
        }

        /**
         * Runs when fetchWebPreview succeeds; it starts the download and returns before the
         * message is sent.
         */
        @Override
        public void onSuccess(WebPreview result) {
            // The title is set before the download, so both the thumbnail and the text-only paths
            // send it.
            message.setProperty("title", result.getTitle());

            // An address that new URL rejects fails the download task, which sends the text
            // without a thumbnail.
            Task<File> fileRequest = owner.downloadFile(result.getThumbnailUrl());
            fileRequest.addOnSuccessListener(new ThumbnailReadyHandler(this));

            fileRequest.addOnFailureListener(new ThumbnailFailureHandler(this));
        }

        /**
         * Fallback used when the thumbnail download fails, and also when sendUrlMessage's preview
         * fetch fails: sends the message with no file through sendMessageWithFile, which uses
         * sendTextToServer.
         */
        static class ThumbnailFailureHandler implements OnFailureListener {
            final ChatRoomManager.WebPreviewHandler previewHandler;

            ThumbnailFailureHandler(ChatRoomManager.WebPreviewHandler previewHandler) {
                this.previewHandler = previewHandler;
            }

            /**
             * The download error is dropped; only the fallback send's outcome reaches the caller.
             */
            @Override
            public void onFailure(Exception error) {
                ChatRoomManager.WebPreviewHandler previewHandler = this.previewHandler;
                // A null file selects sendTextToServer inside sendMessageWithFile.
                Task<QBChatMessage> fallbackRequest = previewHandler.owner.sendMessageWithFile(previewHandler.message,
                        previewHandler.dialog, null, null, previewHandler.haveDate);
                fallbackRequest.addOnSuccessListener(new ThumbnailFailureHandler.ThumbnailFallbackSuccess(this));
                fallbackRequest.addOnFailureListener(new ThumbnailFailureHandler.ThumbnailFallbackFailure(this));
            }

            /**
             * Fails the caller's task with the fallback's error after saving the message as
             * failed.
             */
            static class ThumbnailFallbackFailure implements OnFailureListener {
                final ChatRoomManager.WebPreviewHandler.ThumbnailFailureHandler failureHandler;

                ThumbnailFallbackFailure(ChatRoomManager.WebPreviewHandler.ThumbnailFailureHandler failureHandler) {
                    this.failureHandler = failureHandler;
                }

                @Override
                public void onFailure(Exception e) {
                    ChatRoomManager.WebPreviewHandler previewHandler = this.failureHandler.previewHandler;
                    previewHandler.owner.saveMessageLocally(previewHandler.message, previewHandler.dialog.getDialogId(),
                            false, false);
                    previewHandler.tcs.setException(e);
                }
            }

            /**
             * Completes the caller's task with the message returned by sendTextToServer.
             */
            static class ThumbnailFallbackSuccess implements OnSuccessListener<QBChatMessage> {
                final ChatRoomManager.WebPreviewHandler.ThumbnailFailureHandler failureHandler;

                ThumbnailFallbackSuccess(ChatRoomManager.WebPreviewHandler.ThumbnailFailureHandler failureHandler) {
                    this.failureHandler = failureHandler;
                }

                @Override
                public void onSuccess(QBChatMessage result) {
                    ChatRoomManager.WebPreviewHandler previewHandler = this.failureHandler.previewHandler;
                    previewHandler.tcs.setResult(result);
                }
            }
        }

        /**
         * Sends the message with the downloaded thumbnail through sendMessageWithFile, which
         * uploads it with uploadAttachment.
         */
        static class ThumbnailReadyHandler implements OnSuccessListener<File> {
            final ChatRoomManager.WebPreviewHandler previewHandler;

            ThumbnailReadyHandler(ChatRoomManager.WebPreviewHandler previewHandler) {
                this.previewHandler = previewHandler;
            }

            @Override
            public void onSuccess(File result) {
                ChatRoomManager.WebPreviewHandler previewHandler = this.previewHandler;
                // The downloaded file must have a MIME type, or uploadAttachment refuses it and
                // the failure path below runs.
                Task<QBChatMessage> thumbRequest = previewHandler.owner.sendMessageWithFile(previewHandler.message,
                                previewHandler.dialog, result, AttachmentType.IMAGE, previewHandler.haveDate);
                thumbRequest.addOnSuccessListener(new ThumbnailReadyHandler.ThumbnailSendSuccess(this));
                thumbRequest.addOnFailureListener(new ThumbnailReadyHandler.ThumbnailSendFailure(this));
            }

            /**
             * Fails the caller's task after saving the message as failed; no text-only retry
             * follows.
             */
            static class ThumbnailSendFailure implements OnFailureListener {
                final ChatRoomManager.WebPreviewHandler.ThumbnailReadyHandler readyHandler;

                ThumbnailSendFailure(ChatRoomManager.WebPreviewHandler.ThumbnailReadyHandler readyHandler) {
                    this.readyHandler = readyHandler;
                }

                @Override
                public void onFailure(Exception e) {
                    ChatRoomManager.WebPreviewHandler previewHandler = this.readyHandler.previewHandler;
                    previewHandler.owner.saveMessageLocally(previewHandler.message, previewHandler.dialog.getDialogId(),
                            false, false);
                    previewHandler.tcs.setException(e);
                }
            }

            /**
             * Completes the caller's task with the message, which now carries the server's _id and
             * media_data when the reply held them.
             */
            static class ThumbnailSendSuccess implements OnSuccessListener<QBChatMessage> {
                final ChatRoomManager.WebPreviewHandler.ThumbnailReadyHandler readyHandler;

                ThumbnailSendSuccess(ChatRoomManager.WebPreviewHandler.ThumbnailReadyHandler readyHandler) {
                    this.readyHandler = readyHandler;
                }

                @Override
                public void onSuccess(QBChatMessage result) {
                    ChatRoomManager.WebPreviewHandler previewHandler = this.readyHandler.previewHandler;
                    previewHandler.tcs.setResult(result);
                }
            }
        }
    }
}
