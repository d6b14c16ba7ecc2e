/*
 * Defines the Realm-stored chat message. It holds display content (text, media, webview links,
 * colours), delivery state (send, preparing, postponed, download and resend counters) and reads.
 * It also holds an ordered list of Attachment records and a list of knock strings. Room membership
 * is read through an inverse link rather than stored here. Two fields are marked @Ignore and live
 * only in memory. Equality is by id, and on a managed instance every setter must run inside a
 * Realm write transaction.
 */
package com.tellanix.uim.manager.realm.entities;

import android.text.TextUtils;

import com.tellanix.uim.manager.realm.MessageType;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

public class Message extends RealmObject {

    /**
     * The primary key. It has no setter, so it is assigned only through the Message(String)
     * constructor.
     */
    @PrimaryKey
    private String id;
    private String externalID;
    private String attachmentID;

    /**
     * Realm fills this inverse link from Room.messages for a managed message. It is null on an
     * unmanaged instance, since the constructor assigns null.
     */
    @LinkingObjects("messages")
    private final RealmResults<Room> room;

    private String backgroundColor;
    private String fontColor;
    private String type;

    private String mediaData;
    private String resource;
    private String thumbnail;
    private String title;
    private String text;
    private String iconUrl;

    private String webviewUrl;
    private String webviewAppName;

    private boolean perused;
    private boolean delete;
    private boolean send;

    private boolean preparing;

    /**
     * Kept as a free-form string alongside the numeric start and end times below, which default to
     * 0.
     */
    private String messagePeriod;
    private long senderID;
    private long messageStartTime;
    private long messageEndTime;
    /**
     * A value of 0 or below means unset, and getDateSentClient then falls back to date.
     */
    private long dateSentClient;

    private Date date;
    private Date updateAt;

    private int reads;

    private double percent;
    private boolean isPostponed;

    /**
     * The Attachment side of this list is read back through Attachment.messages.
     */
    private RealmList<Attachment> attachments;

    private boolean isDownloading;
    /**
     * Exposed as getDownloadFailedTimes/setDownloadFailedTimes rather than under its own name.
     */
    private int downloadTimes;
    private int resendTimes;

    private RealmList<String> knocks;

    @Ignore
    private boolean maintain;
    @Ignore
    private String maintainRoomId;

    /**
     * date is set to the moment of construction and type to MessageType.UnKnown's string form.
     * knocks and attachments get empty lists, so setKnocks and addAttachments work on an unmanaged
     * message without a null check.
     */
    public Message() {
        this.room = null;

        this.senderID = 0;
        this.reads = 0;
        this.percent = 0;

        this.date = new Date();
        this.type = MessageType.UnKnown.toString();
        this.perused = false;
        this.delete = false;
        this.send = false;
        this.preparing = false;
        this.isPostponed = false;
        this.isDownloading = false;
        this.downloadTimes = 0;
        this.resendTimes = 0;
        this.knocks = new RealmList<>();
        this.attachments = new RealmList<>();
    }


    /**
     * Runs the no-argument constructor first so every default above applies, and only then assigns
     * the id.
     */
    public Message(String id) {
        this();
        this.id = id;
    }

    public String getId() {
        return id;
    }


    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public boolean isPerused() {
        return perused;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


    public void setPerused(boolean perused) {
        this.perused = perused;
    }

    public String getMediaData() {
        return mediaData;
    }

    public void setMediaData(String mediaData) {
        this.mediaData = mediaData;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getSenderID() {
        return senderID;
    }

    public void setSenderID(long senderID) {
        this.senderID = senderID;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isSend() {
        return send;
    }

    public void setSend(boolean send) {
        this.send = send;
    }

    public boolean isPreparing() {
        return preparing;
    }

    public void setPreparing(boolean preparing) {
        this.preparing = preparing;
    }

    public int getReads() {
        return reads;
    }

    public void setReads(int reads) {
        this.reads = reads;
    }

    /**
     * Falls back to the message date when no client send time was stored. For example,
     * dateSentClient 0 and date at 1000 ms returns 1000, while dateSentClient 1500 returns 1500.
     */
    public long getDateSentClient() {
        if (dateSentClient <= 0) {
            return getDate().getTime();
        }

        return dateSentClient;
    }

    public void setDateSentClient(long dateSentClient) {
        this.dateSentClient = dateSentClient;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Clears the existing list and copies the new values in, replacing the contents while keeping
     * the same list instance.
     */
    public void setKnocks(Collection<String> knocks) {
        this.knocks.clear();
        this.knocks.addAll(knocks);
    }

    /**
     * Wraps the array with Arrays.asList and replaces the contents the same way as the Collection
     * overload.
     */
    public void setKnocks(String[] knocks) {
        this.knocks.clear();
        this.knocks.addAll(Arrays.asList(knocks));
    }

    /**
     * Returns the stored list itself, so changes made through it change this message's knocks.
     */
    public Collection<String> getKnocks() {
        return knocks;
    }

    public String getExternalID() {
        return externalID;
    }

    public void setExternalID(String externalID) {
        this.externalID = externalID;
    }

    public String getAttachmentID() {
        return attachmentID;
    }

    public void setAttachmentID(String attachmentID) {
        this.attachmentID = attachmentID;
    }

    public RealmList<Attachment> getAttachments() {
        return attachments;
    }

    /**
     * Appends to the end of attachments without checking, so adding the same attachment twice
     * lists it twice.
     */
    public void addAttachments(Attachment attachment) {
        this.attachments.add(attachment);
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public void setDownloading(boolean downloading) {
        this.isDownloading = downloading;
    }

    public int getDownloadFailedTimes() {
        return downloadTimes;
    }

    public void setDownloadFailedTimes(int downloadTimes) {
        this.downloadTimes = downloadTimes;
    }

    public int getResendTimes() {
        return resendTimes;
    }

    public void setResendTimes(int resendTimes) {
        this.resendTimes = resendTimes;
    }

    /**
     * Adds one to the resend counter, for example from 2 to 3.
     */
    public void addResendTimes() {
        this.resendTimes += 1;
    }

    public boolean isMaintain() {
        return maintain;
    }

    public void setMaintain(boolean maintain) {
        this.maintain = maintain;
    }

    public String getMaintainRoomId() {
        return maintainRoomId;
    }

    public void setMaintainRoomId(String maintainRoomId) {
        this.maintainRoomId = maintainRoomId;
    }

    public String getWebviewUrl() {
        return webviewUrl;
    }

    public void setWebviewUrl(String webviewUrl) {
        this.webviewUrl = webviewUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getWebviewAppName() {
        return webviewAppName;
    }

    public void setWebviewAppName(String webviewAppName) {
        this.webviewAppName = webviewAppName;
    }

    public Date getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(Date updateAt) {
        this.updateAt = updateAt;
    }

    /**
     * Returns null when the message is unmanaged or no Room links to it. When several rooms link
     * to it, only the first is returned.
     */
    public Room getRoom() {
        if (room == null || room.size() <= 0) {
            return null;
        }

        return room.get(0);
    }

    public double getPercent() {
        return percent;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    /**
     * Compares only ids through TextUtils.equals, so two messages with null ids are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Message)) {
            return false;
        }

        return TextUtils.equals(((Message) obj).getId(), this.getId());
    }

    public boolean isPostponed() {
        return isPostponed;
    }

    public void setPostponed(boolean postponed) {
        isPostponed = postponed;
    }

    public String getMessagePeriod() {
        return messagePeriod;
    }

    public void setMessagePeriod(String messagePeriod) {
        this.messagePeriod = messagePeriod;
    }

    public long getMessageStartTime() {
        return messageStartTime;
    }

    public void setMessageStartTime(long messageStartTime) {
        this.messageStartTime = messageStartTime;
    }

    public long getMessageEndTime() {
        return messageEndTime;
    }

    public void setMessageEndTime(long messageEndTime) {
        this.messageEndTime = messageEndTime;
    }
}
