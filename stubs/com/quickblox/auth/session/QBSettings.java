// Stand-in for the QuickBlox Android SDK (com.quickblox.auth.session): the application's credentials and
// endpoints, one set per client context.
package com.quickblox.auth.session;

import android.content.Context;

import com.quickblox.backend.QBClient;

public class QBSettings {
    private String applicationId;
    private String authorizationKey;
    private String authorizationSecret;
    private String accountKey;
    private String serverApiDomain;
    private String chatServerDomain;

    /**
     * Here there is one instance per QBClient context, so two contexts in one process hold
     * separate settings; the SDK keeps a single QBSettings for the whole process.
     */
    public static QBSettings getInstance() {
        return QBClient.current().singleton(QBSettings.class, QBSettings::new);
    }

    public QBSettings init(Context context, String applicationId, String authorizationKey, String authorizationSecret) {
        this.applicationId = applicationId;
        this.authorizationKey = authorizationKey;
        this.authorizationSecret = authorizationSecret;
        return this;
    }

    public QBSettings setAccountKey(String accountKey) {
        this.accountKey = accountKey;
        return this;
    }

    public QBSettings setServerApiDomain(String serverApiDomain) {
        this.serverApiDomain = serverApiDomain;
        return this;
    }

    public QBSettings setChatServerDomain(String chatServerDomain) {
        this.chatServerDomain = chatServerDomain;
        return this;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getAuthorizationKey() {
        return authorizationKey;
    }

    public String getAuthorizationSecret() {
        return authorizationSecret;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public String getServerApiDomain() {
        return serverApiDomain;
    }

    public String getChatServerDomain() {
        return chatServerDomain;
    }
}
