/*
 * Defines the Realm-stored record for one file attached to a chat message. It holds the file's
 * type, local paths, pixel size and a public flag. A back-link lists every Message whose
 * attachments list holds this record. Two attachments are equal when their ids match.
 */
package com.tellanix.uim.manager.realm.entities;

import android.text.TextUtils;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

public class Attachment extends RealmObject {

    @PrimaryKey
    private String id;

    private String type;
    private String absolutePath;
    private String previewAbsolutePath;
    /**
     * Starts at -1 (set in the constructor), so a size that was never set can be told apart from a
     * measured zero.
     */
    private float width;
    private float height;
    private boolean publicProperty;

    /**
     * Realm fills this inverse link from Message.attachments for a managed object. It stays null
     * on an instance built with new, because the constructor assigns null.
     */
    @LinkingObjects("attachments")
    private final RealmResults<Message> messages;

    public Attachment() {
        width = height = -1;
        messages = null;
    }

    public String getId() {
        return id;
    }

    public boolean isPublic() {
        return publicProperty;
    }

    public void setPublic(boolean publicProperty) {
        this.publicProperty = publicProperty;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public String getPreviewAbsolutePath() {
        return previewAbsolutePath;
    }

    public void setPreviewAbsolutePath(String previewAbsolutePath) {
        this.previewAbsolutePath = previewAbsolutePath;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * Returns null until the object is managed. After that it returns the messages that link here,
     * possibly several.
     */
    public RealmResults<Message> getMessages() {
        return messages;
    }

    /**
     * Compares only ids through TextUtils.equals, so two attachments that both have a null id also
     * count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Attachment)) {
            return false;
        }

        return TextUtils.equals(((Attachment) obj).getId(), this.getId());
    }
}
