// Stand-in for the QuickBlox Android SDK (com.quickblox.chat.model): a chat or system message.
package com.quickblox.chat.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QBChatMessage {
    private String id;
    private String body;
    private String dialogId;
    private Integer senderId;
    private Integer recipientId;
    private long dateSent;
    private List<Integer> readIds = new ArrayList<>();
    private List<Integer> deliveredIds = new ArrayList<>();
    private boolean saveToHistory;
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private Collection<QBAttachment> attachments = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(Integer senderId) {
        this.senderId = senderId;
    }

    public Integer getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(Integer recipientId) {
        this.recipientId = recipientId;
    }

    /** Seconds since the epoch. */
    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    public Collection<Integer> getReadIds() {
        return readIds;
    }

    public void setReadIds(List<Integer> readIds) {
        this.readIds = readIds == null ? new ArrayList<>() : new ArrayList<>(readIds);
    }

    public Collection<Integer> getDeliveredIds() {
        return deliveredIds;
    }

    public void setDeliveredIds(List<Integer> deliveredIds) {
        this.deliveredIds = deliveredIds == null ? new ArrayList<>() : new ArrayList<>(deliveredIds);
    }

    public boolean isSaveToHistory() {
        return saveToHistory;
    }

    public void setSaveToHistory(boolean saveToHistory) {
        this.saveToHistory = saveToHistory;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public Collection<String> getPropertyNames() {
        return properties.keySet();
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Collection<QBAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(Collection<QBAttachment> attachments) {
        this.attachments = attachments == null ? new ArrayList<>() : new ArrayList<>(attachments);
    }

    public void addAttachment(QBAttachment attachment) {
        attachments.add(attachment);
    }
}
