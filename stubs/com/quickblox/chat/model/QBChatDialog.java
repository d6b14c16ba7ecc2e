// Stand-in for the QuickBlox Android SDK (com.quickblox.chat.model): a dialog (private or group chat).
// Sending goes through the in-process backend (com.quickblox.backend.QuickbloxBackend).
package com.quickblox.chat.model;

import com.quickblox.backend.QBClient;
import com.quickblox.backend.QuickbloxBackend;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QBChatDialog {
    private String dialogId;
    private String roomJid;
    private String name;
    private Integer userId;
    private QBDialogType type;
    private List<Integer> occupants = new ArrayList<>();
    private Date createdAt;
    private Date updatedAt;
    private String photo;
    private QBDialogCustomData customData;
    private String lastMessage;
    private long lastMessageDateSent;
    private Integer lastMessageUserId;
    private Integer unreadMessageCount;
    private QBChatService chatService;

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getRoomJid() {
        return roomJid;
    }

    public void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public QBDialogType getType() {
        return type;
    }

    public void setType(QBDialogType type) {
        this.type = type;
    }

    public List<Integer> getOccupants() {
        return occupants;
    }

    public void setOccupantsIds(List<Integer> occupants) {
        this.occupants = occupants == null ? new ArrayList<>() : new ArrayList<>(occupants);
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public QBDialogCustomData getCustomData() {
        return customData;
    }

    public void setCustomData(QBDialogCustomData customData) {
        this.customData = customData;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public long getLastMessageDateSent() {
        return lastMessageDateSent;
    }

    public void setLastMessageDateSent(long lastMessageDateSent) {
        this.lastMessageDateSent = lastMessageDateSent;
    }

    public Integer getLastMessageUserId() {
        return lastMessageUserId;
    }

    public void setLastMessageUserId(Integer lastMessageUserId) {
        this.lastMessageUserId = lastMessageUserId;
    }

    public Integer getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(Integer unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    /** The other occupant of a private dialog; 0 for group dialogs. */
    public Integer getRecipientId() {
        if (type != QBDialogType.PRIVATE) return 0;
        QBChatService service = chatService != null ? chatService : QBChatService.getInstance();
        Integer me = service.getUser() != null ? service.getUser().getId() : QBClient.current().getSessionUserId();
        for (Integer occupant : occupants) {
            if (!occupant.equals(me)) return occupant;
        }
        return -1;
    }

    public void initForChat(QBChatService chatService) {
        this.chatService = chatService;
    }

    /** Group dialogs are joined automatically (autojoin) while their chat service is logged in. */
    public boolean isJoined() {
        // In the SDK a group dialog counts as joined only after its join() call succeeds; here any
        // dialog, private ones too, reads as joined once initForChat has given it a logged-in chat
        // service, and a dialog never passed to initForChat never does.
        return chatService != null && chatService.isLoggedIn();
    }

    public void sendMessage(QBChatMessage message, QBEntityCallback<Void> callback) {
        QBChatService service = chatService != null ? chatService : QBChatService.getInstance();
        QuickbloxBackend.get().sendDialogMessage(service, this, message, callback);
    }
}
