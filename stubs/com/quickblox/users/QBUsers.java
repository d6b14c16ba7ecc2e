// Stand-in for the QuickBlox Android SDK (com.quickblox.users): user requests, run by the in-process backend,
// whose users are the company server's users.
package com.quickblox.users;

import com.quickblox.backend.QuickbloxBackend;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QBUsers {
    public static Performer<QBUser> signIn(String login, String password) {
        return QuickbloxBackend.get().request((client, params) -> QuickbloxBackend.get().signIn(client, login, password));
    }

    public static Performer<QBUser> getUser(int id) {
        return QuickbloxBackend.get().request((client, params) -> QuickbloxBackend.get().user(client, id));
    }

    public static Performer<ArrayList<QBUser>> getUsersByIDs(Collection<Integer> ids, QBPagedRequestBuilder builder) {
        List<Integer> wanted = new ArrayList<>(ids);
        return QuickbloxBackend.get().request((client, params) -> {
            List<Integer> page = wanted;
            if (builder != null) {
                // The page is cut here from the ids as given, where the SDK sends page and
                // per_page for the server to apply; at 10 per page, page 2 gives the 11th to 20th
                // ids.
                int from = Math.min(wanted.size(), (builder.getPage() - 1) * builder.getPerPage());
                page = wanted.subList(from, Math.min(wanted.size(), from + builder.getPerPage()));
            }
            return QuickbloxBackend.get().users(client, page);
        });
    }

    public static Performer<QBUser> updateUser(QBUser user) {
        return QuickbloxBackend.get().request((client, params) -> QuickbloxBackend.get().updateUser(client, user));
    }

    public static Performer<Void> signOut() {
        return QuickbloxBackend.get().request((client, params) -> {
            client.setSessionUserId(null);
            return null;
        });
    }
}
