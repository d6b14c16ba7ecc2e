// Stand-in for the QuickBlox Android SDK (com.quickblox.chat): the chat (XMPP) connection of one client
// context. No socket is opened: login, presence and messages go through the in-process backend
// (com.quickblox.backend.QuickbloxBackend). Connection listeners are the real Smack 4.1 interface.
package com.quickblox.chat;

import android.os.Bundle;

import com.quickblox.backend.QBClient;
import com.quickblox.backend.QuickbloxBackend;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.chat.listeners.QBSubscriptionListener;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each client context gets one instance, through the client's singleton lookup. Login and logout
 * run on the backend dispatcher and then notify the registered listeners. Managers and the roster
 * are created lazily and cleared again by destroy. The XMPPConnection handed to listeners is a
 * dynamic proxy built from this instance's login state.
 */
public class QBChatService {
    private static boolean debugEnabled;
    private static long defaultPacketReplyTimeout;
    private static int defaultConnectionTimeout;
    private static long defaultAutoSendPresenceInterval;
    private static ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();

    /** Connection options; this stand-in keeps them, every flag the app sets is on. */
    public static class ConfigurationBuilder {
        private boolean allowListenNetwork;
        private boolean autoMarkDelivered;
        private boolean autojoinEnabled;
        private boolean keepAlive;
        private boolean reconnectionAllowed;
        private boolean useStreamManagement;
        private boolean useStreamManagementResumption;
        private int socketTimeout;
        private int preferredResumptionTime;

        public ConfigurationBuilder setAllowListenNetwork(boolean allow) {
            this.allowListenNetwork = allow;
            return this;
        }

        public ConfigurationBuilder setAutoMarkDelivered(boolean autoMarkDelivered) {
            this.autoMarkDelivered = autoMarkDelivered;
            return this;
        }

        public ConfigurationBuilder setAutojoinEnabled(boolean autojoinEnabled) {
            this.autojoinEnabled = autojoinEnabled;
            return this;
        }

        public ConfigurationBuilder setKeepAlive(boolean keepAlive) {
            this.keepAlive = keepAlive;
            return this;
        }

        public ConfigurationBuilder setReconnectionAllowed(boolean reconnectionAllowed) {
            this.reconnectionAllowed = reconnectionAllowed;
            return this;
        }

        public ConfigurationBuilder setUseStreamManagement(boolean useStreamManagement) {
            this.useStreamManagement = useStreamManagement;
            return this;
        }

        public ConfigurationBuilder setUseStreamManagementResumption(boolean resumption) {
            this.useStreamManagementResumption = resumption;
            return this;
        }

        public ConfigurationBuilder setSocketTimeout(int socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        public ConfigurationBuilder setPreferredResumptionTime(int preferredResumptionTime) {
            this.preferredResumptionTime = preferredResumptionTime;
            return this;
        }
    }

    private final QBClient client;
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final XMPPConnection connection;
    private volatile QBUser user;
    private volatile String resource;
    private QBIncomingMessagesManager incomingMessagesManager;
    private QBSystemMessagesManager systemMessagesManager;
    private QBPingManager pingManager;
    private QBPrivacyListsManager privacyListsManager;
    private QBRoster roster;
    private QBVideoChatWebRTCSignalingManager signalingManager;

    private QBChatService(QBClient client) {
        this.client = client;
        // Apart from isConnected, isAuthenticated, getUser and the Object methods, every
        // XMPPConnection method returns false, zero or null here, whereas a real Smack connection
        // reports its actual state. Both connection checks are simply isLoggedIn.
        this.connection = (XMPPConnection) Proxy.newProxyInstance(XMPPConnection.class.getClassLoader(),
                new Class<?>[]{XMPPConnection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isConnected":
                        case "isAuthenticated":
                            return isLoggedIn();
                        case "getUser":
                            return user == null ? null : user.getId() + "@chat.quickblox.com/" + resource;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "QBChatConnection";
                        default:
                            Class<?> type = method.getReturnType();
                            if (type == boolean.class) return false;
                            if (type == int.class) return 0;
                            if (type == long.class) return 0L;
                            return null;
                    }
                });
    }

    public static QBChatService getInstance() {
        QBClient client = QBClient.current();
        return client.singleton(QBChatService.class, () -> new QBChatService(client));
    }

    /**
     * These static timeouts, intervals and the debug flag are only stored, and nothing in this
     * stub reads them, unlike the SDK, where they configure the live connection.
     */
    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setDefaultPacketReplyTimeout(long timeout) {
        defaultPacketReplyTimeout = timeout;
    }

    public static void setDefaultConnectionTimeout(int timeout) {
        defaultConnectionTimeout = timeout;
    }

    public static void setDefaultAutoSendPresenceInterval(long seconds) {
        defaultAutoSendPresenceInterval = seconds;
    }

    public static void setConfigurationBuilder(ConfigurationBuilder builder) {
        configurationBuilder = builder;
    }

    /** The client context this connection belongs to. */
    public QBClient client() {
        return client;
    }

    public void login(QBUser user, String resource, QBEntityCallback<Void> callback) {
        QuickbloxBackend.get().dispatch(client, () -> {
            try {
                QuickbloxBackend.get().chatLogin(this, user);
            } catch (QBResponseException e) {
                if (callback != null) callback.onError(e);
                return;
            }
            this.user = user;
            this.resource = resource;
            for (ConnectionListener listener : connectionListeners) {
                listener.connected(connection);
                listener.authenticated(connection, false);
            }
            if (callback != null) callback.onSuccess(null, new Bundle());
        });
    }

    public void logout(QBEntityCallback<Void> callback) {
        QuickbloxBackend.get().dispatch(client, () -> {
            QBUser current = user;
            if (current == null) {
                if (callback != null) callback.onError(new QBResponseException(401, "You are not logged in chat"));
                return;
            }
            user = null;
            QuickbloxBackend.get().chatLogout(this, current.getId());
            for (ConnectionListener listener : connectionListeners) {
                listener.connectionClosed();
            }
            if (callback != null) callback.onSuccess(null, new Bundle());
        });
    }

    /** Drops the listeners and managers; a later login starts afresh. */
    public synchronized void destroy() {
        connectionListeners.clear();
        incomingMessagesManager = null;
        systemMessagesManager = null;
        pingManager = null;
        privacyListsManager = null;
        roster = null;
        signalingManager = null;
    }

    /**
     * Empty in this stub, whereas the SDK asks the chat server to enable message carbons.
     */
    public void enableCarbons() {
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    public QBUser getUser() {
        return user;
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public synchronized QBIncomingMessagesManager getIncomingMessagesManager() {
        if (incomingMessagesManager == null) incomingMessagesManager = new QBIncomingMessagesManager();
        return incomingMessagesManager;
    }

    public synchronized QBSystemMessagesManager getSystemMessagesManager() {
        if (systemMessagesManager == null) systemMessagesManager = new QBSystemMessagesManager(this);
        return systemMessagesManager;
    }

    public synchronized QBPingManager getPingManager() {
        if (pingManager == null) pingManager = new QBPingManager();
        return pingManager;
    }

    public synchronized QBPrivacyListsManager getPrivacyListsManager() {
        if (privacyListsManager == null) privacyListsManager = new QBPrivacyListsManager(this);
        return privacyListsManager;
    }

    /** The WebRTC signalling channels of this connection (null before login). */
    public synchronized QBVideoChatWebRTCSignalingManager getVideoChatWebRTCSignalingManager() {
        if (user == null) return null;
        if (signalingManager == null) signalingManager = new QBVideoChatWebRTCSignalingManager(this);
        return signalingManager;
    }

    /** The logged-in user's roster (null before login). */
    public synchronized QBRoster getRoster(QBRoster.SubscriptionMode mode, QBSubscriptionListener listener) {
        if (user == null) return null;
        if (roster == null) roster = new QBRoster(this, mode);
        roster.setSubscriptionListener(listener);
        return roster;
    }

    /** The roster made by getRoster, or null. */
    public synchronized QBRoster currentRoster() {
        return roster;
    }
}
