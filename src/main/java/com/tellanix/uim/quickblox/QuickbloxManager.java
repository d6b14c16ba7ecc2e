/*
 * Connects one app account to QuickBlox chat, push and WebRTC calling, and keeps the account's
 * Realm store in step with the server's dialogs, messages, contacts, privacy list and calls.
 * initialize sets up the SDK from stored or fetched parameters, login signs in over REST and XMPP
 * and starts the chat, friends and call helpers, and disconnect tears them down. Most other
 * operations need hasSession and otherwise fail with NotLoggedInException. Sends go through
 * ChatRoomManager and each server reply is stored by processQBChatMessages on a handler thread
 * before a push goes to room members. Incoming events arrive through the callback methods and
 * become store writes, dialog refreshes or posted events.
 */
package com.tellanix.uim.quickblox;

import android.accounts.NetworkErrorException;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.tellanix.uim.App;
import com.tellanix.uim.ExtensionsKt;
import com.tellanix.uim.FeatureFlags;
import com.tellanix.uim.manager.api.models.Action;
import com.tellanix.uim.manager.api.models.ActionType;
import com.tellanix.uim.manager.api.models.ChatMenu;
import com.tellanix.uim.manager.api.models.Params;
import com.tellanix.uim.manager.api.models.QBBlob;
import com.tellanix.uim.manager.api.models.TurnServer;
import com.tellanix.uim.manager.api.models.WebViewApp;
import com.tellanix.uim.manager.exception.AccountException;
import com.tellanix.uim.manager.exception.NotLoggedInException;
import com.tellanix.uim.manager.exception.QBRTCSesstionException;
import com.tellanix.uim.manager.exception.QuickbloxInitException;
import com.tellanix.uim.manager.exception.SDKParamsException;
import com.tellanix.uim.manager.exception.UnauthorizedException;
import com.tellanix.uim.manager.realm.FriendStatus;
import com.tellanix.uim.manager.realm.MessageType;
import com.tellanix.uim.manager.realm.RealmManager;
import com.tellanix.uim.manager.realm.entities.Attachment;
import com.tellanix.uim.manager.realm.entities.Message;
import com.tellanix.uim.manager.realm.entities.Room;
import com.tellanix.uim.manager.realm.entities.ServerDomain;
import com.tellanix.uim.manager.realm.entities.User;
import com.tellanix.uim.api.FriendPushNotifier;
import com.tellanix.uim.chat.callback.ChatCallback;
import com.tellanix.uim.chat.callback.ConnectionStateListener;
import com.tellanix.uim.chat.callback.ContactsCallback;
import com.tellanix.uim.call.model.AsyncResult;
import com.tellanix.uim.call.model.AttachmentType;
import com.tellanix.uim.call.model.ChatAction;
import com.tellanix.uim.call.model.ConferenceType;
import com.tellanix.uim.call.model.ConnectionState;
import com.tellanix.uim.call.model.SyncState;
import com.tellanix.uim.call.model.UserAccount;
import com.tellanix.uim.chat.dialog.remote.BlobDownloader;
import com.tellanix.uim.chat.dialog.remote.ChatRoomManager;
import com.tellanix.uim.chat.dialog.remote.FriendsHolder;
import com.tellanix.uim.chat.dialog.remote.RtcCallSession;
import com.tellanix.uim.errors.ErrorLogger;
import com.tellanix.uim.errors.QBError;
import com.tellanix.uim.ui.RTCVideoView;
import com.tellanix.uim.utils.BroadcastUtils;
import com.tellanix.uim.utils.DownloadTask;
import com.tellanix.uim.utils.ImageUtils;
import com.tellanix.uim.utils.MediaFileUtils;
import com.tellanix.uim.utils.NotificationUtils;
import com.tellanix.uim.utils.observer.EventObserver;
import com.tellanix.uim.utils.observer.LoginState;
import com.tellanix.uim.utils.observer.LoginStateEvent;
import com.tellanix.uim.utils.observer.PeerVideoEvent;
import com.tellanix.uim.utils.observer.RTCSessionEvent;
import com.tellanix.uim.utils.observer.model.RTCSessionType;
import com.tellanix.uim.work.WorkScheduler;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.model.QBPrivacyList;
import com.quickblox.chat.model.QBPrivacyListItem;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.model.QBBaseCustomObject;
import com.quickblox.core.model.QBEntity;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBNotificationChannel;
import com.quickblox.messages.model.QBSubscription;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.quickblox.videochat.webrtc.QBRTCAudioTrack;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCConfig;
import com.quickblox.videochat.webrtc.QBRTCSession;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPingManager;
import com.quickblox.core.QBEntityCallback;

import io.realm.RealmQuery;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;

/**
 * One instance serves one account. As ContactsCallback and ChatCallback it receives events from
 * ChatRoomManager and FriendsHolder once login has set it as their listener. Asynchronous results
 * are Play Services Tasks built from a TaskCompletionSource that a callback later completes.
 */
public final class QuickbloxManager extends QuickbloxManagerBase implements ContactsCallback, ChatCallback {
    /**
     * Static, so it is shared by every instance: addConnectionStateListener replaces it, and the
     * connection listener of whichever account fires reports to the one listener registered last.
     */
    private static ConnectionStateListener stateListener;
    /**
     * Fixed pool created in createHandlers, which the constructor hands to runMain. It runs
     * continuations, Realm follow-ups and the blocking teardown in disconnect2.
     */
    ExecutorService executor;
    /**
     * Backed by the "norm_backgroundQueue" thread and used for delayed read marking and for
     * processing batches of incoming messages.
     */
    Handler normalHandler;
    /**
     * Created once in setupQBSDK and reused by later set-ups. disconnect2 releases it after a
     * successful logout.
     */
    ChatRoomManager chatService;
    /**
     * Set true when setupQBSDK finishes and false by release or a successful logout. It therefore
     * means "SDK configured", not "user authenticated"; login refuses to sign in until it is true
     * and xmppConnection is set.
     */
    private boolean loggedIn = false;
    /**
     * Starts as Synced. It is changed only through setSyncState, which also posts each new value
     * to EventObserver.
     */
    private SyncState syncState = SyncState.Synced;
    private boolean pingOk;
    private List<String> noteQBChatID = new ArrayList<>();
    /**
     * The room open in the UI, set through setActiveRoomId. A DeleteRoom system message that names
     * this room sends the UI back to the chat list.
     */
    private String currentRoomId = "";
    /**
     * Parses the "updated_at" message property: seconds precision followed by a numeric zone
     * offset such as +0800.
     */
    private DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * Cached result of the last successful "note" settings fetch; a failed fetch keeps the
     * previous task. fetchUserData passes it on to syncUserFromQB.
     */
    private Task<JSONObject> noteTask = null;
    /**
     * Cached result of the last successful "contact" settings fetch, used for the local contact
     * renames in syncUserFromQB.
     */
    private Task<JSONObject> contactTask = null;
    /**
     * -1 means no user id is known, and hasSession then accepts any logged-in chat user. It is
     * filled from the stored ServerDomain in the constructor and updated after a successful chat
     * login.
     */
    private long currentUserId = -1L;
    /**
     * Backed by "low_backgroundQueue". It carries the step-by-step dialog sync, message loading
     * and delayed read marks; disconnect clears everything queued on it.
     */
    private Handler lowHandler;
    /**
     * Backed by "high_backgroundQueue" at normal Java priority. It stores server replies to sends
     * and re-examines resent messages.
     */
    private Handler highHandler;
    /**
     * Three-second countdown with a 600 ms tick, each tick broadcasting the badge count.
     * restartBadgeTimer restarts it, so a burst of changes yields a few broadcasts spread over
     * three seconds.
     */
    private CountDownTimer badgeTimer = null;
    /**
     * Kept so that a repeated setupQBSDK can remove the previous listener before adding a new one;
     * otherwise each set-up would add another listener and states would be reported twice.
     */
    private ConnectionListener connectionListener;
    private QBPingManager pingManager;
    /**
     * The items of the "public" privacy list as last fetched. blockUser and unblockUser build the
     * new list from it, so it must be current before either runs.
     */
    private List<QBPrivacyListItem> blockList = new ArrayList<>();
    /**
     * Published with postValue, so observers receive the blocked ids even though fetchBlockList
     * runs off the main thread.
     */
    private MutableLiveData<List<Integer>> blockedIds = new MutableLiveData<>();
    /**
     * Created lazily in setupQBSDK and stopped by a successful logout. fetchUsers fails its task
     * instead of throwing while this is still null.
     */
    private FriendsHolder friendsHolder;
    private QBRTCClient rtcClient;
    /**
     * Set by setupWebRTC after chat login, or by attachVideoView when none exists, and cleared by
     * destroyWebRTC. The call methods read the current QBRTCSession from it.
     */
    private RtcCallSession callManager;
    /**
     * JSON form of the SDK Params, taken from the stored ServerDomain or written by
     * fetchSdkParams. initialize chooses its path by whether this is empty, and release clears the
     * stored copy.
     */
    private String sdkParams;
    /**
     * The QBChatService singleton, held only between setupQBSDK and a successful logout.
     * hasSession and getConnectionState treat null as "not set up".
     */
    private QBChatService xmppConnection;
    /**
     * FriendPushNotifier bound to this account. Some calls below use getDefaultInstance instead,
     * which may not be the same object.
     */
    private FriendPushNotifier chatApi;
    String account;

    /**
     * With no stored ServerDomain, currentUserId stays -1 and sdkParams stays null, so the first
     * initialize fetches the parameters from the server.
     */
    public QuickbloxManager(String account) {
        this.account = account;
        ServerDomain domain = RealmManager.getInstance().getServerDomain(this.account);
        if (domain != null) {
            this.currentUserId = domain.getUserId();
            this.sdkParams = domain.getSdkParameter();
        }
        this.chatApi = FriendPushNotifier.getInstance(this.account);
        // The handler threads and the CountDownTimer are created through runMain. CountDownTimer
        // builds its internal Handler on the creating thread, and that thread needs a Looper.
        ExtensionsKt.runMain((Long) null, () -> {
            this.createHandlers();
            return null;
        });
    }

    /**
     * Lists the QuickBlox push subscriptions and deletes the first one whose device id equals
     * App.uuid; after that delete succeeds, updateFcmSubscription creates a new one with the
     * current token. If listing fails it goes straight to updateFcmSubscription. If no
     * subscription matches, nothing more happens.
     */
    private void removeFcmSubscription() {
        com.quickblox.messages.QBPushNotifications.getSubscriptions().performAsync(new QBEntityCallback<ArrayList<QBSubscription>>() {
            @Override
            public void onSuccess(ArrayList<QBSubscription> qbSubscriptions, Bundle params) {
                for (QBSubscription subscription : qbSubscriptions) {
                    if (TextUtils.equals(subscription.getDevice().getId(), App.uuid)) {
                        System.out.println("QuickbloxManager FCM token: remove");
                        com.quickblox.messages.QBPushNotifications.deleteSubscription(subscription.getId().intValue()).performAsync(new QBEntityCallback<Void>() {
                            @Override
                            public void onSuccess(Void o, Bundle bundle) {
                                QuickbloxManager.this.updateFcmSubscription();
                            }

                            @Override
                            public void onError(com.quickblox.core.exception.QBResponseException e) {
                            }
                        });
                        // Only one subscription is removed, so at most one new one is created from
                        // this path.
                        break;
                    }
                }
            }

            @Override
            public void onError(com.quickblox.core.exception.QBResponseException e) {
                // A failed listing still tries to create a subscription for the current token.
                QuickbloxManager.this.updateFcmSubscription();
            }
        });
    }

    /**
     * Needs an XMPP connection that is already logged in, because the WebRTC signaling manager
     * comes from it. Signalings opened by the remote side are added to the RTC client so incoming
     * calls reach it; signalings created locally are not added here.
     */
    private void setupWebRTC() {
        this.rtcClient = QBRTCClient.getInstance(App.shared().getApplicationContext());
        if (this.xmppConnection.getVideoChatWebRTCSignalingManager() != null) {
            this.xmppConnection.getVideoChatWebRTCSignalingManager().addSignalingManagerListener((signaling, createdLocally) -> {
                ErrorLogger.getInstance().logError(QBError.Chat, "signalingCreated", String.format(Locale.getDefault(), "QBSignaling :%s createdLocally:%s", signaling.toString(), String.valueOf(createdLocally)));
                if (!createdLocally) {
                    this.rtcClient.addSignaling(signaling);
                }
            });
        }

        // The same RtcCallSession receives both session callbacks and camera errors.
        // prepareToProcessCalls comes last, after the listeners are in place, so that no incoming
        // call is processed before they exist.
        this.callManager = new RtcCallSession(this.account);
        this.rtcClient.addSessionCallbacksListener((com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks) this.callManager);
        this.rtcClient.setCameraErrorHandler((CameraVideoCapturer.CameraEventsHandler) this.callManager);
        this.rtcClient.prepareToProcessCalls();
    }

    /**
     * Clears the account's Realm data, then deletes each entry directly inside the
     * external-storage "uim" folder. File.delete does not remove a non-empty subfolder, so nested
     * folders with content stay.
     */
    private void clearLocalFiles() {
        RealmManager.getInstance(this.account).clearAll();
        File dir = new File(Environment.getExternalStorageDirectory(), "uim");
        if (dir.isDirectory()) {
            String[] files = dir.list();

            for (int i = 0; i < files.length; ++i) {
                (new File(dir, files[i])).delete();
            }
        }

    }

    /**
     * Dropping callManager first makes the null checks in the call methods treat the account as
     * having no call while the client is destroyed.
     */
    private void destroyWebRTC() {
        this.callManager = null;
        if (this.rtcClient != null) {
            ErrorLogger.getInstance().logError(QBError.Chat, "destroyWebRTC", "");
            this.rtcClient.destroy();
        }

    }

    /**
     * Runs on the executor because it may sleep for a second. With no connection or no session the
     * task simply succeeds. Otherwise the order is: reject any current call, pause, log out of
     * chat; on success, destroy WebRTC, stop friends and chat helpers, destroy the chat service,
     * clear the flags and sign out over REST. A failed logout fails the task and leaves every
     * helper in place.
     */
    private Task<Void> disconnect2() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (QuickbloxManager.this.xmppConnection == null) {
                    source.setResult(null);
                } else if (!QuickbloxManager.this.hasSession("disconnect")) {
                    source.setResult(null);
                } else {
                    if (QuickbloxManager.this.callManager != null && QuickbloxManager.this.callManager.getCurrentSession() != null) {
                        // The rejection goes out over the chat connection that logout closes next,
                        // so a one-second pause follows it.
                        QuickbloxManager.this.callManager.getCurrentSession().rejectCall((Map) null);

                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    QuickbloxManager.this.xmppConnection.logout(new QBEntityCallback<Void>() {
                        @Override
                        public void onSuccess(Void o, Bundle bundle) {
                            QuickbloxManager.this.destroyWebRTC();
                            QuickbloxManager.this.friendsHolder.stop();
                            QuickbloxManager.this.chatService.release();
                            QuickbloxManager.this.xmppConnection.destroy();
                            // Nulling the field makes hasSession false from here on, so later
                            // calls fail fast instead of using a destroyed service.
                            QuickbloxManager.this.xmppConnection = null;
                            QuickbloxManager.this.loggedIn = false;
                            ((com.quickblox.users.QBUsers) null).signOut().performAsync(new QBEntityCallback<Void>() {
                                @Override
                                public void onSuccess(Void o, Bundle bundle) {
                                    source.setResult(null);
                                }

                                @Override
                                public void onError(com.quickblox.core.exception.QBResponseException e) {
                                    source.setResult(null);
                                }
                            });
                        }

                        @Override
                        public void onError(com.quickblox.core.exception.QBResponseException e) {
                            // The helpers stay set up, so a later disconnect can try again.
                            source.setException(e);
                        }
                    });
                }
            }
        });
        return source.getTask();
    }

    /**
     * Posts a DeleteContact action addressed to the other user, carrying this user's id, so that
     * their client removes this contact when it next runs syncActions. The task mirrors the post's
     * outcome.
     */
    private Task<Void> removeContactRequest(String userID) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Task<String> join = FriendPushNotifier.getDefaultInstance().postAction(userID, ActionType.DeleteContact, Lists.newArrayList(new String[]{String.valueOf(this.getUserId())}), null);
        join.addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String result) {
                source.setResult(null);
            }
        });
        join.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    /**
     * Fetches the pending server actions for the logged-in user and handles each of the four
     * action types as a group. getCurrentUserId is 0 without a session, so nothing is fetched
     * then.
     */
    private void syncActions() {
        if (this.getCurrentUserId() != 0) {
            String userID = this.getCurrentUserId().toString();
            this.chatApi.fetchActions(userID).addOnSuccessListener(new OnSuccessListener<Collection<Action>>() {
                @Override
                public void onSuccess(Collection<Action> result) {
                    Collection<Action> deleteMsgActionList = Collections2.filter(result, new Predicate<Action>() {
                        @Override
                        public boolean apply(Action action) {
                            return action.getType() == ActionType.DeleteMessage;
                        }
                    });
                    Collection<Action> deleteRoomActionList = Collections2.filter(result, new Predicate<Action>() {
                        @Override
                        public boolean apply(Action action) {
                            return action.getType() == ActionType.DeleteRoom;
                        }
                    });
                    Collection<Action> deleteContactList = Collections2.filter(result, new Predicate<Action>() {
                        @Override
                        public boolean apply(Action action) {
                            return action.getType() == ActionType.DeleteContact;
                        }
                    });
                    Collection<Action> inviteRoomList = Collections2.filter(result, new Predicate<Action>() {
                        @Override
                        public boolean apply(Action action) {
                            return action.getType() == ActionType.InviteRoom;
                        }
                    });
                    if (deleteMsgActionList.size() > 0) {
                        // The action ids are passed on so that the server actions are deleted
                        // after being applied.
                        Collection<String> actionIds = Collections2.transform(deleteMsgActionList, new Function<Action, String>() {
                            @Override
                            public String apply(Action action) {
                                return action.getActionID();
                            }
                        });
                        // Each action carries a comma-separated id string; joining all of them
                        // with commas and splitting again flattens them into one array. For
                        // example "a,b" and "c" become ["a","b","c"].
                        String[] idStrs = TextUtils.join(",", Collections2.transform(deleteMsgActionList, new Function<Action, String>() {
                            @Override
                            public String apply(Action action) {
                                return action.getIds();
                            }
                        })).split(",");
                        // These ids come from DeleteMessage actions. removeRoomsLocally hands them
                        // to the store's deleteMessages and then acknowledges the actions.
                        QuickbloxManager.this.removeRoomsLocally(idStrs, actionIds);
                    }

                    if (deleteRoomActionList.size() > 0) {
                        Collection<String> actionIds = Collections2.transform(deleteRoomActionList, new Function<Action, String>() {
                            @Override
                            public String apply(Action action) {
                                return action.getActionID();
                            }
                        });
                        String[] idStrs = TextUtils.join(",", Collections2.transform(deleteRoomActionList, new Function<Action, String>() {
                            @Override
                            public String apply(Action action) {
                                return action.getIds();
                            }
                        })).split(",");
                        // Deletes the rooms locally (leaving them on the server if a session
                        // exists) and then acknowledges the actions.
                        QuickbloxManager.this.deleteRoomsWithActions(idStrs, actionIds);
                    }

                    if (deleteContactList.size() > 0) {
                        Collection<String> actionIds = Collections2.transform(deleteContactList, new Function<Action, String>() {
                            @Override
                            public String apply(Action action) {
                                return action.getActionID();
                            }
                        });
                        String[] idStrs = TextUtils.join(",", Collections2.transform(deleteContactList, new Function<Action, String>() {
                            @Override
                            public String apply(Action action) {
                                return action.getIds();
                            }
                        })).split(",");
                        // Only the first id of the joined list is removed. isRemoveTwoSide is
                        // false, so no DeleteContact is posted back, and removeContact deletes the
                        // listed actions once its server call succeeds.
                        if (idStrs.length > 0) {
                            QuickbloxManager.this.removeContact(Integer.valueOf(idStrs[0]).intValue(), false, actionIds);
                        }
                    }

                    if (inviteRoomList.size() > 0) {
                        Collections2.transform(inviteRoomList, new Function<Action, String>() {
                            @Override
                            public String apply(Action action) {
                                return action.getActionID();
                            }
                        });
                        int length = TextUtils.join(",", Collections2.transform(inviteRoomList, new Function<Action, String>() {
                            @Override
                            public String apply(Action action) {
                                return action.getIds();
                            }
                        })).split(",").length;
                    }

                }
            });
        }
    }

    /**
     * Reads the "public" privacy list with blocking calls, stores its items and publishes the
     * blocked user ids derived from them. Connection, response and protocol errors are dropped,
     * and blockList then keeps its previous items.
     */
    private void fetchBlockList() {
        try {
            this.blockList = QBChatService.getInstance().getPrivacyListsManager().getPrivacyList("public").getItems();
            List<Integer> ids = ExtensionsKt.getBlockedTypes(this.blockList);
            this.blockedIds.postValue(ids);
            String msg = "fetchBlockList: " + this.blockList;
        } catch (SmackException.NotConnectedException e) {
            String msg = "fetchBlockList: " + e.getLocalizedMessage();
        } catch (XMPPException.XMPPErrorException e) {
            String msg = "fetchBlockList: " + e.getLocalizedMessage();
        } catch (SmackException.NoResponseException e) {
            String msg = "fetchBlockList: " + e.getLocalizedMessage();
        }

    }

    /**
     * Java priority 1 (the lowest) is used for the normal and low queues and 5 (the default) for
     * the high queue, so replies to sends are favoured over bulk sync work.
     */
    private void createHandlers() {
        HandlerThread backThread = new HandlerThread("norm_backgroundQueue");
        backThread.setPriority(1);
        backThread.start();
        this.normalHandler = new Handler(backThread.getLooper());
        HandlerThread lowThread = new HandlerThread("low_backgroundQueue");
        lowThread.setPriority(1);
        lowThread.start();
        this.lowHandler = new Handler(lowThread.getLooper());
        HandlerThread highThread = new HandlerThread("high_backgroundQueue");
        highThread.setPriority(5);
        highThread.start();
        this.highHandler = new Handler(highThread.getLooper());
        // One worker per available processor; many continuations and Realm follow-ups are handed
        // to this pool.
        this.executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        this.badgeTimer = new CountDownTimer(3000L, 600L) {
            @Override
            public void onTick(long millis) {
                Log.i("QuickbloxManager", "latestBadgesTimer.onTick()");
                BroadcastUtils.broadcastBadgeCount();
            }

            @Override
            public void onFinish() {
                Log.i("QuickbloxManager", "latestBadgesTimer.onFinish()");
            }
        };
    }

    /**
     * Pings every 10 units of the ping manager's interval. A failed ping only clears pingOk;
     * reconnection is left to Smack's own reconnection setting.
     */
    private void setupPingListener() {
        this.pingManager = QBChatService.getInstance().getPingManager();
        this.pingManager.setPingInterval(10);
        this.pingManager.registerPingFailedListener(new PingFailedListener() {
            @Override
            public void pingFailed() {
                QuickbloxManager.this.pingOk = false;
            }
        });
    }

    /**
     * setupQBSDK calls this before taking QBChatService.getInstance(), so the configuration
     * builder is in place before the connection is built. Stream management with resumption lets a
     * short network drop resume the same session, and reconnection and keep-alive are switched on.
     */
    private void configureSmack() {
        QBChatService.setDebugEnabled(false);
        QBChatService.setDefaultPacketReplyTimeout(10000L);
        QBChatService.setDefaultConnectionTimeout(10000);
        QBChatService.setDefaultAutoSendPresenceInterval(60L);
        QBChatService.ConfigurationBuilder builder = new QBChatService.ConfigurationBuilder();
        builder.setAutoMarkDelivered(true);
        builder.setUseStreamManagement(true);
        builder.setUseStreamManagementResumption(true);
        builder.setAutojoinEnabled(true);
        builder.setAllowListenNetwork(true);
        builder.setSocketTimeout(60);
        builder.setPreferredResumptionTime(10);
        builder.setReconnectionAllowed(true);
        builder.setKeepAlive(true);
        QBChatService.setConfigurationBuilder(builder);

        // Enabling carbons can fail before a connection exists; the error is consumed and set-up
        // goes on.
        try {
            QBChatService.getInstance().enableCarbons();
        } catch (Exception e) {
            MediaFileUtils.consume(e.getLocalizedMessage());
        }

        // Call timing for the WebRTC SDK: statistics every 1 second, an unanswered call times out
        // after 300 seconds, and dialing is repeated every 10 seconds.
        QBRTCConfig.setDebugEnabled(false);
        QBRTCConfig.setStatsReportInterval(1L);
        QBRTCConfig.setAnswerTimeInterval(300L);
        QBRTCConfig.setDialingTimeInterval(10L);
    }

    /**
     * cancel followed by start restarts the three-second tick window, so repeated calls merge into
     * one series of broadcasts. The delayed single broadcast only runs while the timer has not
     * been created yet.
     */
    private void restartBadgeTimer() {
        if (this.badgeTimer != null) {
            this.badgeTimer.cancel();
            this.badgeTimer.start();
        } else {
            this.highHandler.postDelayed(BroadcastUtils::broadcastBadgeCount, 250L);
        }

    }

    /**
     * Resends messages stored as not sent, excluding date separators, that have been retried at
     * most twice. The task is completed before the resends start, so callers do not wait for them.
     * A null roomID makes processMessages use each message's own room.
     */
    private Task<Void> resendFailedMessages() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();

        try {
            RealmQuery<Message> query = RealmManager.getInstance(this.account).messages().where();
            query.equalTo("send", Boolean.valueOf(false));
            query.notEqualTo("type", MessageType.GlobalDate.toString());
            query.lessThanOrEqualTo("resendTimes", 2);
            Collection<Message> result = query.findAll();
            source.setResult(null);
            if (result.size() > 0) {
                this.processMessages(result, null);
                return source.getTask();
            }
        } catch (NullPointerException e) {
            MediaFileUtils.consume(e.getLocalizedMessage());
        }

        return source.getTask();
    }

    /**
     * Fetches the "note" setting and then the "contact" setting on the executor, caching each
     * successful result for syncUserFromQB. Only the contact fetch decides the task's outcome; a
     * failed note fetch keeps the older noteTask. Without a session (user id 0) the task fails at
     * once with NetworkErrorException.
     */
    private Task<Void> fetchNoteAndContacts() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (this.getCurrentUserId() == 0) {
            source.setException(new NetworkErrorException());
            return source.getTask();
        } else {
            FriendPushNotifier.getDefaultInstance().fetchUserSetting(this.getCurrentUserId().toString(), "note").addOnCompleteListener(this.executor, new OnCompleteListener<JSONObject>() {
                @Override
                public void onComplete(Task<JSONObject> task) {
                    if (task.isSuccessful()) {
                        QuickbloxManager.this.noteTask = task;
                    }

                    FriendPushNotifier.getDefaultInstance().fetchUserSetting(QuickbloxManager.this.getCurrentUserId().toString(), "contact").addOnCompleteListener(QuickbloxManager.this.executor, new OnCompleteListener<JSONObject>() {
                        @Override
                        public void onComplete(Task<JSONObject> contactTask) {
                            if (contactTask.isSuccessful()) {
                                QuickbloxManager.this.contactTask = contactTask;
                                source.setResult(null);
                            } else {
                                source.setException(contactTask.getException());
                            }

                        }
                    });
                }
            });
            return source.getTask();
        }
    }

    /**
     * On success the Params are kept as JSON in sdkParams and in the store, and their app URL is
     * set on the App. A failure leaves both copies as they were.
     */
    private Task<String> fetchSdkParams() {
        final TaskCompletionSource<String> source = new TaskCompletionSource<>();
        this.chatApi.fetchSdkParams().addOnCompleteListener(new OnCompleteListener<Params>() {
            @Override
            public void onComplete(Task<Params> task) {
                if (task.isSuccessful()) {
                    Params params = task.getResult();
                    QuickbloxManager.this.sdkParams = new Gson().toJson(params);
                    App.shared().setAppUrl(params.getAppUrl());
                    RealmManager.shared();
                    RealmManager.saveSdkParameter(QuickbloxManager.this.account, QuickbloxManager.this.sdkParams);
                    source.setResult(QuickbloxManager.this.sdkParams);
                } else {
                    source.setException(task.getException());
                }

            }
        });
        return source.getTask();
    }

    /**
     * Configures QuickBlox from sdkParams and completes at once without a network round trip.
     * Steps: credentials and endpoints, ICE servers, helper objects, Smack and RTC configuration,
     * the chat service, and a fresh connection listener. loggedIn is set at the end, so it means
     * the SDK is ready.
     */
    private Task<Void> setupQBSDK() {
        Params params = new Gson().fromJson(this.sdkParams, Params.class);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        System.out.println("setupQBSDK: " + params.description());
        com.quickblox.auth.session.QBSettings qbSettings = com.quickblox.auth.session.QBSettings.getInstance();
        qbSettings.init(App.shared().getApplicationContext(), params.getAppId(), params.getAuthKey(), params.getAuthSecret());
        qbSettings.setServerApiDomain(params.getApiEndpoint());
        qbSettings.setChatServerDomain(params.getChatEndopint());
        qbSettings.setAccountKey(params.getAccountKey());
        List<PeerConnection.IceServer> iceServerList = new LinkedList<>();

        // Each URL of each TURN server becomes its own ICE server entry with that server's
        // credentials; one server with two URLs gives two entries.
        for (TurnServer server : params.getTurnServers()) {
            String username = server.getUsername();
            String password = server.getPassword();

            for (String url : server.getUrls()) {
                iceServerList.add(new PeerConnection.IceServer(url, username, password));
            }
        }

        // The SDK's ICE list is replaced only when at least one entry exists.
        if (iceServerList.size() > 0) {
            QBRTCConfig.setIceServerList(iceServerList);
        }

        // Existing helpers are kept across repeated set-ups, so listeners and state held in them
        // survive a refresh of the parameters.
        if (this.friendsHolder == null) this.friendsHolder = new FriendsHolder();
        if (this.chatService == null) this.chatService = new ChatRoomManager(this.account);
        this.configureSmack();
        this.xmppConnection = QBChatService.getInstance();
        // Removes the listener added by an earlier set-up, so each connection event is reported
        // once.
        if (this.connectionListener != null) {
            this.xmppConnection.removeConnectionListener(this.connectionListener);
            this.connectionListener = null;
        }

        this.xmppConnection.addConnectionListener(this.connectionListener = new ConnectionListener() {
            @Override
            public void connected(XMPPConnection connection) {
                ErrorLogger.getInstance().logError(QBError.ConnectState, "", "connected");
                // Dialogs are reloaded before Connected is reported.
                QuickbloxManager.this.refreshChatService();
                if (QuickbloxManager.stateListener != null) {
                    QuickbloxManager.stateListener.onConnectionStateChanged(ConnectionState.Connected);
                }

            }

            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                ErrorLogger.getInstance().logError(QBError.ConnectState, "", "authenticated");
                if (QuickbloxManager.stateListener != null) {
                    // Reports Connected only when the connection is already authenticated,
                    // otherwise Connecting.
                    QuickbloxManager.stateListener.onConnectionStateChanged(connection.isAuthenticated() ? ConnectionState.Connected : ConnectionState.Connecting);
                }

            }

            @Override
            public void connectionClosed() {
                ErrorLogger.getInstance().logError(QBError.ConnectState, "", "connectionClosed");
                if (QuickbloxManager.stateListener != null) {
                    QuickbloxManager.stateListener.onConnectionStateChanged(ConnectionState.Closed);
                }

            }

            @Override
            public void connectionClosedOnError(Exception e) {
                ErrorLogger.getInstance().logError(QBError.ConnectState, e.getMessage(), "connectionClosedOnError");
                if (QuickbloxManager.stateListener != null) {
                    QuickbloxManager.stateListener.onConnectionStateChanged(ConnectionState.Closed);
                }

            }

            @Override
            public void reconnectingIn(int seconds) {
                ErrorLogger.getInstance().logError(QBError.ConnectState, "", "reconnectingIn");
                // Connecting is reported only while the device is online, so an offline device
                // does not show a reconnect in progress.
                if (App.isConnectedToInternet && QuickbloxManager.stateListener != null) {
                    QuickbloxManager.stateListener.onConnectionStateChanged(ConnectionState.Connecting);
                }

            }

            @Override
            public void reconnectionSuccessful() {
                // The dialogs are reloaded after a reconnect, as on the first connect; the block
                // list is refetched only when a state listener is registered.
                QuickbloxManager.this.refreshChatService();
                ErrorLogger.getInstance().logError(QBError.ConnectState, "", "reconnectionSuccessful");
                if (QuickbloxManager.stateListener != null) {
                    QuickbloxManager.stateListener.onConnectionStateChanged(ConnectionState.Connected);
                    QuickbloxManager.this.fetchBlockList();
                }

            }

            @Override
            public void reconnectionFailed(Exception e) {
                ErrorLogger.getInstance().logError(QBError.ConnectState, e.getMessage(), "reconnectionFailed");
                if (QuickbloxManager.stateListener != null) {
                    QuickbloxManager.stateListener.onConnectionStateChanged(ConnectionState.Closed);
                }

            }
        });
        this.loggedIn = true;
        source.setResult(null);
        return source.getTask();
    }

    /**
     * Does nothing without an FCM token. With the tablet layout flag the token is registered with
     * the backend under the stored account (or App.uuid when the account is empty); with the
     * legacy migration flag the QuickBlox subscription is replaced. Both flags can apply together.
     */
    private void registerFcmToken() {
        String token = FirebaseInstanceId.getInstance().getToken();
        System.out.println("QuickbloxManager FCM token: " + token);
        if (!TextUtils.isEmpty(token)) {
            if (FeatureFlags.tabletLayoutEnabled) {
                if (TextUtils.isEmpty(this.account)) {
                    this.chatApi.registerPushToken(App.uuid, token);
                } else {
                    RealmManager.shared();
                    ServerDomain domain = RealmManager.getInstance().getServerDomain(this.account);
                    if (domain != null) {
                        this.chatApi.registerPushToken(domain.getAccount(), token);
                    }
                }
            }

            if (FeatureFlags.legacyMigrationEnabled) {
                this.removeFcmSubscription();
            }
        }

    }

    /**
     * Needs a chat session. Creates a REST session for the chat user, then a production GCM
     * subscription binding App.uuid to the token. Errors from either step are ignored.
     */
    private void updateFcmSubscription() {
        final String token = FirebaseInstanceId.getInstance().getToken();
        System.out.println("QuickbloxManager FCM token: " + token);
        if (!TextUtils.isEmpty(token)) {
            if (this.hasSession("updateQBToken")) {
                com.quickblox.auth.QBAuth.createSession(this.xmppConnection.getUser()).performAsync(new QBEntityCallback<com.quickblox.auth.session.QBSession>() {
                    @Override
                    public void onSuccess(com.quickblox.auth.session.QBSession session, Bundle bundle) {
                        QBSubscription subscription = new QBSubscription(QBNotificationChannel.GCM);
                        subscription.setEnvironment(QBEnvironment.PRODUCTION);
                        subscription.setDeviceUdid(App.uuid);
                        subscription.setRegistrationID(token);
                        com.quickblox.messages.QBPushNotifications.createSubscription(subscription).performAsync(new QBEntityCallback<ArrayList<QBSubscription>>() {
                            @Override
                            public void onError(com.quickblox.core.exception.QBResponseException e) {
                            }

                            @Override
                            public void onSuccess(ArrayList<QBSubscription> subscriptions, Bundle bundle) {
                            }
                        });
                    }

                    @Override
                    public void onError(com.quickblox.core.exception.QBResponseException e) {
                    }
                });
            }
        }
    }

    /**
     * When the current call session exists but is not yet active, it is accepted and its stored
     * call record is updated with false. Otherwise nothing changes.
     */
    @Override
    public void resetState() {
        if (this.callManager != null) {
            QBRTCSession call = this.callManager.getCurrentSession();
            if (call != null && !call.isActive()) {
                call.acceptCall((Map) null);
                RealmManager.getInstance(this.account).updateCallRecord(call.getSessionID(), false);
            }
        }
    }

    public String getAccount() {
        return this.account;
    }

    /**
     * Reloads the dialogs through initDialogs; before setupQBSDK creates chatService there is
     * nothing to reload.
     */
    public void refreshChatService() {
        if (this.chatService != null) {
            this.chatService.initDialogs();
        }

    }

    /**
     * Returns a new empty list when there is no call manager, so callers can index-check it
     * without a null check.
     */
    public List<Integer> getCallIds() {
        return this.callManager == null ? new ArrayList<>() : this.callManager.getOpponentIds();
    }

    /**
     * QBChatService is a process-wide singleton, so beyond "set up" and "logged in" the chat
     * user's id must also equal the QuickBlox id stored for this account; otherwise the connection
     * belongs to another account.
     */
    @Override
    public boolean isConnected() {
        if (!this.loggedIn) {
            return false;
        } else {
            QBEntity user = QBChatService.getInstance().getUser();
            if (user == null) {
                return false;
            } else if (user.getId().intValue() != RealmManager.getQbUserId(this.account)) {
                return false;
            } else {
                return QBChatService.getInstance().isLoggedIn();
            }
        }
    }

    /**
     * Without a call manager the NullPointerException is caught and the result stays false; with
     * one, the answer is whether its current session is active.
     */
    @Override
    public boolean isCallInProgress() {
        boolean result = false;

        try {
            QBRTCSession call = this.callManager.getCurrentSession();
            if (call != null && this.callManager != null) {
                result = call.isActive();
            }
        } catch (NullPointerException e) {
        }

        return result;
    }

    @Override
    public boolean isSpeakerphoneOn() {
        return this.callManager != null && this.callManager.isSpeakerphoneOn();
    }

    @Override
    public SyncState getSyncState() {
        return this.syncState;
    }

    /**
     * Declines the default list, then stores and activates the given items as the "public" list.
     * fetchBlockList then rereads it, so blockList and blockedIds match the server. All calls
     * block, and errors are dropped.
     */
    private void setBlockList(List<QBPrivacyListItem> items) {
        QBPrivacyList privacy = new QBPrivacyList(items, "public");

        try {
            QBChatService.getInstance().getPrivacyListsManager().declineDefaultList();
            QBChatService.getInstance().getPrivacyListsManager().setPrivacyList(privacy);
            QBChatService.getInstance().getPrivacyListsManager().applyPrivacyList("public");
            this.fetchBlockList();
        } catch (SmackException.NotConnectedException e) {
            String msg = "setBlockList: " + e.getLocalizedMessage();
        } catch (XMPPException.XMPPErrorException e) {
            String msg = "setBlockList: " + e.getLocalizedMessage();
        } catch (SmackException.NoResponseException e) {
            String msg = "setBlockList: " + e.getLocalizedMessage();
        }

    }

    /**
     * Builds the text pushed for attachments, for example "photo" gives "send a photo".
     */
    private String formatSendingText(String actionText) {
        return String.format("send a %s", actionText);
    }

    /**
     * With stored parameters the SDK is set up at once, the task succeeds, and the parameters are
     * refreshed in the background for the next set-up. Without them the parameters are fetched
     * first and set-up follows; loggedIn then reflects whether that chain succeeded.
     */
    @Override
    public Task<Void> initialize() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (!TextUtils.isEmpty(this.sdkParams)) {
            this.setupQBSDK().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    source.setResult(null);
                    QuickbloxManager.this.fetchSdkParams();
                }
            });
        } else {
            this.fetchSdkParams().continueWithTask(new Continuation<String, Task<Void>>() {
                @Override
                public Task<Void> then(Task<String> paramsTask) throws Exception {
                    if (paramsTask.isSuccessful()) {
                        return QuickbloxManager.this.setupQBSDK();
                    } else {
                        // The exception is rethrown so that the chained task fails with the same
                        // cause, and that cause reaches the returned task.
                        ErrorLogger.getInstance().logError(QBError.Params_Set, paramsTask.getException().getMessage(), "Get SDK Params Failed");
                        throw paramsTask.getException();
                    }
                }
            }).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    QuickbloxManager.this.loggedIn = task.isSuccessful();
                    if (task.isSuccessful()) {
                        source.setResult(null);
                    } else {
                        source.setException(task.getException());
                    }

                }
            });
        }

        return source.getTask();
    }

    @Override
    public boolean isLoggedIn() {
        return this.loggedIn;
    }

    /**
     * After the server rejects the invite, the inviting user is deleted from the store; on failure
     * the store is untouched.
     */
    @Override
    public Task<Void> rejectInvite(int userID) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (!this.hasSession("rejectInvite")) {
            ErrorLogger.getInstance().logError(QBError.Contacts, "not yet login", "request, reject invite");
            source.setException(new NotLoggedInException());
            return source.getTask();
        } else {
            Task<Void> task = this.friendsHolder.rejectInvite(userID);
            task.addOnCompleteListener(result -> {
                if (result.getException() != null) {
                    ErrorLogger.getInstance().logError(QBError.Contacts, result.getException().getMessage(), "response, reject invite");
                    source.setException(result.getException());
                } else {
                    RealmManager.getInstance(this.account).deleteUsers(new Integer[]{Integer.valueOf(userID)});
                    source.setResult(null);
                }

            });
            return source.getTask();
        }
    }

    /**
     * Closed when set-up has not run or after logout; otherwise Connected or Connecting by the
     * chat login state.
     */
    @Override
    public ConnectionState getConnectionState() {
        if (this.xmppConnection == null) {
            return ConnectionState.Closed;
        } else {
            return this.xmppConnection.isLoggedIn() ? ConnectionState.Connected : ConnectionState.Connecting;
        }
    }

    @Override
    public boolean isVideoMuted() {
        return this.callManager.isVideoMuted();
    }

    /**
     * The fetched users are saved with Contact status before the task completes.
     */
    @Override
    public Task<Void> refreshContacts() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (!this.hasSession("refreshContacts")) {
            ErrorLogger.getInstance().logError(QBError.Contacts, "not yet login", "request, refresh contacts");
            source.setException(new NotLoggedInException());
            return source.getTask();
        } else {
            Task<List<QBUser>> task = this.friendsHolder.refreshContacts();
            task.addOnSuccessListener(new OnSuccessListener<List<QBUser>>() {
                @Override
                public void onSuccess(List<QBUser> result) {
                    QuickbloxManager.this.addContacts(result);
                    source.setResult(null);
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    ErrorLogger.getInstance().logError(QBError.Contacts, e.getMessage(), "response, refresh contacts");
                    source.setException(e);
                }
            });
            return source.getTask();
        }
    }

    /**
     * Without a session getCurrentUserId gives 0, and the id of the stored Me user is used
     * instead. When neither exists, the caught exception makes the result 0.
     */
    @Override
    public Integer getUserId() {
        try {
            if (this.getCurrentUserId().intValue() == 0) {
                User me = RealmManager.getInstance(this.account).getFirstUser(FriendStatus.Me);
                return (int) me.getId();
            }

            return this.getCurrentUserId().intValue();
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            return 0;
        }
    }

    @Override
    public void muteAudio() {
        if (this.callManager != null) {
            QBRTCSession call = this.callManager.getCurrentSession();
            if (call != null && call.isActive()) {
                this.callManager.syncAudioState();
            }

        }
    }

    @Override
    public boolean isGroupCall() {
        return this.callManager.isGroupCall();
    }

    @Override
    public Task<Void> clearLocalData() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        this.clearLocalFiles();
        source.setResult(null);
        return source.getTask();
    }

    /**
     * 0 stands for "no session" and is what callers such as syncActions and fetchNoteAndContacts
     * test against.
     */
    @Override
    public Integer getCurrentUserId() {
        return this.hasSession("currentQBUserID") && this.xmppConnection.getUser() != null ? this.xmppConnection.getUser().getId().intValue() : 0;
    }

    /**
     * Clears the stored SDK parameters so the next initialize fetches them, and marks the SDK not
     * ready. The chat connection itself is not closed here.
     */
    @Override
    public void release() {
        RealmManager.saveSdkParameter(this.account, null);
        this.loggedIn = false;
    }

    /**
     * The "call_type" user info that setCallState sends is preferred. For example, a Mix call from
     * callUsers uses the video SDK type, and only the user info tells it apart from a plain video
     * call.
     */
    @Override
    public ConferenceType getCallState() {
        if (this.callManager == null) {
            return ConferenceType.Unknown;
        } else {
            QBRTCSession call = this.callManager.getCurrentSession();
            if (call == null) {
                return ConferenceType.Unknown;
            } else {
                Map<String, String> userInfo = call.getUserInfo();
                return userInfo != null ? ConferenceType.fromString(userInfo.get("call_type")) : ConferenceType.fromQBConferenceType(call.getConferenceType());
            }
        }
    }

    /**
     * The first id from getCallIds, or null when the list is empty.
     */
    @Override
    public Integer getCallerId() {
        List<Integer> users = this.getCallIds();
        return users.size() == 0 ? null : users.get(0);
    }

    @Override
    public LiveData<List<Integer>> getBlockedUserIds() {
        return this.blockedIds;
    }

    @Override
    public String getCurrentRoomId() {
        return this.currentRoomId;
    }

    @Override
    public void toggleAudioOutput() {
        if (this.callManager != null) {
            QBRTCSession call = this.callManager.getCurrentSession();
            if (call != null && call.isActive()) {
                this.callManager.toggleAudioOutput();
            }

        }
    }

    @Override
    public Task<Void> setAllowAddFriends(String roomId, boolean allowAddFriends) {
        return this.updateRoomSettings(roomId, "room_allow_add_friends", allowAddFriends);
    }

    /**
     * Only a session that is not yet active is rejected; the track listener is removed before the
     * rejection is sent.
     */
    @Override
    public void rejectCall() {
        if (this.callManager != null && this.callManager.getCurrentSession() != null && !this.callManager.getCurrentSession().isActive()) {
            this.callManager.removeTrackListener();
            this.callManager.getCurrentSession().rejectCall((Map) null);
        }
    }

    /**
     * Marks the state Syncing, loads one dialog and completes with its id. syncRoomFromDialog is
     * started but not awaited, so the room may not be stored yet when the task completes. A
     * failure sets Sync_failed.
     */
    @Override
    public Task<String> refreshDialog(String qbChatID) {
        final TaskCompletionSource<String> source = new TaskCompletionSource<>();
        if (!this.hasSession("refreshQBChatDialog")) {
            ErrorLogger.getInstance().logError(QBError.Chat, "not yet login", "edit chat room name");
            source.setException(new NotLoggedInException());
            return source.getTask();
        } else {
            this.setSyncState(SyncState.Syncing);
            Task<QBChatDialog> task = this.chatService.loadDialog(qbChatID);
            task.addOnSuccessListener(new OnSuccessListener<QBChatDialog>() {
                @Override
                public void onSuccess(QBChatDialog result) {
                    QuickbloxManager.this.setSyncState(SyncState.Synced);
                    QuickbloxManager.this.syncRoomFromDialog(result);
                    source.setResult(result.getDialogId());
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    ErrorLogger.getInstance().logError(QBError.Chat, e.getMessage(), "refresh single chat room");
                    QuickbloxManager.this.setSyncState(SyncState.Sync_failed);
                    source.setException(e);
                }
            });
            return source.getTask();
        }
    }

    @Override
    public void switchCamera() {
        if (this.callManager != null) {
            if (this.callManager.getCurrentSession() != null && this.callManager.getCurrentSession().isActive()) {
                this.callManager.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                    @Override
                    public void onCameraSwitchDone(boolean isFrontCamera) {
                    }

                    @Override
                    public void onCameraSwitchError(String error) {
                    }
                });
            }
        }
    }

    /**
     * Credentials must be non-empty (otherwise AccountException), and the SDK must be set up. If
     * it is not, initialize is started and the task fails with QuickbloxInitException, so the
     * caller retries. A successful REST sign-in either reuses an existing chat session for this
     * account or logs in to chat.
     */
    @Override
    public Task<Void> login(final String account, final String password) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
            if (this.loggedIn && this.xmppConnection != null) {
                if (stateListener != null) {
                    // The current connection state is reported before sign-in starts, so the UI
                    // shows it during the round trip.
                    stateListener.onConnectionStateChanged(this.getConnectionState());
                }

                com.quickblox.users.QBUsers.signIn(account, password).performAsync(new QBEntityCallback<QBUser>() {
                    @Override
                    public void onSuccess(final QBUser user, Bundle bundle) {
                        // The chat login below authenticates with the user's password, which the
                        // returned QBUser does not carry, so it is put back here.
                        user.setPassword(password);
                        // The store is wiped first when a different user was stored as Me, so the
                        // old user's data is not mixed with the new one.
                        QuickbloxManager.this.clearOnUserChange(user.getId());
                        QuickbloxManager.this.saveQBUsers(Collections.nCopies(1, user), FriendStatus.Me);
                        // An existing session for this account (and a live App) means chat is
                        // already logged in; only the listeners and the friends helper are
                        // attached.
                        if (QuickbloxManager.this.hasSession("loginQB") && !App.shared().isDestructed()) {
                            if (QuickbloxManager.this.chatService != null && !QuickbloxManager.this.chatService.hasListener()) {
                                QuickbloxManager.this.chatService.setListener(QuickbloxManager.this);
                            }
                            // A FriendsHolder made by a repeated SDK set-up is started as on a fresh chat login.
                            if (!QuickbloxManager.this.friendsHolder.isStarted()) {
                                QuickbloxManager.this.friendsHolder.setListener(QuickbloxManager.this);
                                QuickbloxManager.this.friendsHolder.start();
                            }

                            source.setResult(null);
                        } else if (QuickbloxManager.this.xmppConnection == null) {
                            source.trySetException(new QuickbloxInitException());
                        } else {
                            // Chat login uses App.uuid as the connection resource. Only after it
                            // succeeds are the helpers started and WebRTC, push, ping and actions
                            // set up.
                            QuickbloxManager.this.xmppConnection.login(user, App.uuid, new QBEntityCallback<Void>() {
                                @Override
                                public void onSuccess(Void o, Bundle bundle) {
                                    QuickbloxManager.this.chatService.setListener(QuickbloxManager.this);
                                    QuickbloxManager.this.chatService.start2();
                                    QuickbloxManager.this.friendsHolder.setListener(QuickbloxManager.this);
                                    QuickbloxManager.this.friendsHolder.start();
                                    QuickbloxManager.this.setupWebRTC();
                                    EventObserver.shared().post(new LoginStateEvent(null, true));
                                    QuickbloxManager.this.refreshPushToken(false);
                                    QuickbloxManager.this.setupPingListener();
                                    QuickbloxManager.this.syncActions();
                                    QuickbloxManager.this.fetchSdkParams();
                                    // The QuickBlox id is stored for this account and then held in
                                    // currentUserId, from which point hasSession compares the chat
                                    // user with it.
                                    RealmManager.saveUserId(QuickbloxManager.this.account, user.getId().intValue());
                                    FriendPushNotifier.getInstance(QuickbloxManager.this.account).registerDevice(App.uuid);
                                    QuickbloxManager.this.currentUserId = user.getId().intValue();
                                    source.setResult(null);
                                }

                                @Override
                                public void onError(com.quickblox.core.exception.QBResponseException e) {
                                    // An "already logged" reply counts as success, since the chat
                                    // connection is usable.
                                    if (e != null && e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("already logged")) {
                                        source.setResult(null);
                                    } else {
                                        ErrorLogger.getInstance().logError(QBError.Login, e.getMessage(), "QB login failedqbid: " + user.getId());
                                        MediaFileUtils.consume(e.getLocalizedMessage());
                                        source.setException(e);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(com.quickblox.core.exception.QBResponseException e) {
                        MediaFileUtils.consume(e.getLocalizedMessage());
                        ErrorLogger.getInstance().logError(QBError.Login, e.getMessage(), "QB signIn failed Account: " + account);
                        // 401 marks the account logged out and unauthorized in the store and posts
                        // an Unauthorized login event for it. 422 starts a parameter refresh and
                        // fails with SDKParamsException, so a retry can use the new parameters.
                        // Any other code fails with the original exception.
                        if (e.getHttpStatusCode() == 401) {
                            source.setException(new UnauthorizedException());
                            RealmManager.shared().setLoggedIn(QuickbloxManager.this.account, false);
                            RealmManager.shared().setAuthorized(QuickbloxManager.this.account, false);
                            LoginStateEvent event = new LoginStateEvent(null, false);
                            event.setIdentifier(QuickbloxManager.this.account);
                            event.setState(LoginState.Unauthorized);
                            EventObserver.shared().post(event);
                        } else if (e.getHttpStatusCode() == 422) {
                            QuickbloxManager.this.fetchSdkParams();
                            source.setException(new SDKParamsException());
                        } else {
                            source.setException(e);
                        }

                    }
                });
            } else {
                this.initialize();
                ErrorLogger.getInstance().logError(QBError.Login, "QB SDK Not yet init before signIn");
                source.setException(new QuickbloxInitException());
            }
        } else {
            source.setException(new AccountException());
        }

        return source.getTask();
    }

    /**
     * Collects the occupants of all dialogs into one set, drops the own id, and fetches those
     * users as Members.
     */
    private Task<Void> createRoomsFromDialogs(List<QBChatDialog> qbChatDialogs) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Set<Integer> allIds = new HashSet<>();

        for (QBChatDialog qbChatDialog : qbChatDialogs) {
            allIds.addAll(qbChatDialog.getOccupants());
        }

        allIds.remove(this.getUserId());
        // Users are fetched in batches of 100; the task completes when every batch has answered.
        List<List<Integer>> mapIdList = Lists.partition(new ArrayList<>(allIds), 100);
        // One count per batch: 250 ids give batches of 100, 100 and 50, so a latch of 3. Failed
        // batches count down too, so the task completes either way.
        final CountDownLatch latch = new CountDownLatch(mapIdList.size());
        // With no other occupants there are no batches, so the task completes here.
        if (mapIdList.isEmpty()) {
            source.setResult(null);
        }

        for (int i = 0; i < mapIdList.size(); ++i) {
            this.fetchUsers(mapIdList.get(i), FriendStatus.Member).addOnCompleteListener(this.executor, result -> {
                latch.countDown();
                if (latch.getCount() > 0L) {
                    return;
                }
                source.setResult(null);
            });
        }

        return source.getTask();
    }

    @Override
    public void toggleVideoState() {
        if (this.callManager != null) {
            if (this.callManager.getCurrentSession() != null && this.callManager.getCurrentSession().isActive()) {
                this.callManager.toggleVideoState();
            }

        }
    }

    /**
     * After the server confirms, the inviter is notified with the own user's display name, if a Me
     * user is stored, and accepting the invite is queued as background work. On failure only the
     * error is passed on.
     */
    @Override
    public Task<Void> confirmInvite(int userID) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (!this.hasSession("confirmInvite")) {
            ErrorLogger.getInstance().logError(QBError.Contacts, "not yet login", "request, confirm invite");
            source.setException(new NotLoggedInException());
            return source.getTask();
        } else {
            final String account = this.account;
            Task<Void> task = this.friendsHolder.confirmInvite(userID);
            task.addOnCompleteListener(result -> {
                if (result.getException() != null) {
                    ErrorLogger.getInstance().logError(QBError.Contacts, result.getException().getMessage(), "response, confirm invite");
                    source.setException(result.getException());
                } else {
                    List<User> users = RealmManager.getInstance(this.account).getUsers(FriendStatus.Me);
                    if (users.size() > 0) {
                        User me = users.get(0);
                        FriendPushNotifier.getInstance(this.account).notifyInviteAccepted(String.valueOf(me.getId()), Collections.singletonList(Integer.valueOf(userID)), me.getDisplayName());
                    }

                    WorkScheduler.enqueueAcceptFriendInvite(account, userID);
                    source.setResult(null);
                }

            });
            return source.getTask();
        }
    }

    /**
     * With no call manager, or no active session, a CloseSession event is posted so the UI closes
     * the call itself. An active session is hung up and the SDK's session callbacks drive the
     * rest.
     */
    @Override
    public void hangUp() {
        if (this.callManager == null) {
            EventObserver.shared().post(new RTCSessionEvent(RTCSessionType.CloseSession, this.account));
        } else {
            QBRTCSession call = this.callManager.getCurrentSession();
            if (call != null && call.isActive()) {
                this.callManager.removeTrackListener();
                this.callManager.getCurrentSession().hangUp((Map) null);
            } else {
                EventObserver.shared().post(new RTCSessionEvent(RTCSessionType.CloseSession, this.account));
            }

        }
    }

    /**
     * Resends under the local message id and the original client send time, so the server copy
     * matches the local record. The reply is stored through saveMessageResult, and no member push
     * is sent.
     */
    @Override
    public Task<Void> resendWebViewAppMessage(String roomId, final Message message, boolean isForward) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (!this.hasSession("resendWebViewAppMessage")) {
            source.setException(new NotLoggedInException());
            return source.getTask();
        } else {
            long dateSend = message.getDateSentClient();
            boolean hasPeriod = !TextUtils.isEmpty(message.getMessagePeriod());
            // A client send time that is not positive is sent as 0.
            Task<QBChatMessage> task = this.chatService.sendWebViewAppMessageWithId(roomId, message.getText(), message.getBackgroundColor(), message.getFontColor(), message.getIconUrl(), message.getTitle(), message.getWebviewUrl(), message.getId(), dateSend > 0L ? dateSend : 0L, hasPeriod);
            task.addOnSuccessListener(new OnSuccessListener<QBChatMessage>() {
                @Override
                public void onSuccess(QBChatMessage result) {
                    QuickbloxManager.this.saveMessageResult(message, result, true, false);
                    source.setResult(null);
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    source.setException(e);
                }
            });
            return source.getTask();
        }
    }

    /**
     * The first URL found in the text serves as both the title and the address. After success the
     * URL is pushed to the room's members.
     */
    @Override
    public Task<Void> resendUrlMessage(final String roomId, final Message message, boolean isForward) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (!this.hasSession("resendURLMessage")) {
            source.setException(new NotLoggedInException());
            return source.getTask();
        } else {
            boolean hasPeriod = !TextUtils.isEmpty(message.getMessagePeriod());
            final String url = (String) MediaFileUtils.extractUrls(message.getText()).get(0);
            long dateSend = message.getDateSentClient();
            Task<QBChatMessage> task = this.chatService.sendUrlMessage(roomId, url, url, message.getId(), dateSend > 0L ? dateSend : 0L, hasPeriod);
            task.addOnSuccessListener(new OnSuccessListener<QBChatMessage>() {
                @Override
                public void onSuccess(QBChatMessage result) {
                    QuickbloxManager.this.saveMessageResult(message, result, true, false);
                    source.setResult(null);
                    QuickbloxManager.this.notifyMembersOf(url, roomId, result.getId());
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    ErrorLogger.getInstance().logError(QBError.Chat, e.getMessage(), "send url message");
                    source.setException(e);
                }
            });
            return source.getTask();
        }
    }

    /**
     * Leaves account, handlers and helpers unset; only the account constructor prepares the
     * instance for use.
     */
    protected QuickbloxManager() {
    }

    @Override
    public Task<Void> updateName(String fullName) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (!this.hasSession("updateName")) {
            ErrorLogger.getInstance().logError(QBError.EditProfile, "not yet login", "request, edit name");
            source.setException(new NotLoggedInException());
            return source.getTask();
        } else {
            // The name is changed for the id from getUserId, and on success the returned user is
            // saved as Me.
            Task<QBUser> task = this.friendsHolder.updateFullName(fullName, this.getUserId().intValue());
            task.addOnSuccessListener(new OnSuccessListener<QBUser>() {
                @Override
                public void onSuccess(QBUser qbUser) {
                    QuickbloxManager.this.saveQBUsers(Collections.nCopies(1, qbUser), FriendStatus.Me);
                    source.setResult(null);
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    ErrorLogger.getInstance().logError(QBError.EditProfile, e.getMessage(), "response, edit name");
                    e.printStackTrace();
                    source.setException(e);
                }
            });
            return source.getTask();
        }
    }

    /**
     * Without a name, the room is named after the users joined with ", ", for example "A, B".
     * createGroupDialog picks GROUP for more than one user and PRIVATE otherwise.
     */
    @Override
    public Task<String> createPrivateDialog(Collection<? extends User> users, String name) {
        Collection<Integer> uids = Collections2.transform(users, new Function<User, Integer>() {
            @Override
            public Integer apply(User user) {
                return (int) user.getId();
            }
        });
        if (TextUtils.isEmpty(name)) {
            name = TextUtils.join(", ", Collections2.transform(users, new Function<User, String>() {
                @Override
                public String apply(User user) {
                    return user.getName();
                }
            }));
        }

        return this.createGroupDialog(new ArrayList<>(uids), name);
    }

    /**
     * Writes a boolean into the dialog's custom data under the given key. On success the room is
     * synced from the returned dialog before the task completes.
     */
    private Task<Void> updateRoomSettings(String qbChatID, final String setting, final boolean enabled) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (!this.hasSession("updateRoomSettings")) {
            ErrorLogger.getInstance().logError(QBError.Chat, "not yet login", "edit chat room name");
            source.setException(new NotLoggedInException());
            return source.getTask();
        } else {
            Task<QBChatDialog> task = this.chatService.updateRoomSetting(qbChatID, setting, enabled);
            task.addOnSuccessListener(result -> {
                this.syncRoomFromDialog(result);
                source.setResult(null);
            });
            task.addOnFailureListener(e -> {
                ErrorLogger.getInstance().logError(QBError.Chat, e.getMessage(), "edit chat room name");
                source.setException(e);
            });
            return source.getTask();
        }
    }

    /**
     * Takes the attachment id from the first stored attachment, or else from the message's
     * attachment id. A forced fetch then downloads it even if a file exists. Without any id, the
     * download-failure count goes up and the task fails.
     */
    @Override
    public Task<Void> redownloadMessage(String messageID) {
        Message message = RealmManager.getInstance(this.account).getMessage(messageID);
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();

        String attachmentID;
        try {
            attachmentID = ((Attachment) message.getAttachments().first()).getId();
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
            if (TextUtils.isEmpty(message.getAttachmentID())) {
                attachmentID = "";
            } else {
                attachmentID = message.getAttachmentID();
            }
        }

        if (!TextUtils.isEmpty(attachmentID)) {
            Task<Void> task = this.fetchAttachment(message, attachmentID, message.getType(), true);
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    source.setResult(null);
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    ErrorLogger.getInstance().logError(QBError.Chat, e.getMessage(), "Redownload attachment");
                    source.setException(e);
                }
            });
        } else {
            message.setDownloadFailedTimes(message.getDownloadFailedTimes() + 1);
            RealmManager.getInstance(this.account).save(message);
            source.setException(new Exception("Attachment ID is null"));
        }

        return source.getTask();
    }

    /**
     * Drops all pending low-queue work, such as the step-by-step dialog sync, before tearing down,
     * so it does not run against a closing connection.
     */
    @Override
    public Task<Void> disconnect() {
        if (this.lowHandler != null) {
            this.lowHandler.removeCallbacksAndMessages(null);
        }

        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Task<Void> task = this.disconnect2();
        task.addOnCompleteListener(result -> {
            if (result.isSuccessful()) {
                source.setResult(null);
            } else {
                source.setException(result.getException());
            }

        });
        return source.getTask();
    }

    /**
     * userId 0 means the local user and goes to muteAudio. Any other id flips the enabled state of
     * that participant's audio track, which silences it locally only.
     */
    @Override
    public void toggleUserMute(int userId) {
        if (this.callManager == null) {
            return;
        }

        if (this.callManager.getCurrentSession() == null) {
            return;
        }

        if (userId == 0) {
            this.muteAudio();
            return;
        }

        QBRTCAudioTrack track = this.callManager.getTrackPair(Integer.valueOf(userId)).getSession();
        if (track == null) {
            return;
        }

        track.setEnabled(!track.enabled());
    }

    /**
     * After the server accepts the request, the invite is pushed to the other user and that user
     * is fetched and saved as Pending. The task completes when the fetch completes, whether or not
     * it succeeded.
     */
    @Override
    public Task<Void> addContact(int userID) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (!this.hasSession("addContact")) {
            ErrorLogger.getInstance().logError(QBError.Contacts, "not yet login", "request, add contact");
            source.setException(new NotLoggedInException());
            return source.getTask();
        } else {
            Task<Void> task = this.friendsHolder.addContact(userID);
            task.addOnCompleteListener(this.executor, result -> {
                if (result.getException() != null) {
                    ErrorLogger.getInstance().logError(QBError.Contacts, result.getException().getMessage(), "response, add contact");
                    source.setException(result.getException());
                } else {
                    List<User> users = RealmManager.getInstance(this.account).getUsers(FriendStatus.Me);
                    if (users.size() > 0) {
                        User me = users.get(0);
                        FriendPushNotifier.getInstance(this.account).notifyInviteSent(String.valueOf(me.getId()), Collections.singletonList(Integer.valueOf(userID)), me.getDisplayName());
                    }

                    this.fetchUsers(Collections.singleton(Integer.valueOf(userID)), FriendStatus.Pending).addOnCompleteListener(usersResult -> {
                        source.setResult(null);
                    });
                }

            });
            return source.getTask();
        }
    }

    /**
     * Dispatches each unsent message to the resend method for its stored type. The loop runs over
     * a copy, so store changes made while sending do not alter the iteration.
     */
    private void processMessages(Collection<Message> messages, String roomID) {
        if (messages.size() > 0) {
            for (Message message : new ArrayList<>(messages)) {
                // A message with no room and no roomID ends the whole loop, not just this message.
                if (TextUtils.isEmpty(roomID) && message.getRoom() == null) {
                    return;
                }

                String id;
                if (TextUtils.isEmpty(roomID)) {
                    id = message.getRoom().getId();
                } else {
                    id = roomID;
                }

                switch (MessageType.fromString(message.getType())) {
                    case Audio:
                        // Audio is resent only when its local file path is known.
                        if (!TextUtils.isEmpty(message.getResource())) {
                            this.resendMediaMessage(id, message, new File(message.getResource()), false);
                        }
                        break;
                    case Image:
                    case Video:
                    case Other:
                        // Image, video and other files are located from the stored resource path
                        // and the type's mime kind.
                        this.resendMediaMessage(id, message, MediaFileUtils.getFileForType(message.getResource(), AttachmentType.fromMimeType(message.getType())), false);
                        break;
                    case Url:
                        this.resendUrlMessage(id, message, false);
                        break;
                    case WebView:
                        this.resendWebViewAppMessage(id, message, false);
                        break;
                    case Sticker:
                        this.resendStickerMessage(id, message, false);
                        break;
                    default:
                        this.resendTextMessage(id, message, false);
                }
            }

        }
    }

    /**
     * Without a session only the local room is updated and the dialog refreshed. With one, the
     * "room_notify" setting is read from the server, this room's entry set, and the whole object
     * written back. A failed read starts from an empty object, so the write then carries only this
     * room's entry.
     */
    @Override
    public Task<Void> setRoomMuted(final String dialogID, final boolean muted) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        RealmManager.getInstance(this.account).getOrCreateRoom(dialogID).continueWithTask(this.executor, new Continuation<Room, Task<JSONObject>>() {
            @Override
            public Task<JSONObject> then(Task<Room> task) {
                Room room = task.getResult();
                if (!QuickbloxManager.this.hasSession("setNotifacationMute")) {
                    room.setAllowNotification(muted);
                    RealmManager.getInstance(QuickbloxManager.this.account).save(room);
                    QuickbloxManager.this.refreshDialog(dialogID);
                    source.setResult(null);
                    return null;
                } else {
                    return QuickbloxManager.this.chatApi.fetchUserSetting(QuickbloxManager.this.getUserId().toString(), "room_notify");
                }
            }
        }).addOnCompleteListener(this.executor, new OnCompleteListener<JSONObject>() {
            @Override
            public void onComplete(Task<JSONObject> task) {
                // The no-session branch has already completed the task, so there is nothing left
                // to do.
                if (source.getTask().isComplete()) {
                    return;
                }
                JSONObject roomNotifyJson = task.isSuccessful() ? task.getResult() : new JSONObject();
                QuickbloxManager.this.setRoomNotifyJson(roomNotifyJson, dialogID, muted).addOnCompleteListener(QuickbloxManager.this.executor, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> notifyTask) {
                        if (notifyTask.isSuccessful()) {
                            source.setResult(null);
                        } else {
                            source.setException(notifyTask.getException());
                        }

                    }
                });
            }
        });
        return source.getTask();
    }

    @Override
    public Task<Void> uploadAvatar(File imgFile) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (!this.hasSession("uploadAvatar")) {
            ErrorLogger.getInstance().logError(QBError.EditProfile, "not yet login", "request, upload avatar");
            source.setException(new NotLoggedInException());
            return source.getTask();
        } else {
            // The avatar goes to the user from getUserId, and on success the returned user is
            // saved as Me.
            Task<QBUser> task = this.friendsHolder.updateAvatar(imgFile, this.getUserId().intValue());
            task.addOnSuccessListener(new OnSuccessListener<QBUser>() {
                @Override
                public void onSuccess(QBUser result) {
                    QuickbloxManager.this.saveQBUsers(Collections.nCopies(1, result), FriendStatus.Me);
                    source.setResult(null);
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    ErrorLogger.getInstance().logError(QBError.EditProfile, e.getMessage(), "response, upload avatar");
                    source.setException(e);
                }
            });
            return source.getTask();
        }
    }

    /**
     * Resends under the local id, original client time, text-or-call kind and knocks; the reply is
     * stored and the text pushed to members.
     */
    @Override
    public Task<Void> resendTextMessage(String roomId, final Message message, boolean isForward) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        String messageType = MessageType.Text.toString();
        boolean isText = message.getType().equals(messageType);
        boolean hasPeriod = !TextUtils.isEmpty(message.getMessagePeriod());
        long dateSend = message.getDateSentClient();
        // A forward resets the retry count to 0, so the resend limits in resendFailedMessages and
        // processResentMessages start over for this message.
        if (isForward) {
            try {
                Message localMsg = RealmManager.getInstance(this.account).getMessage(message.getId());
                localMsg.setResendTimes(0);
                RealmManager.getInstance(this.account).save(localMsg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final String content = message.getText();
        Task<QBChatMessage> task = this.chatService.sendTextOrCallWithKnocks(roomId, content, isText, message.getId(), dateSend <= 0L ? 0L : dateSend, hasPeriod, (List) message.getKnocks());
        task.addOnSuccessListener(result -> {
            this.saveMessageResult(message, result, true, false);
            source.setResult(null);

            // The push is sent after the task has completed, so an IllegalStateException from it
            // is ignored and does not change the result.
            try {
                this.notifyMembersOf(content, roomId, result.getId());
            } catch (IllegalStateException e) {
            }

        });
        task.addOnFailureListener(e -> {
            ErrorLogger.getInstance().logError(QBError.Chat, e.getMessage(), "send text message");
            source.setException(e);
        });
        return source.getTask();
    }

    @Override
    public Integer getInitiatorId() {
        return this.callManager.getInitiatorId();
    }

    @Override
    public void addPendingContacts(List<QBUser> users) {
        this.saveQBUsers(users, FriendStatus.Pending);
    }

    /**
     * Builds a mutual deny item for the user id and one for the group user id; filterPrivacyItems
     * combines them with the current list, and the result is applied. setBlockList refetches
     * synchronously, so the callback sees whether the user is now among the blocked ids.
     */
    @Override
    public void blockUser(int userId, Function1<? super Boolean, Unit> callback) {
        QBPrivacyListItem item = new QBPrivacyListItem();
        item.setAllow(false);
        item.setType(QBPrivacyListItem.Type.USER_ID);
        item.setValueForType(String.valueOf(userId));
        item.setMutualBlock(true);
        QBPrivacyListItem groupItem = new QBPrivacyListItem();
        groupItem.setAllow(false);
        groupItem.setType(QBPrivacyListItem.Type.GROUP_USER_ID);
        groupItem.setValueForType(String.valueOf(userId));
        groupItem.setMutualBlock(true);
        this.setBlockList(ExtensionsKt.filterPrivacyItems(this.blockList, userId, item, groupItem));
        if (callback != null) {
            callback.invoke(ExtensionsKt.getBlockedTypes(this.blockList).contains(userId));
        }
    }

    @Override
    public void removeUsers(List<QBUser> users) {
        // Deletes the given users from the local store only.
        RealmManager.getInstance(this.account).deleteUsers(ExtensionsKt.ids(users));
    }

    /**
     * Refuses a session-less call and the own id. The contact is flagged deleted locally before
     * the server call, and the flag stays if that call fails. On success, a two-sided removal
     * without action ids posts DeleteContact to the peer; otherwise any given action ids are
     * acknowledged.
     */
    @Override
    public Task<Void> removeContact(final int userId, final boolean isRemoveTwoSide, final Collection<String> actionIDs) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (!this.hasSession("removeContact")) {
            source.setException(new NotLoggedInException());
            return source.getTask();
        } else if (userId == this.getUserId().intValue()) {
            source.setException(new IllegalAccessException());
            return source.getTask();
        } else {
            RealmManager.getInstance(this.account).setUsersDeleted(new Integer[]{Integer.valueOf(userId)}, true);
            Task<AsyncResult<Integer>> task = this.friendsHolder.removeContact(userId);
            task.addOnSuccessListener(new OnSuccessListener<AsyncResult<Integer>>() {
                @Override
                public void onSuccess(AsyncResult<Integer> result) {
                    QuickbloxManager.this.chatService.deleteContact(String.valueOf(userId));
                    if (isRemoveTwoSide && (actionIDs == null || actionIDs.size() <= 0)) {
                        QuickbloxManager.this.removeContactRequest(String.valueOf(userId)).addOnCompleteListener(QuickbloxManager.this.executor, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    source.setResult(null);
                                } else {
                                    source.setException(task.getException());
                                }

                            }
                        });
                        return;
                    }

                    if (QuickbloxManager.this.getUserId() != null && actionIDs != null && actionIDs.size() > 0) {
                        QuickbloxManager.this.chatApi.deleteActions(QuickbloxManager.this.getUserId().toString(), actionIDs);
                    }

                    source.setResult(null);
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    ErrorLogger.getInstance().logError(QBError.Chat, e.getMessage(), "response, refresh single chat member info");
                    source.setException(e);
                }
            });
            return source.getTask();
        }
    }

    /**
     * One user gives a PRIVATE dialog, more give a GROUP. After creation the room is synced and
     * un-deleted locally, so a room once left shows again. Invitees get a push (when a QuickBlox
     * id is stored) and an InviteRoom action stamped with the current milliseconds.
     */
    @Override
    public Task<String> createGroupDialog(final Collection<Integer> userIds, String name) {
        final TaskCompletionSource<String> source = new TaskCompletionSource<>();
        if (!this.hasSession("createRoomWithIds")) {
            ErrorLogger.getInstance().logError(QBError.Chat, "not yet login", "create chat room");
            source.setException(new NotLoggedInException());
            return source.getTask();
        } else {
            QBChatDialog dialog = com.quickblox.chat.utils.DialogUtils.buildDialog(name, userIds.size() > 1 ? QBDialogType.GROUP : QBDialogType.PRIVATE, new ArrayList<>(userIds));
            this.chatService.createDialog(dialog).continueWithTask(new Continuation<QBChatDialog, Task<String>>() {
                @Override
                public Task<String> then(Task<QBChatDialog> task) throws Exception {
                    if (task.isSuccessful()) {
                        return QuickbloxManager.this.syncRoomFromDialog(task.getResult());
                    } else {
                        throw task.getException();
                    }
                }
            }).addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful()) {
                        RealmManager.getInstance(QuickbloxManager.this.account).setRoomsDeleted(new String[]{task.getResult()}, false);
                        int accountID = RealmManager.getQbUserId(QuickbloxManager.this.account);
                        if (accountID != 0) {
                            QuickbloxManager.this.chatApi.notifyRoomInvite(String.valueOf(accountID), userIds, task.getResult());
                        }

                        for (Integer userId : userIds) {
                            int intValue = userId;
                            FriendPushNotifier.getDefaultInstance().postAction(String.valueOf(intValue), ActionType.InviteRoom, Lists.newArrayList(new String[]{task.getResult()}), String.valueOf(System.currentTimeMillis()));
                        }

                        source.setResult(task.getResult());
                    } else {
                        ErrorLogger.getInstance().logError(QBError.Chat, task.getException().getMessage(), "response, create chat room");
                        source.setException(task.getException());
                    }

                }
            });
            return source.getTask();
        }
    }

    @Override
    public void setActiveRoomId(String roomCurrenId) {
        // No check is made; an empty string means no room is open.
        this.currentRoomId = roomCurrenId;
    }

    @Override
    public void addContacts(List<QBUser> users) {
        this.saveQBUsers(users, FriendStatus.Contact);
    }

    /**
     * Adds the users to the dialog on the server, syncs the room, notifies them and posts an
     * InviteRoom action to each.
     */
    @Override
    public Task<Void> addOccupants(final String qbChatID, Collection<Long> userIds, boolean isSendMessage) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (!this.hasSession("updateRoomUsers")) {
            ErrorLogger.getInstance().logError(QBError.Chat, "not yet login", "invite member to chat room");
            source.setException(new NotLoggedInException());
            return source.getTask();
        } else {
            // Each Long id is narrowed with intValue. The transform is a lazy view, so the
            // conversion runs again each time ids is read.
            final Collection<Integer> ids = Collections2.transform(userIds, new Function<Long, Integer>() {
                @Override
                public Integer apply(Long id) {
                    return id.intValue();
                }
            });
            Task<QBChatDialog> task = this.chatService.updateOccupants(qbChatID, Ints.toArray(ids), true);
            task.addOnSuccessListener(new OnSuccessListener<QBChatDialog>() {
                @Override
                public void onSuccess(QBChatDialog result) {
                    QuickbloxManager.this.syncRoomFromDialog(result);
                    // The tablet layout flag sends the invite push through the backend; only
                    // without it does the legacy flag send it over chat.
                    if (FeatureFlags.tabletLayoutEnabled) {
                        int accountID = RealmManager.getQbUserId(QuickbloxManager.this.account);
                        if (accountID != 0) {
                            QuickbloxManager.this.chatApi.notifyRoomInvite(String.valueOf(accountID), ids, qbChatID);
                        }
                    } else if (FeatureFlags.legacyMigrationEnabled) {
                        QuickbloxManager.this.chatService.sendInvitePush(ids, qbChatID, QuickbloxManager.this.getUserId());
                    }

                    for (Integer id : ids) {
                        int intValue = id;
                        FriendPushNotifier.getDefaultInstance().postAction(String.valueOf(intValue), ActionType.InviteRoom, Lists.newArrayList(new String[]{qbChatID}), String.valueOf(System.currentTimeMillis()));
                    }

                    source.setResult(null);
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    ErrorLogger.getInstance().logError(QBError.Chat, e.getMessage(), "invite member to chat room");
                    source.setException(e);
                }
            });
            return source.getTask();
        }
    }

    /**
     * Reads friendsHolder once so that a teardown during the call cannot switch objects. The users
     * are saved with the given status, and the task carries the ids of the returned users.
     */
    public Task<AsyncResult<Integer[]>> fetchUsers(Collection<Integer> userIds, final FriendStatus status) {
        final TaskCompletionSource<AsyncResult<Integer[]>> source = new TaskCompletionSource<>();
        FriendsHolder holder = this.friendsHolder;
        if (holder == null) {
            source.setException(new NullPointerException("FriendsHolder not yet implement"));
            return source.getTask();
        } else {
            Task<List<QBUser>> task = holder.fetchUsers(userIds);
            task.addOnSuccessListener(this.executor, users -> {
                this.saveQBUsers(users, status);
                Integer[] idArrays = ExtensionsKt.ids(users);
                source.setResult(new AsyncResult(idArrays, null));
            });
            task.addOnFailureListener(this.executor, e -> {
                ErrorLogger.getInstance().logError(QBError.Chat, e.getMessage(), "response, refresh multiple chat member info");
                source.setException(e);
            });
            return source.getTask();
        }
    }

    @Override
    public Task<Void> setAllowInvite(String dialogId, boolean allowInvite) {
        return this.updateRoomSettings(dialogId, "room_allow_invite", allowInvite);
    }

    /**
     * The reply is stored as sent, and the push body is the HTML converted to plain text.
     */
    @Override
    public Task<Void> sendWebViewMessage(final String roomId, final String htmlText, boolean isForward) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        this.chatService.sendTextMessage(roomId, htmlText, 0L, isForward).addOnSuccessListener(new OnSuccessListener<QBChatMessage>() {
            @Override
            public void onSuccess(QBChatMessage result) {
                QuickbloxManager.this.processChatMessageDelayed(result, true, false, false);
                source.setResult(null);
                QuickbloxManager.this.notifyMembersOf(Html.fromHtml(htmlText).toString(), roomId, result.getId());
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    /**
     * Forwards through ChatRoomManager by attachment type; members are pushed the "send a ..."
     * text rather than the content.
     */
    @Override
    public Task<Void> forwardMessage(final String roomId, final Message message, boolean isForward) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        AttachmentType attachType = AttachmentType.fromMimeType(message.getType());
        final String sendText = this.formatActionText(attachType);
        Task<QBChatMessage> task = this.chatService.forwardMessage(roomId, message, attachType, isForward);
        task.addOnSuccessListener(new OnSuccessListener<QBChatMessage>() {
            @Override
            public void onSuccess(QBChatMessage result) {
                QuickbloxManager.this.processChatMessageDelayed(result, true, false, false);
                source.setResult(null);
                QuickbloxManager.this.notifyMembersOf(sendText, roomId, result.getId());
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                ErrorLogger.getInstance().logError(QBError.Chat, e.getMessage(), "send image message");
                source.setException(e);
            }
        });
        return source.getTask();
    }

    /**
     * Same steps as blockUser with allowing, non-mutual items; the callback gets true when the
     * user is no longer among the blocked ids.
     */
    @Override
    public void unblockUser(int userId, Function1<? super Boolean, Unit> callback) {
        QBPrivacyListItem item = new QBPrivacyListItem();
        item.setAllow(true);
        item.setType(QBPrivacyListItem.Type.USER_ID);
        item.setValueForType(String.valueOf(userId));
        item.setMutualBlock(false);
        QBPrivacyListItem groupItem = new QBPrivacyListItem();
        groupItem.setAllow(true);
        groupItem.setType(QBPrivacyListItem.Type.GROUP_USER_ID);
        groupItem.setValueForType(String.valueOf(userId));
        groupItem.setMutualBlock(false);
        this.setBlockList(ExtensionsKt.filterPrivacyItems(this.blockList, userId, item, groupItem));
        if (callback != null) {
            callback.invoke(!ExtensionsKt.getBlockedTypes(this.blockList).contains(userId));
        }
    }

    /**
     * Re-registers the FCM token through registerFcmToken.
     */
    public void refreshPushToken(boolean isSendFcmToken) {
        this.registerFcmToken();
    }

    @Override
    public void setToken(String token) {
        // An empty token clears the push token the server holds for this account.
        ServerDomain domain = RealmManager.findServerDomain(this.account);
        // Without a stored domain for this account nothing is sent.
        if (domain != null) {
            this.chatApi.registerPushToken(domain.getAccount(), token);
        }
    }

    /**
     * Removes one user from the dialog on the server, then updates the stored room.
     */
    @Override
    public Task<Void> removeOccupant(final String qbChatID, int userId) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (!this.hasSession("removeRoomUser")) {
            ErrorLogger.getInstance().logError(QBError.Chat, "not yet login", "remove member from chat room");
            source.setException(new NotLoggedInException());
            return source.getTask();
        }
        this.chatService.updateOccupants(qbChatID, new int[]{userId}, false).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // she leaves the stored room as on her own leave message; the task completes after that write
                RealmManager.getInstance(this.account).removeOccupant(qbChatID, userId);
                RealmManager.getInstance(this.account).getOrCreateRoom(qbChatID).addOnCompleteListener(room -> source.setResult(null));
            } else {
                ErrorLogger.getInstance().logError(QBError.Chat, task.getException().getMessage(), "remove member from chat room");
                source.setException(task.getException());
            }
        });
        return source.getTask();
    }

    @Override
    public Task<AsyncResult<Integer[]>> addCallee(int userId) {
        // The callee is stored as a Member, so the call screen finds the peer's name locally.
        return this.fetchUsers(Collections.singletonList(userId), FriendStatus.Member);
    }

    /**
     * For Me status, the first user's id is saved as the own id. The note and contact caches are
     * then refreshed, and each distinct user is synced on the executor whether that refresh
     * succeeded or not, so stale caches may be used.
     */
    private void saveQBUsers(final Collection<QBUser> qbUsers, final FriendStatus friendStatus) {
        if (qbUsers != null) {
            QBEntity sampleUser = Iterables.getFirst(qbUsers, (QBUser) null);
            if (friendStatus == FriendStatus.Me && sampleUser != null) {
                RealmManager.getInstance(this.account).setMyUserId(Long.valueOf(sampleUser.getId().longValue()));
            }
        }

        this.fetchNoteAndContacts().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                for (QBUser user : new HashSet<>(qbUsers)) {
                    QuickbloxManager.this.fetchUserData(user, friendStatus);
                }

            }
        });
    }

    /**
     * An empty array fails with NoSuchElementException. The task succeeds even when leaving the
     * dialogs fails, which is only logged. local true deletes the returned rooms from the store,
     * false hides them.
     */
    @Override
    public Task<Void> deleteRooms(String[] qbChatDialogs, final boolean local) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (qbChatDialogs.length <= 0) {
            source.setException(new NoSuchElementException());
            return source.getTask();
        } else if (!this.hasSession("deleteRoom")) {
            ErrorLogger.getInstance().logError(QBError.Chat, "not yet login", "delete chat room");
            source.setException(new NotLoggedInException());
            return source.getTask();
        } else {
            Task<List<String>> task = this.chatService.leaveDialogs(new com.quickblox.core.helper.StringifyArrayList<String>(Lists.newArrayList(qbChatDialogs)), local);
            task.addOnCompleteListener(new OnCompleteListener<List<String>>() {
                @Override
                public void onComplete(Task<List<String>> task) {
                    if (!task.isSuccessful()) {
                        ErrorLogger.getInstance().logError(QBError.Chat, task.getException().getMessage(), "response, delete chat room");
                    }

                    // The completion listener was added first, so the task may complete before the
                    // local delete or hide below has run.
                    source.setResult(null);
                    QuickbloxManager.this.restartBadgeTimer();
                }
            });
            task.addOnSuccessListener(new OnSuccessListener<List<String>>() {
                @Override
                public void onSuccess(List<String> roomIDs) {
                    if (roomIDs.size() == 0) {
                        return;
                    }

                    if (local) {
                        RealmManager.getInstance(QuickbloxManager.this.account).deleteRooms(roomIDs.toArray(new String[roomIDs.size()]));
                    } else {
                        RealmManager.getInstance(QuickbloxManager.this.account).hideRooms(roomIDs.toArray(new String[roomIDs.size()]));
                    }

                }
            });
            return source.getTask();
        }
    }

    /**
     * Saves the rename locally first, then (with a session) reads the "contact" setting, sets this
     * user's entry and writes it back. A failed read starts from an empty object.
     */
    @Override
    public Task<Void> updateContactName(final int userId, final String label) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        RealmManager.getInstance(this.account).getOrCreateUser(Integer.valueOf(userId)).continueWithTask(this.executor, new Continuation<User, Task<Void>>() {
            @Override
            public Task<Void> then(Task<User> task) {
                User user = task.getResult();
                user.setRename(label);
                return RealmManager.getInstance(QuickbloxManager.this.account).save(user);
            }
        }).continueWithTask(this.executor, new Continuation<Void, Task<JSONObject>>() {
            @Override
            public Task<JSONObject> then(Task<Void> task) throws NotLoggedInException {
                if (!QuickbloxManager.this.hasSession("updateUserName")) {
                    // Without a session, the task succeeds with the local change only; the next
                    // step sees the task complete and writes nothing to the server.
                    source.setResult(null);
                    throw new NotLoggedInException();
                } else {
                    return QuickbloxManager.this.chatApi.fetchUserSetting(QuickbloxManager.this.getUserId().toString(), "contact");
                }
            }
        }).continueWithTask(this.executor, new Continuation<JSONObject, Task<Void>>() {
            @Override
            public Task<Void> then(Task<JSONObject> contactTask) {
                // Set by the session-less branch; the rename stays local.
                if (source.getTask().isComplete()) {
                    return Tasks.forResult(null);
                }
                if (!contactTask.isSuccessful()) {
                    return QuickbloxManager.this.updateContactJson(new JSONObject(), Integer.valueOf(userId), label);
                } else {
                    return QuickbloxManager.this.updateContactJson(contactTask.getResult(), Integer.valueOf(userId), label);
                }
            }
        }).addOnCompleteListener(this.executor, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (!task.isSuccessful()) {
                    source.trySetException(task.getException());
                } else {
                    source.trySetResult(null);
                }

            }
        });
        return source.getTask();
    }

    /**
     * Maps the user id to the name in the contact object and writes it to the server. The task
     * reflects that write. The local rename is saved again afterwards whether the write succeeded
     * or not.
     */
    private Task<Void> updateContactJson(JSONObject contactJson, final Integer userIdInt, final String realNameStr) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();

        try {
            contactJson.put(userIdInt.toString(), realNameStr);
        } catch (JSONException e) {
            source.setException(e);
            return source.getTask();
        }

        this.chatApi.updateUserSetting(this.getCurrentUserId().toString(), "contact", contactJson).continueWithTask(this.executor, new Continuation<Void, Task<User>>() {
            @Override
            public Task<User> then(Task<Void> task) {
                if (!task.isSuccessful()) {
                    source.setException(task.getException());
                } else {
                    source.setResult(null);
                }

                return RealmManager.getInstance(QuickbloxManager.this.account).getOrCreateUser(userIdInt);
            }
        }).addOnCompleteListener(this.executor, new OnCompleteListener<User>() {
            @Override
            public void onComplete(Task<User> task) {
                User user = task.getResult();
                user.setRename(realNameStr);
                RealmManager.getInstance(QuickbloxManager.this.account).save(user);
            }
        });
        return source.getTask();
    }

    @Override
    public Task<Void> updateRoomPhoto(final String dialogID, File imgFile) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (!this.hasSession("updateRoomPhoto")) {
            ErrorLogger.getInstance().logError(QBError.Chat, "not yet login", "edit chat room avatar");
            source.setException(new NotLoggedInException());
            return source.getTask();
        } else {
            // The photo is uploaded through ChatRoomManager; on success the room is synced from
            // the returned dialog.
            Task<QBChatDialog> task = this.chatService.updateDialogPhoto(dialogID, imgFile);
            task.addOnSuccessListener(new OnSuccessListener<QBChatDialog>() {
                @Override
                public void onSuccess(QBChatDialog result) {
                    QuickbloxManager.this.syncRoomFromDialog(result);
                    source.setResult(null);
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    ErrorLogger.getInstance().logError(QBError.Chat, e.getMessage(), "edit chat room avatar");
                    source.setException(e);
                }
            });
            return source.getTask();
        }
    }

    /**
     * Parses sdkParams on each call; null when no parameters are stored.
     */
    @Override
    public ChatMenu getChatMenu() {
        if (TextUtils.isEmpty(this.sdkParams)) {
            return null;
        } else {
            return new Gson().fromJson(this.sdkParams, Params.class).getChatMenu();
        }
    }

    private void markMessagesReadDelayed(final String dialogId, final String[] idStrs, final String keyPath) {
        // keyPath names the field the ids are matched against ("id" or "externalID"), and the read
        // mark is written after 100 ms on the low queue.
        this.lowHandler.postDelayed(() -> RealmManager.getInstance(this.account).markMessagesRead(dialogId, idStrs, keyPath), 100L);
    }

    @Override
    public void syncContacts(List<QBUser> users) {
        // Synced users are saved with Contact status.
        this.saveQBUsers(users, FriendStatus.Contact);
    }

    @Override
    public Task<Void> updateRoomName(String qbChatID, final String roomName) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (!this.hasSession("updateRoomName")) {
            ErrorLogger.getInstance().logError(QBError.Chat, "not yet login", "edit chat room name");
            source.setException(new NotLoggedInException());
            return source.getTask();
        } else {
            Task<QBChatDialog> task = this.chatService.updateDialogName(qbChatID, roomName);
            task.addOnSuccessListener(new OnSuccessListener<QBChatDialog>() {
                @Override
                public void onSuccess(QBChatDialog result) {
                    QuickbloxManager.this.syncRoomFromDialog(result);
                    source.setResult(null);
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    ErrorLogger.getInstance().logError(QBError.Chat, e.getMessage(), "edit chat room name");
                    source.setException(e);
                }
            });
            return source.getTask();
        }
    }

    @Override
    public void onContactsRemoved(Collection<Integer> blockedIds) {
        // The given users are deleted from the store.
        RealmManager.getInstance(this.account).deleteUsers(Iterables.toArray(blockedIds, Integer.class));
    }

    /**
     * Passes the ids to the store's deleteMessages, then acknowledges any given actions on the
     * server.
     */
    private void removeRoomsLocally(String[] roomIDs, Collection<String> actionIDs) {
        RealmManager.getInstance(this.account).deleteMessages(roomIDs);
        if (this.getUserId() != null && actionIDs != null) {
            this.chatApi.deleteActions(this.getUserId().toString(), actionIDs);
        }

    }

    /**
     * Prefers the "updated_at" property; a value that does not match dateFormatter makes
     * parseDateTime throw. Without it, the sent time in seconds is scaled to milliseconds, e.g.
     * 1500000000 becomes 1500000000000.
     */
    private Date getMessageDate(QBChatMessage message) {
        Date updateAt = null;
        if (message.getPropertyNames().contains("updated_at") && !TextUtils.isEmpty((String) message.getProperty("updated_at"))) {
            String updatedAt = (String) message.getProperty("updated_at");
            Log.i("QuickbloxManager", "updateAtFrom update=" + this.dateFormatter.parseDateTime(updatedAt).toDate().getTime());
            updateAt = this.dateFormatter.parseDateTime(updatedAt).toDate();
        } else {
            updateAt = new Date(message.getDateSent() * 1000L);
        }

        return updateAt;
    }

    @Override
    public Task<Void> setForbidsTalking(String dialogId, boolean isForbid) {
        return this.updateRoomSettings(dialogId, "room_forbids_talking", isForbid);
    }

    /**
     * Loads all dialogs; completion sets Synced, and a failure then overrides it with Sync_failed.
     * The task succeeds before processDialogs runs, and processDialogs syncs rooms and messages
     * one by one only when isFirstLogin is true.
     */
    @Override
    public Task<Void> setOnline2(final boolean isFirstLogin) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        this.setSyncState(SyncState.Syncing);
        if (!this.hasSession("Self refreshQBChatAllDialogs")) {
            source.setException(new Exception("Need login first"));
            return source.getTask();
        } else {
            Task<List<QBChatDialog>> task = this.chatService.loadDialogs();
            task.addOnCompleteListener(new OnCompleteListener<List<QBChatDialog>>() {
                @Override
                public void onComplete(Task<List<QBChatDialog>> task) {
                    QuickbloxManager.this.setSyncState(SyncState.Synced);
                }
            });
            task.addOnSuccessListener(new OnSuccessListener<List<QBChatDialog>>() {
                @Override
                public void onSuccess(List<QBChatDialog> result) {
                    source.setResult(null);
                    QuickbloxManager.this.processDialogs(result, isFirstLogin);
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    ErrorLogger.getInstance().logError(QBError.Chat, e.getMessage(), "refresh all chat room");
                    QuickbloxManager.this.setSyncState(SyncState.Sync_failed);
                    source.setException(e);
                }
            });
            return source.getTask();
        }
    }

    @Override
    public Task<Void> sendTextMessage(final String roomId, final String text, boolean sendDate, List<String> knocks) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // The message is sent with client time 0; the reply is stored as sent and the text pushed
        // to members.
        Task<QBChatMessage> task = this.chatService.sendTextWithKnocks(roomId, text, 0L, sendDate, knocks);
        task.addOnSuccessListener(qbChatMessage -> {
            this.processChatMessageDelayed(qbChatMessage, true, false, false);
            source.setResult(null);
            this.notifyMembersOf(text, roomId, qbChatMessage.getId());
        });
        task.addOnFailureListener(e -> {
            ErrorLogger.getInstance().logError(QBError.Chat, e.getMessage(), "send text message");
            source.setException(e);
        });
        return source.getTask();
    }

    @Override
    public Task<Void> sendUrlMessage(final String roomId, final String title, URL url, boolean sendDate) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        String urlString = url.toString();
        // No local id is passed; the reply creates the stored message, and members are pushed the
        // title.
        Task<QBChatMessage> task = this.chatService.sendUrlMessage(roomId, title, urlString, null, 0L, sendDate);
        task.addOnSuccessListener(new OnSuccessListener<QBChatMessage>() {
            @Override
            public void onSuccess(QBChatMessage result) {
                QuickbloxManager.this.processChatMessageDelayed(result, true, false, false);
                source.setResult(null);
                QuickbloxManager.this.notifyMembersOf(title, roomId, result.getId());
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                ErrorLogger.getInstance().logError(QBError.Chat, e.getMessage(), "send url message");
                source.setException(e);
            }
        });
        return source.getTask();
    }

    @Override
    public Task<Void> sendMediaMessage(final String roomId, File file, AttachmentType attachmentType, boolean isForward) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        final String sendText = this.formatActionText(attachmentType);
        Task<QBChatMessage> task;
        // AUDIO, IMAGE and Other go through sendFileMessage and VIDEO through sendFileMessage2. A
        // NullPointerException while starting a send fails the task.
        switch (attachmentType) {
            case AUDIO:
            case IMAGE:
            case Other:
                try {
                    task = this.chatService.sendFileMessage(roomId, file, attachmentType, 0L, isForward);
                    task.addOnSuccessListener(new OnSuccessListener<QBChatMessage>() {
                        @Override
                        public void onSuccess(QBChatMessage result) {
                            QuickbloxManager.this.processChatMessageDelayed(result, true, false, false);
                            source.setResult(null);
                            QuickbloxManager.this.notifyMembersOf(sendText, roomId, result.getId());
                        }
                    });
                    task.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            ErrorLogger.getInstance().logError(QBError.Chat, e.getMessage(), "send image message");
                            source.setException(e);
                        }
                    });
                    break;
                } catch (NullPointerException e) {
                    source.setException(e);
                    break;
                }
            case VIDEO:
                try {
                    task = this.chatService.sendFileMessage2(roomId, file, attachmentType, 0L, isForward);
                    task.addOnSuccessListener(new OnSuccessListener<QBChatMessage>() {
                        @Override
                        public void onSuccess(QBChatMessage result) {
                            QuickbloxManager.this.processChatMessageDelayed(result, true, false, false);
                            source.setResult(null);
                            QuickbloxManager.this.notifyMembersOf(sendText, roomId, result.getId());
                        }
                    });
                    task.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            ErrorLogger.getInstance().logError(QBError.Chat, e.getMessage(), "send video message");
                            source.setException(e);
                        }
                    });
                    break;
                } catch (NullPointerException e) {
                    source.setException(e);
                    break;
                }
            default:
                break;
        }
        return source.getTask();
    }

    @Override
    public Task<Void> sendCallMessage(final String roomId, final String message, boolean sendDate, boolean hasPeriod) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // Sent as a call message (not text) without knocks; unlike the other sends, no member push
        // follows.
        Task<QBChatMessage> task = this.chatService.sendTextOrCallWithKnocks(roomId, message, false, null, 0L, hasPeriod, new ArrayList());
        task.addOnSuccessListener(qbChatMessage -> {
            this.processChatMessageDelayed(qbChatMessage, true, false, false);
            source.setResult(null);
        });
        task.addOnFailureListener(e -> {
            ErrorLogger.getInstance().logError(QBError.Chat, e.getMessage(), "send text message");
            source.setException(e);
        });
        return source.getTask();
    }

    @Override
    public Task<Void> sendWebViewAppMessage(final String roomId, final WebViewApp webViewApp, boolean isSendDate) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // The reply is stored as sent and the body's text pushed to members.
        this.chatService.sendWebViewAppMessage(roomId, webViewApp.getBody(), webViewApp.getBackgroundColor(), webViewApp.getFontColor(), webViewApp.getIconUrl(), webViewApp.getTitle(), webViewApp.getWebviewUrl(), 0L, isSendDate).addOnSuccessListener(new OnSuccessListener<QBChatMessage>() {
            @Override
            public void onSuccess(QBChatMessage result) {
                QuickbloxManager.this.processChatMessageDelayed(result, true, false, false);
                source.setResult(null);
                QuickbloxManager.this.notifyMembersOf(webViewApp.getBody().toString(), roomId, result.getId());
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    @Override
    public Task<Void> sendStickerMessage(String roomId, String custom, boolean isSendDate) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // The sticker's custom data is sent as is and also used as the push text.
        this.chatService.sendStickerMessage(roomId, custom, 0L, isSendDate).addOnSuccessListener(qbChatMessage -> {
            this.processChatMessageDelayed(qbChatMessage, true, false, false);
            source.setResult(null);
            this.notifyMembersOf(custom, roomId, qbChatMessage.getId());
        }).addOnFailureListener(e -> source.setException(e));
        return source.getTask();
    }

    @Override
    public void notifyOccupants(String messageText, String roomId, String messageId, List<? extends User> occupants) {
        // The recipients are the room's stored member ids; with no such set nothing is sent.
        Set<Integer> selectList = RealmManager.getInstance(this.account).getRoomMemberIds(roomId, false);
        if (selectList == null) {
            return;
        }

        this.sendMemberPush(messageText, roomId, messageId, selectList);
    }

    private void notifyMembersOf(String messageText, String roomId, String messageId) {
        // Recipients come from the stored room, so a room not yet stored receives no push.
        Set<Integer> selectList = RealmManager.getInstance(this.account).getRoomMemberIds(roomId, false);
        if (selectList == null) {
            return;
        }

        this.sendMemberPush(messageText, roomId, messageId, selectList);
    }

    /**
     * Needs a stored QuickBlox id and a stored Me user. The body is "<name>: <text>", for example
     * "B: hello". The tablet layout flag sends it through the backend and marks the push sent;
     * otherwise the legacy flag sends it over chat.
     */
    private void sendMemberPush(String messageText, String roomId, String messageId, Collection<Integer> userIds) {
        int accountID = RealmManager.getQbUserId(this.account);
        if (accountID == 0) {
            return;
        }

        List<User> users = RealmManager.getInstance(this.account).getUsers(FriendStatus.Me);
        if (users.size() == 0) {
            return;
        }

        String bodyText = String.format("%s: %s", users.get(0).getName(), messageText);
        if (FeatureFlags.tabletLayoutEnabled) {
            this.chatApi.sendMessagePush(String.valueOf(accountID), userIds, roomId, messageId, bodyText);
            RealmManager.shared().markPushSent(this.getAccount());
        } else if (FeatureFlags.legacyMigrationEnabled) {
            this.chatService.sendChatPush(userIds, roomId, messageId, bodyText);
        }

    }

    private String formatActionText(AttachmentType attachmentType) {
        return this.formatSendingText(attachmentType.toString());
    }

    /**
     * An empty collection succeeds at once. Unsent messages are removed locally, and the rest are
     * marked deleting and removed on the server. Success and server failure both complete the task
     * successfully.
     */
    @Override
    public Task<Void> deleteMessages(final Collection<? extends Message> messages) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (messages.size() == 0) {
            source.setResult(null);
            return source.getTask();
        } else {
            // Messages never sent to the server are only removed locally.
            final Collection<String> noSaveServer = Collections2.transform(Collections2.filter(messages, new Predicate<Message>() {
                @Override
                public boolean apply(Message message) {
                    return !message.isSend();
                }
            }), new Function<Message, String>() {
                @Override
                public String apply(Message message) {
                    return message.getExternalID();
                }
            });
            if (noSaveServer.size() > 0) {
                RealmManager.getInstance(this.account).deleteMessages(Iterables.toArray(noSaveServer, String.class));
            }

            if (noSaveServer.size() == messages.size()) {
                source.setResult(null);
                return source.getTask();
            } else {
                Collection<String> externalIDs = Collections2.transform(Collections2.filter(messages, new Predicate<Message>() {
                    @Override
                    public boolean apply(Message message) {
                        return !noSaveServer.contains(message.getExternalID());
                    }
                }), new Function<Message, String>() {
                    @Override
                    public String apply(Message message) {
                        return message.getExternalID();
                    }
                });
                // They are marked deleting before the session check, so without a session they
                // stay marked.
                RealmManager.getInstance(this.account).markMessagesDeleting(Iterables.toArray(externalIDs, String.class));
                if (!this.hasSession("deleteMessage")) {
                    ErrorLogger.getInstance().logError(QBError.Chat, "not yet login", "delete chat messages");
                    source.setException(new NotLoggedInException());
                    return source.getTask();
                } else {
                    // deleteDialogs is given the external message ids. Its result names the ids
                    // removed on the server, which are then dropped from ChatRoomManager and the
                    // store.
                    Task<Set<String>> task = this.chatService.deleteDialogs(Sets.newHashSet(externalIDs));
                    task.addOnSuccessListener(new OnSuccessListener<Set<String>>() {
                        @Override
                        public void onSuccess(Set<String> result) {
                            String[] messageIDs = Iterables.toArray(result, String.class);
                            QuickbloxManager.this.chatService.deleteMessages(result);
                            RealmManager.getInstance(QuickbloxManager.this.account).deleteMessages(messageIDs);
                            source.setResult(null);
                        }
                    });
                    task.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            ErrorLogger.getInstance().logError(QBError.Chat, e.getMessage(), "delete chat messages");
                            // On server failure every message is flagged deleted locally through
                            // deleteMessages, and the task still succeeds.
                            QuickbloxManager.this.deleteMessages(messages, false, false);
                            source.setResult(null);
                        }
                    });
                    return source.getTask();
                }
            }
        }
    }

    /**
     * byClearAll takes the first overload. Otherwise each message is flagged deleted in the store,
     * and with byRecipient also deleted through ChatRoomManager by external id. The task completes
     * before those asynchronous saves finish.
     */
    @Override
    public Task<Void> deleteMessages(Collection<? extends Message> messages, boolean byClearAll, final boolean byRecipient) {
        if (byClearAll) {
            return this.deleteMessages(messages);
        } else {
            TaskCompletionSource<Void> source = new TaskCompletionSource<>();

            for (String messageId : Collections2.transform(messages, new Function<Message, String>() {
                @Override
                public String apply(Message message) {
                    return message.getId();
                }
            })) {
                RealmManager.getInstance(this.account).getOrCreateMessageAsync(messageId).addOnCompleteListener(this.executor, new OnCompleteListener<Message>() {
                    @Override
                    public void onComplete(Task<Message> task) {
                        Message message = task.getResult();
                        if (byRecipient) {
                            QuickbloxManager.this.chatService.deleteMessages(new ArrayList<>(Collections.nCopies(1, message.getExternalID())));
                        }

                        message.setDelete(true);

                        try {
                            RealmManager.getInstance(QuickbloxManager.this.account).save(message);
                        } catch (RejectedExecutionException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

            source.setResult(null);
            return source.getTask();
        }
    }

    @Override
    public Task<Void> resendWebViewMessage(Room room, final Message message, boolean isForward) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (!this.hasSession("resendWebViewMessage")) {
            source.setException(new NotLoggedInException());
            return source.getTask();
        } else {
            boolean hasPeriod = !TextUtils.isEmpty(message.getMessagePeriod());
            String messageTxt = message.getText();
            long dateSend = message.getDateSentClient();
            // Resends to the given room under the local id and original client time, then stores
            // the reply; no member push follows.
            Task<QBChatMessage> task = this.chatService.sendWebViewMessage(room.getId(), messageTxt, message.getId(), dateSend > 0L ? dateSend : 0L, hasPeriod);
            task.addOnSuccessListener(new OnSuccessListener<QBChatMessage>() {
                @Override
                public void onSuccess(QBChatMessage result) {
                    QuickbloxManager.this.saveMessageResult(message, result, true, false);
                    source.setResult(null);
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    source.setException(e);
                }
            });
            return source.getTask();
        }
    }

    /**
     * Resends a file message under its local id, resetting the retry count on forward as
     * resendTextMessage does. AUDIO, IMAGE and Other use sendFileMessageWithId, VIDEO uses
     * sendFileMessageWithId2.
     */
    @Override
    public Task<Void> resendMediaMessage(final String roomID, final Message message, File imgFile, boolean isForward) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        AttachmentType attachType = AttachmentType.fromMimeType(message.getType());
        final String sendText = this.formatActionText(attachType);
        boolean hasPeriod = !TextUtils.isEmpty(message.getMessagePeriod());
        long dateSend = message.getDateSentClient();
        if (isForward) {
            try {
                Message localMsg = RealmManager.getInstance(this.account).getMessage(message.getId());
                localMsg.setResendTimes(0);
                RealmManager.getInstance(this.account).save(localMsg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Task<QBChatMessage> task;
        switch (attachType) {
            case AUDIO:
            case IMAGE:
            case Other:
                task = this.chatService.sendFileMessageWithId(roomID, imgFile, attachType, message.getId(), dateSend <= 0L ? 0L : dateSend, hasPeriod);
                task.addOnSuccessListener(new OnSuccessListener<QBChatMessage>() {
                    @Override
                    public void onSuccess(QBChatMessage result) {
                        QuickbloxManager.this.saveMessageResult(message, result, true, false);
                        source.setResult(null);
                        QuickbloxManager.this.notifyMembersOf(sendText, roomID, result.getId());
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        ErrorLogger.getInstance().logError(QBError.Chat, e.getMessage(), "send image message");
                        source.setException(e);
                    }
                });
                break;
            case VIDEO:
                task = this.chatService.sendFileMessageWithId2(roomID, imgFile, attachType, message.getId(), dateSend <= 0L ? 0L : dateSend, hasPeriod);
                task.addOnSuccessListener(new OnSuccessListener<QBChatMessage>() {
                    @Override
                    public void onSuccess(QBChatMessage result) {
                        QuickbloxManager.this.saveMessageResult(message, result, true, false);
                        source.setResult(null);
                        QuickbloxManager.this.notifyMembersOf(sendText, roomID, result.getId());
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        ErrorLogger.getInstance().logError(QBError.Chat, e.getMessage(), "send video message");
                        source.setException(e);
                    }
                });
                break;
            default:
                break;
        }

        return source.getTask();
    }

    /**
     * Resends the sticker body under the local id and original time; a push error after completion
     * is printed and ignored.
     */
    @Override
    public Task<Void> resendStickerMessage(String roomID, Message message, boolean isForward) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        boolean hasPeriod = !TextUtils.isEmpty(message.getMessagePeriod());
        long dateSend = message.getDateSentClient();
        if (isForward) {
            try {
                Message localMsg = RealmManager.getInstance(this.account).getMessage(message.getId());
                localMsg.setResendTimes(0);
                RealmManager.getInstance(this.account).save(localMsg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final String body = message.getText();
        Task<QBChatMessage> task = this.chatService.sendStickerMessageWithId(roomID, body, message.getId(), dateSend <= 0L ? 0L : dateSend, hasPeriod);
        task.addOnSuccessListener(result -> {
            this.saveMessageResult(message, result, true, false);
            source.setResult(null);

            try {
                this.notifyMembersOf(body, roomID, result.getId());
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        });
        task.addOnFailureListener(e -> {
            ErrorLogger.getInstance().logError(QBError.Chat, e.getMessage(), "send sticker message");
            source.setException(e);
        });
        return source.getTask();
    }

    /**
     * Nothing to do for an empty externalIds. With a session, the server and the store are updated
     * after 500 ms by MarkReadRunnable. Without one, only the store is marked, after 100 ms. In
     * both cases ids are matched by externalID.
     */
    @Override
    public Task<Void> markMessagesRead(final String roomId, final Collection<String> messageIds, final Collection<String> externalIds) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (externalIds.size() == 0) {
            source.setResult(null);
            return source.getTask();
        } else {
            final String[] ids = externalIds.toArray(new String[externalIds.size()]);
            if (this.hasSession("markMessagesReaded")) {
                this.normalHandler.postDelayed(new MarkReadRunnable(roomId, messageIds, externalIds, ids, source), 500L);
            } else {
                this.normalHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RealmManager.getInstance(QuickbloxManager.this.account).markMessagesRead(roomId, ids, "externalID");
                        source.setResult(null);
                        QuickbloxManager.this.normalHandler.removeCallbacks(this);
                    }
                }, 100L);
            }

            return source.getTask();
        }
    }

    /**
     * type only names the caller; it plays no part in the checks. Example: currentUserId 42 with
     * chat logged in as 42 gives true, as 7 gives false; -1 accepts any logged-in user.
     */
    @Override
    public boolean hasSession(String type) {
        if (this.xmppConnection == null) {
            ErrorLogger.getInstance().logError(QBError.Login, "not yet login", "");
            return false;
        } else if (this.currentUserId == -1L) {
            return this.xmppConnection.isLoggedIn();
        } else {
            return this.xmppConnection.isLoggedIn() && this.xmppConnection.getUser().getId().intValue() == this.currentUserId;
        }
    }

    @Override
    public void addConnectionStateListener(ConnectionStateListener listener) {
        // Replaces the single static listener for all instances.
        QuickbloxManager.stateListener = listener;
    }

    /**
     * Loads or creates the message, then stores the start and end times on it.
     */
    @Override
    public void updateMessageTime(Message message, final long start, final long end) {
        RealmManager.getInstance(this.account).getOrCreateMessageAsync(message.getId()).addOnCompleteListener(this.executor, new OnCompleteListener<Message>() {
            @Override
            public void onComplete(Task<Message> messageTask) {
                Message msg = messageTask.getResult();
                msg.setMessageStartTime(start);
                msg.setMessageEndTime(end);
                RealmManager.getInstance(QuickbloxManager.this.account).save(msg);
            }
        });
    }

    @Override
    public void sendChatMessageOptions(QBChatMessage qbChatMessage, String dialogID, boolean isCallback, boolean isOnPause) {
        // Stores the incoming message with its send flag false and the given processing and
        // postponed flags.
        this.processChatMessageDelayed(qbChatMessage, false, isCallback, isOnPause);
    }

    @Override
    public void sendChatMessageWithFlag(final QBChatMessage qbChatMessage, final String dialogID, final boolean isCallback) {
        // After 100 ms on the high queue, the message is checked against its stored copy for
        // resending.
        this.highHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                QuickbloxManager.this.processResentMessages(Lists.newArrayList(new QBChatMessage[]{qbChatMessage}), dialogID, isCallback);
            }
        }, 100L);
    }

    @Override
    public void sendChatMessageTo(QBChatMessage qbChatMessage, String dialogID) {
        // Stores the message as sent, as the send replies are.
        this.processChatMessageDelayed(qbChatMessage, true, false, false);
    }

    @Override
    public void sendMessagesBatch(Collection<? extends QBChatMessage> qbChatMessages, String dialogId) {
        // Messages are grouped by whether their room must be refreshed before storing them.
        Iterator<Map.Entry<Boolean, Collection<QBChatMessage>>> iterator = Multimaps.index((Collection<QBChatMessage>) qbChatMessages, qbChatMessage -> !RealmManager.getInstance(this.account).isBlocked(qbChatMessage.getSenderId().intValue()) && !RealmManager.getInstance(this.account).roomExists(dialogId)).asMap().entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Boolean, Collection<QBChatMessage>> entry = iterator.next();
            if (entry.getKey()) {
                Iterator<Map.Entry<String, Collection<QBChatMessage>>> dialogIterator = Multimaps.index(entry.getValue(), QBChatMessage::getDialogId).asMap().entrySet().iterator();

                while (dialogIterator.hasNext()) {
                    Map.Entry<String, Collection<QBChatMessage>> entryQB = dialogIterator.next();
                    // Each new room is refreshed first, and its messages are stored without a
                    // notification only if the refresh succeeds.
                    this.refreshDialog(entryQB.getKey()).addOnCompleteListener(task -> {
                        Log.i("QuickbloxManager", "chatRoomDidReceiveMessage refreshQBChatDialog =" + task.isSuccessful());
                        if (task.isSuccessful()) {
                            this.processMessagesDelayed(entryQB.getValue(), false);
                        }

                    });
                }
                continue;
            }
            // Messages for stored rooms (or from blocked senders) are stored and may be notified.
            this.processMessagesDelayed(entry.getValue(), true);
        }

    }

    /**
     * Before createHandlers has run there is no queue and the batch is dropped. Otherwise it is
     * stored after 200 ms, and the badge timer restarts once the store write completes.
     */
    private void processMessagesDelayed(final Collection<? extends QBChatMessage> qbChatMessages, final boolean isNotification) {
        Handler handler = this.normalHandler;
        if (handler == null) {
            return;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the last message of the batch is notified, and only when its room is
                // stored; the room is read before the batch's store (on the realm thread) moves its date.
                QBChatMessage lastMessage = Iterables.getLast(qbChatMessages, (QBChatMessage) null);
                Room room = lastMessage == null ? null : RealmManager.getInstance(QuickbloxManager.this.account).getRoom(lastMessage.getDialogId());
                QuickbloxManager.this.processQBChatMessages(qbChatMessages, true, false, false).addOnCompleteListener(task -> {
                    QuickbloxManager.this.restartBadgeTimer();
                });
                if (!isNotification) {
                    return;
                }

                if (lastMessage == null) {
                    return;
                }

                if (room == null) {
                    return;
                }

                NotificationUtils.Companion.showMessageNotification(QuickbloxManager.this.account, lastMessage, room);
                QuickbloxManager.this.normalHandler.removeCallbacks(this);
            }
        }, 200L);
    }

    /**
     * Wipes the store only when a Me user is stored with a different id; an empty store is kept.
     */
    private void clearOnUserChange(Integer userID) {
        User user = RealmManager.getInstance(this.account).getFirstUser(FriendStatus.Me);
        if (user != null && user.getId() != userID.intValue()) {
            RealmManager.getInstance(this.account).clearAll();
        }

    }

    /**
     * Opponent ids are de-duplicated, e.g. 5, 5, 9 gives two opponents. A session is needed, and a
     * call manager with no current call; otherwise QBRTCSesstionException. The session is only
     * created and kept here; setCallState later starts it and sends the invitations.
     */
    private Task<Void> startRtcCall(String roomID, QBRTCTypes.QBConferenceType conferenceType, ConferenceType callType, int... userIds) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (userIds != null && userIds.length != 0) {
            if (!this.hasSession("rtcCreateCall")) {
                ErrorLogger.getInstance().logError(QBError.Call, "not yet login", "create rtc call");
                source.setException(new NotLoggedInException());
                return source.getTask();
            } else if (this.callManager != null && this.callManager.getCurrentSession() == null) {
                QBRTCSession call = QBRTCClient.getInstance(App.shared().getApplicationContext()).createNewSessionWithOpponents(Lists.newArrayList(Sets.newHashSet(Ints.asList(userIds))), conferenceType);
                this.callManager.setSession(call, callType);
                this.callManager.setCallTag(roomID);
                if (FeatureFlags.offlineModeEnabled) {
                    // With the offline mode flag the outgoing call is recorded with its first
                    // opponent and the current time.
                    RealmManager.getInstance(this.account).saveCallRecord(call.getSessionID(), this.getCallerId().intValue(), true, new Date());
                }

                source.setResult(null);
                return source.getTask();
            } else {
                ErrorLogger.getInstance().logError(QBError.Call, "current session not null", "create rtc call");
                source.setException(new QBRTCSesstionException());
                return source.getTask();
            }
        } else {
            source.setException(new IllegalStateException("Need user"));
            return source.getTask();
        }
    }

    @Override
    public Task<Void> inviteUsers(String roomId, Collection<Integer> userIds, boolean isVideo) {
        // Video or audio SDK type with the matching ConferenceType.
        return this.startRtcCall(roomId, isVideo ? QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO, isVideo ? ConferenceType.Video : ConferenceType.Audio, Ints.toArray(userIds));
    }

    /**
     * Starts a Mix call on the video SDK type.
     */
    @Override
    public Task<Void> callUsers(final String rtcRoomId, int... userIds) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        this.startRtcCall(rtcRoomId, QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO, ConferenceType.Mix, userIds).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // The call uses the video conference type and then has its local video turned off.
                    QuickbloxManager.this.callManager.setLocalVideoEnabled(false);
                    source.setResult(null);
                } else {
                    source.setException(task.getException());
                }

            }
        });
        return source.getTask();
    }

    /**
     * Needs a stored QuickBlox id and a created but inactive session. Starts the call with
     * "call_type" and "is_group" user info, pushes the caller and session ids to the opponents,
     * then sends an RTC request in the dialog tagged on the call.
     */
    @Override
    public void setCallState(ConferenceType callType, boolean isGroup) {
        int accountID = RealmManager.getQbUserId(this.account);
        if (accountID != 0) {
            QBRTCSession call = this.callManager.getCurrentSession();
            if (call != null && !call.isActive()) {
                call.startCall(ImmutableMap.of("call_type", callType.toString(), "is_group", String.valueOf(isGroup)));
                Map<String, String> userInfo = new HashMap<>();
                userInfo.put("key_caller_id", call.getCallerID().toString());
                userInfo.put("key_rtc_session_id", call.getSessionID());
                // The tablet layout flag sends the call push through the backend; only without it
                // does the legacy flag send a VoIP push over chat.
                if (FeatureFlags.tabletLayoutEnabled) {
                    this.chatApi.sendCallPush(String.valueOf(accountID), call.getOpponents(), userInfo);
                } else if (FeatureFlags.legacyMigrationEnabled) {
                    this.chatService.sendVoipPush(call.getOpponents(), userInfo);
                }

                String dialogId = this.callManager.getCallTag();
                String rtcSessionId = call.getSessionID();
                if (!TextUtils.isEmpty(dialogId) && !TextUtils.isEmpty(rtcSessionId)) {
                    this.chatService.sendRtcRequest(dialogId, rtcSessionId);
                }

            }
        }
    }

    /**
     * Reports whether a participant's audio is off: 0 asks about the local audio, and any other id
     * is true when its audio track is missing or disabled.
     */
    @Override
    public boolean isUserInCall(int userId) {
        if (this.callManager == null) {
            return false;
        } else if (this.callManager.getCurrentSession() == null) {
            return false;
        } else if (userId == 0) {
            return this.callManager.isAudioMuted();
        } else {
            QBRTCAudioTrack track = this.callManager.getTrackPair(Integer.valueOf(userId)).getSession();
            return track == null ? true : !track.enabled();
        }
    }

    /**
     * Creates a call manager if none exists, then moves the participant's video track to this
     * view, dropping its previous renderer. Video calls are mirrored and voice calls not, with
     * aspect-fit scaling.
     */
    @Override
    public void attachVideoView(Integer targetId, RTCVideoView rtcVideoView, boolean isVoice) {
        if (this.callManager == null) {
            this.callManager = new RtcCallSession(this.account);
        }

        com.quickblox.videochat.webrtc.view.QBRTCVideoTrack videoTrack = this.callManager.getTrackPair(targetId).getClient();
        if (videoTrack == null) {
            return;
        }

        videoTrack.removeRenderer(videoTrack.getRenderer());
        videoTrack.addRenderer(rtcVideoView);
        this.configureVideoView(rtcVideoView, !isVoice, RendererCommon.ScalingType.SCALE_ASPECT_FIT);
    }

    /**
     * requestLayout makes the new scaling and mirroring take effect on the next layout pass.
     */
    private void configureVideoView(com.quickblox.videochat.webrtc.view.QBRTCSurfaceView rtcVideoView, boolean isMirror, RendererCommon.ScalingType scalType) {
        rtcVideoView.setActivated(true);
        rtcVideoView.setScalingType(scalType);
        rtcVideoView.setMirror(isMirror);
        rtcVideoView.requestLayout();
    }

    /**
     * On the executor, the user is saved as Me when its id equals the chat user's, otherwise with
     * the given status. The cached note and contact tasks are applied. The avatar is checked only
     * when the sync succeeds, which requires an avatar file id.
     */
    private void fetchUserData(final QBUser user, final FriendStatus fromMessage) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                FriendStatus friendStatus = !user.getId().equals(QuickbloxManager.this.getCurrentUserId()) ? fromMessage : FriendStatus.Me;
                QuickbloxManager.this.syncUserFromQB(user, friendStatus, QuickbloxManager.this.noteTask, QuickbloxManager.this.contactTask).addOnSuccessListener(new OnSuccessListener<UserAccount>() {
                    @Override
                    public void onSuccess(UserAccount result) {
                        QuickbloxManager.this.downloadAvatarIfChanged(result);
                    }
                });
            }
        });
    }

    /**
     * Without a session the note is saved locally and contacts refreshed. With one, the "note"
     * setting is read, updated and written back, and updateNoteJson saves the note locally. A
     * failed read starts from an empty object.
     */
    @Override
    public Task<Void> setContactNote(final int userId, final String notes) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        RealmManager.getInstance(this.account).getOrCreateUser(Integer.valueOf(userId)).continueWithTask(this.executor, new Continuation<User, Task<JSONObject>>() {
            @Override
            public Task<JSONObject> then(Task<User> task) {
                User user = task.getResult();
                if (!QuickbloxManager.this.hasSession("setContactNote")) {
                    user.setNote(notes);
                    RealmManager.getInstance(QuickbloxManager.this.account).save(user);
                    QuickbloxManager.this.refreshContacts();
                    source.setResult(null);
                    return null;
                } else {
                    return QuickbloxManager.this.chatApi.fetchUserSetting(QuickbloxManager.this.getUserId().toString(), "note");
                }
            }
        }).continueWithTask(this.executor, new Continuation<JSONObject, Task<Void>>() {
            @Override
            public Task<Void> then(Task<JSONObject> noteTask) {
                // Set by the session-less branch, so no server write follows.
                if (source.getTask().isComplete()) {
                    return Tasks.forResult(null);
                }
                if (!noteTask.isSuccessful()) {
                    return QuickbloxManager.this.updateNoteJson(new JSONObject(), Integer.valueOf(userId), notes);
                } else {
                    return QuickbloxManager.this.updateNoteJson(noteTask.getResult(), Integer.valueOf(userId), notes);
                }
            }
        }).addOnCompleteListener(this.executor, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (!task.isSuccessful()) {
                    source.trySetException(task.getException());
                } else {
                    source.trySetResult(null);
                }

            }
        });
        return source.getTask();
    }

    @Override
    public void notifyRoomDeleted(String dialogId, int type) {
        // The type is forwarded to ChatRoomManager as is.
        this.chatService.notifyRoomDeleted(dialogId, Integer.valueOf(type));
    }

    /**
     * Maps the user id to the note and writes the object to the server. The task reflects that
     * write, and the local note is saved afterwards either way.
     */
    private Task<Void> updateNoteJson(JSONObject noteJson, final Integer userIdInt, final String noteStr) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();

        try {
            noteJson.put(userIdInt.toString(), noteStr);
        } catch (JSONException e) {
            source.setException(e);
            return source.getTask();
        }

        this.chatApi.updateUserSetting(this.getCurrentUserId().toString(), "note", noteJson).continueWithTask(this.executor, new Continuation<Void, Task<User>>() {
            @Override
            public Task<User> then(Task<Void> task) {
                if (!task.isSuccessful()) {
                    source.setException(task.getException());
                } else {
                    source.setResult(null);
                }

                return RealmManager.getInstance(QuickbloxManager.this.account).getOrCreateUser(userIdInt);
            }
        }).addOnCompleteListener(this.executor, new OnCompleteListener<User>() {
            @Override
            public void onComplete(Task<User> task) {
                User user = task.getResult();
                user.setNote(noteStr);
                RealmManager.getInstance(QuickbloxManager.this.account).save(user);
            }
        });
        return source.getTask();
    }

    /**
     * Maps the dialog id to the mute flag and writes the object to the server. Only after a
     * successful write is the stored room's notification flag set. The returned task succeeds in
     * every case once the flag is put.
     */
    private Task<Void> setRoomNotifyJson(JSONObject notifyJson, final String dialogId, final boolean mute) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();

        try {
            notifyJson.put(dialogId, mute);
        } catch (JSONException e) {
            source.setException(e);
            return source.getTask();
        }

        this.chatApi.updateUserSetting(this.getCurrentUserId().toString(), "room_notify", notifyJson).continueWithTask(this.executor, new Continuation<Void, Task<Room>>() {
            @Override
            public Task<Room> then(Task<Void> task) throws Exception {
                if (!task.isSuccessful()) {
                    throw task.getException();
                }
                return RealmManager.getInstance(QuickbloxManager.this.account).getOrCreateRoom(dialogId);
            }
        }).continueWithTask(new Continuation<Room, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Room> task) throws Exception {
                if (!task.isSuccessful()) {
                    throw task.getException();
                } else {
                    Room room = task.getResult();
                    Log.i("QuickbloxManager", "processUpdateRoomSettings room=" + room);
                    room.setAllowNotification(mute);
                    return RealmManager.getInstance(QuickbloxManager.this.account).save(room);
                }
            }
        }).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Success is set whatever the outcome, so callers such as setRoomMuted cannot see
                // a failed write.
                source.setResult(null);
            }
        });
        return source.getTask();
    }

    /**
     * Merges a server user into the store, then applies the cached note and contact rename. The
     * task fails when the user has no avatar file id, which skips the avatar step in
     * fetchUserData.
     */
    private Task<UserAccount> syncUserFromQB(final QBUser user, final FriendStatus fromMessage, final Task<JSONObject> noteTask, final Task<JSONObject> contactTask) {
        final TaskCompletionSource<UserAccount> source = new TaskCompletionSource<>();
        RealmManager.getInstance(this.account).getOrCreateUser(user.getId()).continueWithTask(this.executor, new Continuation<User, Task<JSONObject>>() {
            @Override
            public Task<JSONObject> then(Task<User> task) {
                User userFromRealm = task.getResult();
                // The stored status changes only to one with a smaller code, so a status never
                // moves to a larger code through this path.
                if (userFromRealm.getType() > fromMessage.toCode()) {
                    userFromRealm.setType(fromMessage);
                }

                // Statuses up to and including Invite clear the deleted flag.
                if (userFromRealm.getType() <= FriendStatus.Invite.toCode()) {
                    userFromRealm.setDelete(false);
                }

                userFromRealm.setName(user.getLogin());
                // The id is the display name unless the server has a full name.
                userFromRealm.setDisplayName(user.getId().toString());
                if (!TextUtils.isEmpty(user.getFullName())) {
                    userFromRealm.setDisplayName(user.getFullName());
                }

                userFromRealm.setTags(user.getTags());
                RealmManager.getInstance(QuickbloxManager.this.account).save(userFromRealm);
                if (user.getFileId() == null) {
                    Exception e = new Exception("Don't need to download blob");
                    source.setException(e);
                } else {
                    source.setResult(new UserAccount(user, userFromRealm));
                }

                // A contact that is flagged deleted is removed again on the server, one side only
                // and without actions.
                if (userFromRealm.getType() == FriendStatus.Contact.toCode() && userFromRealm.isDelete()) {
                    QuickbloxManager.this.removeContact(Long.valueOf(userFromRealm.getId()).intValue(), false, null);
                }

                // A missing or failed note fetch returns null, so the next step gets an
                // unsuccessful task and applies no note.
                return noteTask != null && noteTask.isSuccessful() ? noteTask : null;
            }
        }).continueWithTask(this.executor, new NoteSyncContinuation(user, contactTask)).addOnSuccessListener(this.executor, new OnSuccessListener<JSONObject>() {
            @Override
            public void onSuccess(final JSONObject contactJson) {
                // Reached only with a successful contact task; a user without an entry keeps the
                // current rename.
                if (!contactJson.isNull(user.getId().toString())) {
                    RealmManager.getInstance(QuickbloxManager.this.account).getOrCreateUser(user.getId()).addOnCompleteListener(QuickbloxManager.this.executor, new OnCompleteListener<User>() {
                        @Override
                        public void onComplete(Task<User> task) {
                            User userRealm = task.getResult();

                            try {
                                userRealm.setRename(contactJson.getString(user.getId().toString()));
                                RealmManager.getInstance(QuickbloxManager.this.account).save(userRealm);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }

            }
        });
        return source.getTask();
    }

    /**
     * Downloads when the server's file id differs from the stored one, or a stored avatar path
     * points to a missing file. Example: stored 12 and server 15 downloads; the same ids with the
     * file present do not.
     */
    private void downloadAvatarIfChanged(UserAccount userAccount) {
        QBUser qbUser = userAccount.getQbUser();
        User userRealm = userAccount.getUser();
        boolean needDownload = !qbUser.getFileId().equals(userRealm.getBlobID());
        // An empty avatar path does not count as deleted; only a set path whose file is gone does.
        boolean isLocalDeleted = !(TextUtils.isEmpty(userRealm.getAvatar()) || (new File(userRealm.getAvatar())).exists());
        if (needDownload || isLocalDeleted) {
            final Integer fileId = qbUser.getFileId();
            final Integer userId = qbUser.getId();
            BlobDownloader.downloadBlob(String.valueOf(fileId)).addOnSuccessListener(this.executor, new OnSuccessListener<QBBlob>() {
                @Override
                public void onSuccess(QBBlob result) {
                    boolean isPublic = result.getPublicProperty();
                    String uid = result.getUid();
                    // Public blobs use the public URL form, others the private one.
                    String imageLink = isPublic ? QBFile.getPublicUrlForUID(uid) : QBFile.getPrivateUrlForUID(uid);
                    (new DownloadTask(new DownloadTask.DownloadCallback() {
                        @Override
                        public void onSuccess(File imgFile) {
                            if (imgFile == null) {
                                return;
                            }

                            final String imagePath = imgFile.getAbsolutePath();
                            RealmManager.getInstance(QuickbloxManager.this.account).getOrCreateUser(userId).addOnCompleteListener(QuickbloxManager.this.executor, new OnCompleteListener<User>() {
                                @Override
                                public void onComplete(Task<User> task) {
                                    User user = task.getResult();
                                    user.setBlobID(fileId);
                                    user.setAvatar(imagePath);
                                    RealmManager.getInstance(QuickbloxManager.this.account).save(user);
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                        }
                    })).execute(new String[]{imageLink});
                }
            });
        }

    }

    private void setSyncState(SyncState state) {
        this.syncState = state;
        // Each change is posted to EventObserver.
        EventObserver.shared().post(this.syncState);
    }

    /**
     * Fetches the dialogs' occupants as Members first. On the first sync it then walks the dialogs
     * from the last index to 0, syncing each room and its messages, then resends failed messages.
     */
    private void processDialogs(final List<QBChatDialog> dialogs, final boolean isFirstSync) {
        this.createRoomsFromDialogs(dialogs).addOnCompleteListener(this.executor, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (!isFirstSync) {
                    return;
                }

                // Dialogs are synced one by one from the last, then failed messages are resent.
                QuickbloxManager.this.lowHandler.postDelayed(new Runnable() {
                    // Counts down from the last index: 3 dialogs give steps 2, 1 and 0, each 500
                    // ms after the previous one finishes, then the resend.
                    int index = dialogs.size() - 1;

                    private void doResend() {
                        Log.i("QuickbloxManager", "processQBChatDialogs Runnable doResend");
                        QuickbloxManager.this.resendFailedMessages().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> resendTask) {
                                finish();
                            }
                        });
                    }

                    @Override
                    public void run() {
                        // With an empty dialog list the index starts at -1, and failed messages are
                        // resent at once.
                        if (this.index >= 0 && this.index < dialogs.size()) {
                            try {
                                this.syncDialog(dialogs.get(this.index));
                            } catch (IndexOutOfBoundsException e) {
                            }

                        } else if (this.index < 0) {
                            this.doResend();
                        }
                    }

                    private void syncDialog(final QBChatDialog qbChatDialog) {
                        QuickbloxManager.this.syncRoomFromDialog(qbChatDialog).addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> dialogTask) {
                                // Messages are loaded against the dialog's updated time before the
                                // next step is scheduled.
                                QuickbloxManager.this.syncRoomMessages(dialogTask.getResult(), qbChatDialog.getUpdatedAt());
                                advance();
                            }
                        });
                    }

                    private void advance() {
                        --this.index;
                        if (this.index < 0) {
                            this.doResend();
                        } else {
                            QuickbloxManager.this.lowHandler.postDelayed(this, 500L);
                        }

                    }

                    private void finish() {
                        Log.i("QuickbloxManager", "processQBChatDialogs Runnable Finish");
                        // Drops this runnable from the low queue in case a repost is still
                        // waiting.
                        QuickbloxManager.this.lowHandler.removeCallbacks(this);
                    }
                }, 500L);
            }
        });
    }

    /**
     * Completes with the room id once the room row is saved. The occupant links, notification flag
     * and photo are applied afterwards on the executor.
     */
    private Task<String> syncRoomFromDialog(final QBChatDialog dialog) {
        final TaskCompletionSource<String> source = new TaskCompletionSource<>();
        final String dialogId = dialog.getDialogId();
        RealmManager.getInstance(this.account).getOrCreateRoom(dialogId).continueWithTask(this.executor, new Continuation<Room, Task<JSONObject>>() {
            @Override
            public Task<JSONObject> then(Task<Room> task) {
                final Room room = task.getResult();
                room.setJid(dialog.getRoomJid());
                room.setName(dialog.getName());
                room.setCreater(dialog.getUserId().intValue());
                room.setRoomType(dialog.getType().toString());
                // An existing room date is kept; a new room takes the dialog's updated time, or
                // its creation time.
                if (room.getDate() == null) {
                    room.setDate(dialog.getUpdatedAt() != null ? dialog.getUpdatedAt() : dialog.getCreatedAt());
                }

                // A new room's delete date is now; processQBChatMessages skips messages sent
                // before it, so such a room takes only messages from this moment on.
                if (room.getDeleteDate() <= 0L) {
                    room.setDeleteDate(System.currentTimeMillis());
                }

                // The room is marked deleted when the dialog's user id is not among its occupants.
                if (!dialog.getOccupants().contains(dialog.getUserId())) {
                    room.setDelete(true);
                }

                QBBaseCustomObject customData = dialog.getCustomData();
                if (customData != null) {
                    Boolean allowAddFriends = customData.getBoolean("room_allow_add_friends");
                    if (allowAddFriends != null) {
                        room.setAllowAddFriends(allowAddFriends);
                    }

                    Boolean allowInvite = customData.getBoolean("room_allow_invite");
                    if (allowInvite != null) {
                        room.setAllowInvite(allowInvite);
                    }

                    Boolean forbidsTalking = customData.getBoolean("room_forbids_talking");
                    if (forbidsTalking != null) {
                        room.setForbidsTalking(forbidsTalking);
                    }
                }

                Log.i("QuickbloxManager", "processQBChatDialog Occupants=" + dialog.getOccupants());
                // In a two-person dialog the room is named after the other user, if that user is
                // already stored.
                if (dialog.getOccupants().size() == 2 && QuickbloxManager.this.xmppConnection.getUser() != null) {
                    Integer[] userIds = Iterables.toArray(Collections2.filter(dialog.getOccupants(), new Predicate<Integer>() {
                        @Override
                        public boolean apply(Integer occupant) {
                            return occupant.compareTo(QuickbloxManager.this.getUserId()) != 0;
                        }
                    }), Integer.class);
                    List<User> optionUser = RealmManager.getInstance(QuickbloxManager.this.account).findUsers(userIds);
                    if (optionUser.size() > 0) {
                        room.setName(optionUser.get(0).getName());
                    }
                }

                for (Integer occupant : dialog.getOccupants()) {
                    RealmManager.getInstance(QuickbloxManager.this.account).getOrCreateUser(occupant).addOnCompleteListener(QuickbloxManager.this.executor, new OnCompleteListener<User>() {
                        @Override
                        public void onComplete(Task<User> userTask) {
                            User user = userTask.getResult();
                            // Users not yet classified become Members, and each occupant is linked
                            // to the room once.
                            if (user.getType() == FriendStatus.UnKnown.toCode()) {
                                user.setType(FriendStatus.Member);
                                RealmManager.getInstance(QuickbloxManager.this.account).save(user);
                            }

                            if (!room.getOccupants().contains(user)) {
                                room.addOccupant(user);
                                RealmManager.getInstance(QuickbloxManager.this.account).save(room);
                            }

                        }
                    });
                }

                RealmManager.getInstance(QuickbloxManager.this.account).save(room).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> roomTask) {
                        source.setResult(room.getId());
                    }
                });
                return QuickbloxManager.this.chatApi.fetchUserSetting(QuickbloxManager.this.getUserId().toString(), "room_notify");
            }
        }).continueWithTask(this.executor, new Continuation<JSONObject, Task<Room>>() {
            @Override
            public Task<Room> then(final Task<JSONObject> jsonTask) {
                RealmManager.getInstance(QuickbloxManager.this.account).getOrCreateRoom(dialogId).addOnCompleteListener(QuickbloxManager.this.executor, new OnCompleteListener<Room>() {
                    @Override
                    public void onComplete(Task<Room> task) {
                        Room room = task.getResult();
                        // A missing entry means notifications are allowed; a failed fetch leaves
                        // the flag as stored.
                        if (jsonTask.isSuccessful()) {
                            JSONObject result = jsonTask.getResult();
                            if (!result.isNull(room.getId())) {
                                try {
                                    room.setAllowNotification(result.getBoolean(dialogId));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                room.setAllowNotification(true);
                            }

                            RealmManager.getInstance(QuickbloxManager.this.account).save(room);
                        }

                    }
                });
                return RealmManager.getInstance(QuickbloxManager.this.account).getOrCreateRoom(dialogId);
            }
        }).addOnCompleteListener(new com.tellanix.uim.quickblox.RoomPhotoListener(this, dialog));
        return source.getTask();
    }

    /**
     * Times are compared in seconds. Nothing is loaded when the stored update date is not older
     * than the dialog's (e.g. 1200 against 1200) or predates the app install. Otherwise loading
     * starts from the update date, or from the room date when none is stored.
     */
    private void syncRoomMessages(String qbChatID, Date updateAt) {
        try {
            RealmQuery<Room> query = RealmManager.getInstance(this.account).rooms().where();
            query.equalTo("id", qbChatID);
            Room room = query.findFirst();
            if (room == null) {
                return;
            }

            long updateAtDate;
            if (room.getUpdateDate() != null) {
                updateAtDate = room.getUpdateDate().getTime() / 1000L;
                if (updateAtDate >= updateAt.getTime() / 1000L || updateAtDate < App.shared().getInstallTime() / 1000L) {
                    return;
                }
            } else {
                updateAtDate = room.getDate().getTime() / 1000L;
            }
            this.loadRoomMessages(qbChatID, updateAtDate, 0);
        } catch (NullPointerException e) {
            MediaFileUtils.consume(e.getLocalizedMessage());
        }

    }

    /**
     * Loads one page (skip 0) of messages since the given second. After 200 ms, messages newer
     * than that second and not yet read by the own user are stored, and the room's update date is
     * set to now.
     */
    private void loadRoomMessages(final String qbChatID, final long since, int skipPage) {
        this.chatService.loadMessages(qbChatID, since, skipPage).addOnSuccessListener(new OnSuccessListener<AsyncResult<List<QBChatMessage>>>() {
            @Override
            public void onSuccess(AsyncResult<List<QBChatMessage>> result) {
                final List<QBChatMessage> messages = result.value;
                messages.size();
                QuickbloxManager.this.lowHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final Integer ownerID = QuickbloxManager.this.getUserId();
                        Collection<QBChatMessage> newMessages = Collections2.filter(messages, new Predicate<QBChatMessage>() {
                            @Override
                            public boolean apply(QBChatMessage qbChatMessage) {
                                return !(QuickbloxManager.this.getMessageDate(qbChatMessage).getTime() / 1000L <= since || qbChatMessage.getReadIds().contains(ownerID));
                            }
                        });
                        QuickbloxManager.this.processQBChatMessages(newMessages, true, false, false);
                        RealmManager.getInstance(QuickbloxManager.this.account).setRoomUpdateDate(qbChatID, new Date(System.currentTimeMillis()));
                        QuickbloxManager.this.lowHandler.removeCallbacks(this);
                    }
                }, 200L);
            }
        });
    }

    /**
     * Turns server messages into stored ones and returns the task of the batch save. Attachments
     * are linked only after that save completes.
     */
    private Task<Void> processQBChatMessages(Collection<? extends QBChatMessage> qbChatMessages, boolean isSend, boolean isProcessing, boolean postpone) {
        List<RoomMessageHolder> messageRealmList = new ArrayList<>();
        List<Runnable> attachmentSaves = new ArrayList<>();

        for (QBChatMessage dbChatMessage : qbChatMessages) {
            long timeStamp = dbChatMessage.getDateSent() * 1000L;
            Room room = RealmManager.getInstance(this.account).getRoom(dbChatMessage.getDialogId());
            // The delete date is cut to whole seconds, e.g. 1234567 ms becomes 1234000, to match
            // the seconds of date_sent.
            if (room != null && timeStamp < room.getDeleteDate() / 1000L * 1000L) {
                continue;
            }

            MessageType messageType;
            // A message without a "type" property is text; unknown types are skipped.
            if (dbChatMessage.getPropertyNames().contains("type")) {
                messageType = MessageType.fromString((String) dbChatMessage.getProperty("type"));
            } else {
                messageType = MessageType.Text;
            }

            if (messageType == MessageType.UnKnown) {
                continue;
            }

            // The "uuid" property links a reply to the local message sent under that id; otherwise
            // the server id is used.
            String udid = dbChatMessage.getPropertyNames().contains("uuid") ? (String) dbChatMessage.getProperty("uuid") : dbChatMessage.getId();
            Message message = RealmManager.getInstance(this.account).getMessage(udid);
            Log.i("QuickbloxManager", "processQBChatMessage qbMessageID =" + dbChatMessage.getId());
            Date updateAt = this.getMessageDate(dbChatMessage);
            // Skipped when the stored copy is sent and newer, when it is sent and already perused,
            // or when someone else sent it and it already has two or more reads.
            if (message.getUpdateAt() != null && message.getUpdateAt().compareTo(updateAt) > 0 && message.isSend()
                    || message.isPerused() && message.isSend()
                    || message.getReads() >= 2 && dbChatMessage.getSenderId().compareTo(this.getUserId()) != 0) {
                continue;
            }

            message.setUpdateAt(updateAt);
            message.setExternalID(dbChatMessage.getId());
            if (!TextUtils.isEmpty(dbChatMessage.getBody())) {
                message.setText(dbChatMessage.getBody());
            }

            message.setType(messageType.toString());
            message.setSenderID(dbChatMessage.getSenderId().intValue());
            message.setDate(new Date(timeStamp));
            Log.i("QuickbloxManager", "processQBChatMessage Property =" + dbChatMessage.getProperties());
            // A resource path is taken only while the local one is empty, so a sender's own file
            // path is not replaced.
            if (!TextUtils.isEmpty((String) dbChatMessage.getProperty("resource_path")) && TextUtils.isEmpty(message.getResource())) {
                message.setResource((String) dbChatMessage.getProperty("resource_path"));
            }

            if (!TextUtils.isEmpty((String) dbChatMessage.getProperty("knocks"))) {
                message.setKnocks(((String) dbChatMessage.getProperty("knocks")).split(","));
            }

            message.setThumbnail((String) dbChatMessage.getProperty("thumbnail_path"));
            // Example: read ids [3] for sender 5 give 2 reads, because the sender counts as a
            // reader.
            message.setReads(dbChatMessage.getReadIds().size());
            // Its sender has read it: a message that arrives live carries no read ids.
            if (!dbChatMessage.getReadIds().contains(dbChatMessage.getSenderId())) message.setReads(message.getReads() + 1);
            // Perused means at least two read ids including the own user.
            message.setPerused(dbChatMessage.getReadIds().size() >= 2 && dbChatMessage.getReadIds().contains(this.getUserId()));
            if (dbChatMessage.getPropertyNames().contains("date_sent_client")) {
                // The client send time arrives as a string of milliseconds; without it the server
                // time is used.
                message.setDateSentClient(Long.parseLong((String) dbChatMessage.getProperty("date_sent_client")));
            } else {
                message.setDateSentClient(timeStamp);
            }

            if (messageType == MessageType.Url && dbChatMessage.getPropertyNames().contains("title")) {
                message.setTitle((String) dbChatMessage.getProperty("title"));
            } else if (messageType == MessageType.WebViewApp) {
                Collection<String> propertyNames = dbChatMessage.getPropertyNames();
                if (propertyNames.contains("title")) {
                    message.setTitle((String) dbChatMessage.getProperty("title"));
                }

                if (propertyNames.contains("webview_url")) {
                    message.setWebviewUrl((String) dbChatMessage.getProperty("webview_url"));
                }

                if (propertyNames.contains("icon_url")) {
                    message.setIconUrl((String) dbChatMessage.getProperty("icon_url"));
                }

                if (propertyNames.contains("background_color")) {
                    message.setBackgroundColor((String) dbChatMessage.getProperty("background_color"));
                }

                if (propertyNames.contains("font_color")) {
                    message.setFontColor((String) dbChatMessage.getProperty("font_color"));
                }

                if (propertyNames.contains("webviewAppName")) {
                    message.setWebviewAppName((String) dbChatMessage.getProperty("webviewAppName"));
                }
            } else if (messageType == MessageType.Other && dbChatMessage.getPropertyNames().contains("title")) {
                message.setTitle((String) dbChatMessage.getProperty("title"));
            }

            if (dbChatMessage.getPropertyNames().contains("time_limit")) {
                // A present but empty time limit becomes "30".
                message.setMessagePeriod(TextUtils.isEmpty((String) dbChatMessage.getProperty("time_limit")) ? "30" : (String) dbChatMessage.getProperty("time_limit"));
            }

            if (dbChatMessage.getPropertyNames().contains("media_data")) {
                message.setMediaData((String) dbChatMessage.getProperty("media_data"));
            }

            // Text with neither text nor title is shown as "null" when the status bar is shown,
            // and flagged deleted otherwise.
            if (messageType == MessageType.Text && TextUtils.isEmpty(message.getText()) && TextUtils.isEmpty(message.getTitle())) {
                if (App.shared().showStatusBar()) {
                    message.setText("null");
                } else {
                    message.setDelete(true);
                }
            }

            message.setSend(isSend);
            message.setPreparing(isProcessing);
            message.setPostponed(postpone);
            messageRealmList.add(new RoomMessageHolder(message, dbChatMessage.getDialogId()));
            // saveAttachments runs once the batch below is stored, so that the batch's copy (read
            // before the attachment step links an attachment) does not unlink it. When attachments or media data
            // exist, it also saves the message on its own. The local save of a message still uploading
            // (isProcessing) leaves it to the send's own processing: a fast upload's reply is on the
            // message by then, and two fetches raced (the later copy took the downloaded path off).
            if (!isProcessing) attachmentSaves.add(() -> this.saveAttachments(message, dbChatMessage.getAttachments()));
        }

        return RealmManager.getInstance(this.account).saveMessages(messageRealmList).addOnCompleteListener(this.executor, task -> {
            for (Runnable attachmentSave : attachmentSaves) attachmentSave.run();
        });
    }

    /**
     * Stores the single message after 100 ms on the high queue.
     */
    private void processChatMessageDelayed(final QBChatMessage qbChatMessage, final boolean isSend, final boolean isPerparing, final boolean postpone) {
        this.highHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                QuickbloxManager.this.processQBChatMessages(Lists.newArrayList(new QBChatMessage[]{qbChatMessage}), isSend, isPerparing, postpone);
                QuickbloxManager.this.highHandler.removeCallbacks(this);
            }
        }, 100L);
    }

    /**
     * Only for a stored room. A sent message's stored copy, if unsent and retried fewer than 3
     * times, is resent: text through sendTextToServer, other types through processMessages.
     * Example: 2 retries allow one more resend, making 3; after that none.
     */
    private void processResentMessages(Collection<QBChatMessage> qbChatMessages, String qbChatID, boolean isPostponed) {
        RealmQuery<Room> query = RealmManager.getInstance(this.account).rooms().where();
        query.equalTo("id", qbChatID);
        if (query.findFirst() == null) {
            return;
        }

        List<RoomMessageHolder> messageRealmList = new ArrayList<>();

        for (QBChatMessage dbChatMessage : qbChatMessages) {
            String udid;
            if (dbChatMessage.getPropertyNames().contains("uuid")) {
                udid = (String) dbChatMessage.getProperty("uuid");
            } else {
                udid = dbChatMessage.getId();
            }

            Message message = RealmManager.getInstance(this.account).getMessage(udid);
            if (!TextUtils.isEmpty(udid) && message != null && !TextUtils.isEmpty(message.getExternalID()) && message.getSenderID() > 0L) {
                if (message.getType().equals(MessageType.Text.toString()) && !message.isSend() && message.getResendTimes() < 3) {
                    this.chatService.sendTextToServer(dbChatMessage, dbChatMessage.getDialogId());
                    message.addResendTimes();
                } else if (!message.isSend() && !message.isPreparing() && message.getResendTimes() < 3) {
                    message.addResendTimes();
                    this.processMessages(Collections.nCopies(1, message), qbChatID);
                }

                // All listed messages are saved again in one batch with the postponed flag, and
                // their attachments handled.
                message.setPostponed(isPostponed);
                messageRealmList.add(new RoomMessageHolder(message, dbChatMessage.getDialogId()));
                this.saveAttachments(message, dbChatMessage.getAttachments());
            }
        }

        RealmManager.getInstance(this.account).saveMessages(messageRealmList);
    }

    /**
     * Each server attachment is linked and fetched in turn, so with several the message keeps the
     * last id. Without attachments, the "uuid" in the message's media data is used as the id.
     */
    private void saveAttachments(final Message message, Collection<QBAttachment> qbAttachments) {
        if (qbAttachments != null && qbAttachments.size() != 0) {
            for (QBAttachment qbAttachment : qbAttachments) {
                message.setAttachmentID(qbAttachment.getId());
                RealmManager.getInstance(this.account).save(message);
                this.fetchAttachment(message, qbAttachment.getId(), qbAttachment.getType(), false);
            }
        } else if (!TextUtils.isEmpty(message.getMediaData())) {
            try {
                JSONObject mediaData = new JSONObject(message.getMediaData());
                message.setAttachmentID(mediaData.optString("uuid"));
                RealmManager.getInstance(this.account).save(message);
                this.fetchAttachment(message, mediaData.optString("uuid"), message.getType(), false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Resolves the attachment record, then starts its download. The task succeeds once the
     * download starts, not when it finishes. Messages without media data use the blob lookup path.
     */
    private Task<Void> fetchAttachment(final Message message, String attachmentId, String fileType, boolean isResend) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        this.resolveAttachment(message.getId(), attachmentId, fileType, isResend).addOnCompleteListener(new OnCompleteListener<Attachment>() {
            @Override
            public void onComplete(Task<Attachment> task) {
                if (task.getException() != null) {
                    source.setException(task.getException());
                    return;
                }

                QuickbloxManager.this.downloadAttachmentBlob(message, task.getResult(), TextUtils.isEmpty(message.getMediaData()));
                source.setResult(null);
            }
        });
        return source.getTask();
    }

    /**
     * Fails when the file is already on disk (unless forced), or when the message already holds
     * this attachment (unless forced). Otherwise the attachment replaces the message's attachments
     * and the message is marked downloading.
     */
    private Task<Attachment> resolveAttachment(final String messageId, String attachmentId, final String fileType, final boolean isForce) {
        final TaskCompletionSource<Attachment> source = new TaskCompletionSource<>();
        RealmManager.getInstance(this.account).getOrCreateAttachment(attachmentId).continueWith(this.executor, new Continuation<Attachment, Attachment>() {
            @Override
            public Attachment then(Task<Attachment> recordAttachment) {
                Attachment attachment = recordAttachment.getResult();
                attachment.setType(fileType);
                // An existing downloaded file is kept unless isForce asks for a fresh download.
                if (attachment.getAbsolutePath() != null && (new File(attachment.getAbsolutePath())).exists() && !isForce) {
                    RealmManager.getInstance(QuickbloxManager.this.account).save(attachment);
                    Exception e = new Exception("Don't need to download blob");
                    source.setException(e);
                    return null;
                } else {
                    RealmManager.getInstance(QuickbloxManager.this.account).save(attachment);
                    return attachment;
                }
            }
        }).addOnCompleteListener(this.executor, new OnCompleteListener<Attachment>() {
            @Override
            public void onComplete(Task<Attachment> task) {
                final Attachment attachment = task.getResult();
                RealmManager.getInstance(QuickbloxManager.this.account).getOrCreateMessageAsync(messageId).addOnCompleteListener(QuickbloxManager.this.executor, new OnCompleteListener<Message>() {
                    @Override
                    public void onComplete(Task<Message> messageRecord) {
                        Message messageRealm = messageRecord.getResult();
                        if (messageRealm.getAttachments().contains(attachment) && !isForce || source.getTask().getException() != null) {
                            if (source.getTask().getException() == null) {
                                source.setException(new Exception("Don't need to download"));
                            }
                        } else {
                            messageRealm.getAttachments().clear();
                            messageRealm.addAttachments(attachment);
                            messageRealm.setDownloading(true);
                            RealmManager.getInstance(QuickbloxManager.this.account).save(messageRealm);
                            source.setResult(attachment);
                        }

                    }
                });
            }
        });
        return source.getTask();
    }

    /**
     * isResent true looks up the blob and builds its public or private URL, and a failed lookup
     * clears downloading and counts a failure. Otherwise the media data URLs are used: the preview
     * first (only for messages dated after install), then the full file.
     */
    private void downloadAttachmentBlob(final Message message, final Attachment attachment, boolean isResent) {
        final String localId = message.getId();
        if (isResent) {
            Task<QBBlob> retTask = BlobDownloader.downloadBlob(attachment.getId());
            retTask.addOnSuccessListener(this.executor, new OnSuccessListener<QBBlob>() {
                @Override
                public void onSuccess(QBBlob result) {
                    boolean isPublic = result.getPublicProperty();
                    String uid = result.getUid();
                    String imageLink = isPublic ? QBFile.getPublicUrlForUID(uid) : QBFile.getPrivateUrlForUID(uid);
                    QuickbloxManager.this.downloadAttachmentFile(message.getId(), attachment, imageLink, false);
                }
            });
            retTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Message sub = RealmManager.getInstance(QuickbloxManager.this.account).getMessage(localId);
                    sub.setDownloading(false);
                    sub.setDownloadFailedTimes(sub.getDownloadFailedTimes() + 1);
                    RealmManager.getInstance(QuickbloxManager.this.account).save(sub);
                }
            });
        } else {
            try {
                JSONObject mediaData = new JSONObject(message.getMediaData());
                if (message.getDate().getTime() > App.shared().getInstallTime() && !TextUtils.isEmpty(mediaData.optString("url_preview"))) {
                    Log.i("QuickbloxManager", "processQBAttachmentBlob url_preview= " + mediaData.optString("url_preview"));
                    this.downloadAttachmentFile(localId, attachment, mediaData.optString("url_preview"), true);
                }

                this.downloadAttachmentFile(localId, attachment, mediaData.optString("url"), false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private void downloadAttachmentFile(final String messageID, final Attachment attachment, String fileLink, final boolean isPreview) {
        (new DownloadTask(new DownloadTask.DownloadCallback() {
            @Override
            public void onSuccess(File imgFile) {
                // The downloading flag is cleared before the file is read.
                Message done = RealmManager.getInstance(QuickbloxManager.this.account).getMessage(messageID);
                done.setDownloading(false);
                RealmManager.getInstance(QuickbloxManager.this.account).save(done);
                if (imgFile == null) {
                    return;
                }

                // Only the image bounds are decoded. When ImageUtils.isRotated reports the file
                // rotated, width and height are swapped, e.g. 4000×3000 is stored as 3000×4000.
                if (MessageType.fromString(attachment.getType()) == MessageType.Image) {
                    boolean isRotated = ImageUtils.isRotated(imgFile);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    options.inSampleSize = 100;
                    BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
                    attachment.setWidth(isRotated ? options.outHeight : options.outWidth);
                    attachment.setHeight(isRotated ? options.outWidth : options.outHeight);
                }

                // A preview fills the preview path, the full file the main path. Each completion
                // clears downloading, so the preview may clear it before the full file arrives.
                if (isPreview) {
                    attachment.setPreviewAbsolutePath(imgFile.getAbsolutePath());
                } else {
                    attachment.setAbsolutePath(imgFile.getAbsolutePath());
                }

                RealmManager.getInstance(QuickbloxManager.this.account).save(attachment);
            }

            @Override
            public void onFailure() {
                // Each failed download counts once, so the preview and the full file can count
                // twice.
                Message sub = RealmManager.getInstance(QuickbloxManager.this.account).getMessage(messageID);
                sub.setDownloading(false);
                sub.setDownloadFailedTimes(sub.getDownloadFailedTimes() + 1);
                RealmManager.getInstance(QuickbloxManager.this.account).save(sub);
            }
        })).execute(new String[]{fileLink});
    }

    /**
     * The reply is stored through processChatMessageDelayed; the local copy is found by the
     * reply's "uuid" property or its id.
     */
    public void saveMessageResult(Message sendingMessage, QBChatMessage result, boolean isSend, boolean isPerpairing) {
        this.processChatMessageDelayed(result, isSend, isPerpairing, false);
    }

    @Override
    public void handleInvitations(List<QBUser> invites) {
        // With auto accept each invite is confirmed; otherwise the inviting users are saved with
        // Invite status.
        if (App.shared().isAutoAccept()) {
            for (QBUser inviteUser : invites) {
                this.confirmInvite(inviteUser.getId().intValue());
            }
        } else {
            this.saveQBUsers(invites, FriendStatus.Invite);
        }

    }

    @Override
    public void onContactResponse(Integer userId, final boolean isAccept, String responseText) {
        // The user's online flag takes the accept value.
        RealmManager.getInstance(this.account).getOrCreateUser(userId).addOnCompleteListener(this.executor, new OnCompleteListener<User>() {
            @Override
            public void onComplete(Task<User> task) {
                task.getResult().setOnline(isAccept);
            }
        });
    }

    @Override
    public void onContactListChanged(Collection<Integer> toAdd, Collection<Integer> toRemove) {
        // Each id in toRemove changes from Contact to Member status.
        RealmManager.getInstance(this.account).changeUserStatus(FriendStatus.Contact, FriendStatus.Member, Iterables.toArray(toRemove, Integer.class), true);
    }

    /**
     * Needs a sender and a recipient. The action comes from "notification_type", the room from
     * "_dialogId" or "_id" (else empty), and a message from oneself has the same sender and
     * recipient.
     */
    @Override
    public void sendChatMessage(QBChatMessage systemMessage) {
        if (systemMessage != null && systemMessage.getSenderId() != null && systemMessage.getRecipientId() != null) {
            ChatAction action = ChatAction.fromString(systemMessage.getProperty("notification_type").toString());
            boolean isMySelf = systemMessage.getSenderId().compareTo(systemMessage.getRecipientId()) == 0;
            String roomID;
            if (systemMessage.getPropertyNames().contains("_dialogId")) {
                roomID = systemMessage.getProperty("_dialogId").toString();
            } else if (systemMessage.getPropertyNames().contains("_id")) {
                roomID = systemMessage.getProperty("_id").toString();
            } else {
                roomID = "";
            }

            boolean existDialog = this.chatService.hasDialog(roomID);
            switch (action) {
                case CreateRoom: {
                    final String qbChatID = roomID;
                    // The dialog refresh runs on the low queue.
                    this.lowHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            QuickbloxManager.this.refreshDialog(qbChatID);
                        }
                    });
                    break;
                }
                case DeleteRoom: {
                    Log.i("QuickbloxManager", "chatDidReceiveSystemMessage DeleteRoom");
                    // Only dialogs that ChatRoomManager knows are handled.
                    if (!existDialog) {
                        break;
                    }

                    // With an action id, the listed rooms are deleted and the action acknowledged;
                    // if the open room is among them while the app is active, the UI returns to
                    // the chat list.
                    if (systemMessage.getPropertyNames().contains("actionID")) {
                        Log.i("QuickbloxManager", "chatDidReceiveSystemMessage roomIDs=" + systemMessage.getProperty("_dialogId").toString().split(","));
                        String actionID = systemMessage.getProperty("actionID").toString();
                        String[] idStrs = systemMessage.getProperty("_dialogId").toString().split(",");
                        Collection<String> roomIDs = Lists.newArrayList(idStrs);
                        if (App.isAppActive && roomIDs.contains(this.getCurrentRoomId())) {
                            Log.i("QuickbloxManager", "chatDidReceiveSystemMessage DeleteRoom  currentRoomID");
                            BroadcastUtils.broadcastChatListReturn();
                        }

                        this.deleteRoomsWithActions(idStrs, Lists.newArrayList(new String[]{actionID}));
                        break;
                    }

                    // A self-sent delete drops the dialog and the stored room; from another user
                    // it only removes that sender from the room.
                    if (isMySelf) {
                        Log.i("QuickbloxManager", "chatDidReceiveSystemMessage isMySelf roomID=" + roomID);
                        this.chatService.removeDialog(roomID);
                        RealmManager.getInstance(this.account).deleteRooms(new String[]{roomID});
                        break;
                    }

                    Log.i("QuickbloxManager", "chatDidReceiveSystemMessage deleteOccupant roomID=" + roomID + "  Occupant= " + systemMessage.getSenderId());
                    RealmManager.getInstance(this.account).removeOccupant(roomID, systemMessage.getSenderId());
                    break;
                }
                case UpdateRoom:
                    Log.i("QuickbloxManager", "chatDidReceiveSystemMessage UpdateRoom");
                    this.refreshDialog(roomID);
                    break;
                case PerusedMessage:
                    // Read marks from others only: "uuid" ids match the local "id" field, "_msgId"
                    // ids match "externalID"; both are comma-separated.
                    if (!isMySelf && (systemMessage.getPropertyNames().contains("_msgId") || systemMessage.getPropertyNames().contains("uuid"))) {
                        try {
                            String keyPath;
                            String[] idStrs;
                            if (systemMessage.getPropertyNames().contains("uuid")) {
                                keyPath = "id";
                                idStrs = systemMessage.getProperty("uuid").toString().split(",");
                            } else {
                                keyPath = "externalID";
                                idStrs = systemMessage.getProperty("_msgId").toString().split(",");
                            }

                            this.markMessagesReadDelayed(roomID, idStrs, keyPath);
                        } catch (NullPointerException e) {
                        }
                    }
                    break;
                case DeleteMessage:
                    // Message deletes with an action id also acknowledge the action.
                    if (systemMessage.getProperty("_msgId") != null && !TextUtils.isEmpty(systemMessage.getProperty("_msgId").toString())) {
                        String[] idStrs = systemMessage.getProperty("_msgId").toString().split(",");
                        if (systemMessage.getPropertyNames().contains("actionID")) {
                            this.removeRoomsLocally(idStrs, Lists.newArrayList(new String[]{systemMessage.getProperty("actionID").toString()}));
                            break;
                        }
                        this.removeRoomsLocally(idStrs, null);
                    }
                    break;
                case RequestRTC: {
                    // Tells the UI whether the peer's video is on, taken from "rtc_video_state".
                    if (!systemMessage.getPropertyNames().contains("rtc_video_state")) {
                        break;
                    }

                    boolean enable = Boolean.valueOf(systemMessage.getProperty("rtc_video_state").toString());
                    PeerVideoEvent event = new PeerVideoEvent(systemMessage.getSenderId());
                    event.setEnable(enable);
                    EventObserver.shared().post(event);
                    break;
                }
                // Contact changes trigger a fresh action fetch, which applies pending contact
                // deletes.
                case ContactList:
                case DeleteContact:
                    this.syncActions();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Deletes the rooms with local deletion, then removes them from the store again and
     * acknowledges the actions once that finishes, whether or not it succeeded (e.g. without a
     * session).
     */
    public void deleteRoomsWithActions(final String[] roomIDs, final Collection<String> actionIDs) {
        RealmQuery<Room> query = RealmManager.getInstance(this.account).rooms().where();
        query.in("id", roomIDs);
        query.findAll();
        this.deleteRooms(roomIDs, true).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                RealmManager.getInstance(QuickbloxManager.this.account).deleteRooms(roomIDs);
                if (QuickbloxManager.this.getUserId() != null && actionIDs != null) {
                    QuickbloxManager.this.chatApi.deleteActions(QuickbloxManager.this.getUserId().toString(), actionIDs);
                }

            }
        });
    }

    /**
     * Pairs a message with its dialog id for the batch save.
     */
    public class RoomMessageHolder {
        private Message message = null;
        private String roomId = null;

        public RoomMessageHolder(Message message, String roomId) {
            this.message = message;
            this.roomId = roomId;
        }

        /**
         * Writes the room id onto the message each time it is read.
         */
        public Message getMessage2() {
            this.message.setMaintainRoomId(this.roomId);
            return this.message;
        }
    }

    /**
     * Marks messages read on the server and in the store, then completes the task of
     * markMessagesRead.
     */
    private final class MarkReadRunnable implements Runnable {
        private final String roomId;
        private final Collection<String> messageIds;
        private final Collection<String> externalIds;
        private final String[] ids;
        private final TaskCompletionSource<Void> source;

        MarkReadRunnable(String roomId, Collection<String> messageIds, Collection<String> externalIds, String[] ids, TaskCompletionSource<Void> source) {
            this.roomId = roomId;
            this.messageIds = messageIds;
            this.externalIds = externalIds;
            this.ids = ids;
            this.source = source;
        }

        @Override
        public void run() {
            QuickbloxManager.this.chatService.markMessagesRead(this.roomId, new com.quickblox.core.helper.StringifyArrayList<String>(this.messageIds), new com.quickblox.core.helper.StringifyArrayList<String>(this.externalIds));
            RealmManager.getInstance(QuickbloxManager.this.account).markMessagesRead(this.roomId, this.ids, "externalID");
            this.source.setResult(null);
            QuickbloxManager.this.normalHandler.removeCallbacks(this);
        }
    }

    // Applies the note stored for the user, then hands on the contact names task.
    private final class NoteSyncContinuation implements Continuation<JSONObject, Task<JSONObject>> {
        private final QBUser user;
        private final Task<JSONObject> contactTask;

        NoteSyncContinuation(QBUser user, Task<JSONObject> contactTask) {
            this.user = user;
            this.contactTask = contactTask;
        }

        @Override
        public Task<JSONObject> then(Task<JSONObject> task) {
            // A null or failed task (no cached note fetch) skips the note.
            if (task.isSuccessful() && task.getResult() != null) {
                final JSONObject noteJson = task.getResult();
                final String userId = this.user.getId().toString();
                if (!noteJson.isNull(userId)) {
                    RealmManager.getInstance(QuickbloxManager.this.account).getOrCreateUser(this.user.getId()).addOnCompleteListener(QuickbloxManager.this.executor, new OnCompleteListener<User>() {
                        @Override
                        public void onComplete(Task<User> userTask) {
                            User userRealm = userTask.getResult();

                            try {
                                userRealm.setNote(noteJson.getString(userId));
                                RealmManager.getInstance(QuickbloxManager.this.account).save(userRealm);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }

            // Hands on the cached contact task only when it succeeded; a null return stops the
            // rename step.
            return this.contactTask != null && this.contactTask.isSuccessful() ? this.contactTask : null;
        }
    }

    /**
     * Stores the dialog's photo on the room; a missing room or photo leaves the stored one.
     */
    private final class RoomPhotoListener implements OnSuccessListener<Room> {
        private final QBChatDialog dialog;

        RoomPhotoListener(QBChatDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onSuccess(Room room) {
            if (room == null || TextUtils.isEmpty(this.dialog.getPhoto())) {
                return;
            }

            room.setPhoto(this.dialog.getPhoto());
            RealmManager.getInstance(QuickbloxManager.this.account).save(room);
        }
    }
}
