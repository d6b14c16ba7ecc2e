// Stand-in for the QuickBlox Android SDK (com.quickblox.chat): reads the user id from a JID or an id string.
package com.quickblox.chat;

public class JIDHelper {
    /** "123" or "123-appId@chat.host/resource" gives 123; anything else gives 0. */
    public static int parseUserId(String jid) {
        if (jid == null) return 0;
        int end = 0;
        while (end < jid.length() && Character.isDigit(jid.charAt(end))) end++;
        if (end == 0 || end > 9) return 0;
        return Integer.parseInt(jid.substring(0, end));
    }
}
