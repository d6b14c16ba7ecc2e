// Stand-in for the QuickBlox Android SDK (com.quickblox.auth): API session requests, run by the in-process
// backend.
package com.quickblox.auth;

import com.quickblox.auth.session.QBSession;
import com.quickblox.backend.QuickbloxBackend;
import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;

public class QBAuth {
    /** Creates an API session signed in as user (login and password). */
    public static Performer<QBSession> createSession(QBUser user) {
        return QuickbloxBackend.get().request((client, params) ->
                new QBSession(QuickbloxBackend.get().signIn(client, user.getLogin(), user.getPassword()).getId()));
    }
}
