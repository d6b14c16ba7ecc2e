// Stand-in for the QuickBlox Android SDK (com.quickblox.chat): privacy (block) lists, kept by the in-process
// backend; the active list stops messages from (and, with mutual block, to) its blocked users.
package com.quickblox.chat;

import com.quickblox.backend.QuickbloxBackend;
import com.quickblox.chat.model.QBPrivacyList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

public class QBPrivacyListsManager {
    private final QBChatService chatService;

    QBPrivacyListsManager(QBChatService chatService) {
        this.chatService = chatService;
    }

    private int owner() throws SmackException.NotConnectedException {
        if (!chatService.isLoggedIn()) throw new SmackException.NotConnectedException();
        return chatService.getUser().getId();
    }

    public QBPrivacyList getPrivacyList(String name)
            throws SmackException.NotConnectedException, XMPPException.XMPPErrorException, SmackException.NoResponseException {
        QBPrivacyList list = QuickbloxBackend.get().privacyList(owner(), name);
        if (list == null) throw new XMPPException.XMPPErrorException(new XMPPError(XMPPError.Condition.item_not_found));
        return list;
    }

    public void declineDefaultList()
            throws SmackException.NotConnectedException, XMPPException.XMPPErrorException, SmackException.NoResponseException {
        QuickbloxBackend.get().setActivePrivacyList(owner(), null);
    }

    public void setPrivacyList(QBPrivacyList list)
            throws SmackException.NotConnectedException, XMPPException.XMPPErrorException, SmackException.NoResponseException {
        QuickbloxBackend.get().setPrivacyList(owner(), list);
    }

    public void applyPrivacyList(String name)
            throws SmackException.NotConnectedException, XMPPException.XMPPErrorException, SmackException.NoResponseException {
        int owner = owner();
        if (QuickbloxBackend.get().privacyList(owner, name) == null) {
            throw new XMPPException.XMPPErrorException(new XMPPError(XMPPError.Condition.item_not_found));
        }
        QuickbloxBackend.get().setActivePrivacyList(owner, name);
    }
}
