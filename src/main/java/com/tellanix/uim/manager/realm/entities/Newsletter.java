/*
 * Defines the Realm-stored news item, keyed by a string id. It holds a link, photo, title,
 * content, a view count kept as text, a delete flag, and both a string creation time and a Date.
 * It is plain getters and setters over these fields, and on a managed instance the setters need a
 * Realm write transaction.
 */
package com.tellanix.uim.manager.realm.entities;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class Newsletter extends RealmObject {

    /**
     * The primary key, so each id maps to at most one stored newsletter.
     */
    @PrimaryKey
    private String id;
    private String link;
    private String photo;
    /**
     * Stored as a string rather than a number, so it is returned exactly as it was set.
     */
    private String viewcnt;
    private String title;
    private String content;

    private boolean delete;
    /**
     * A string kept separately from the Date field below, and each one is set on its own.
     */
    private String createAt;
    private Date date;

    /**
     * id starts as an empty string rather than null, so every new Newsletter shares that same key
     * until setId is called. All other reference fields start null and delete starts false.
     */
    public Newsletter() {
        this.id = "";
        this.link = null;
        this.photo = null;
        this.viewcnt = null;
        this.title = null;
        this.content = null;

        this.delete = false;
        this.createAt = null;
        this.date = null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getViewcnt() {
        return viewcnt;
    }

    public void setViewcnt(String viewcnt) {
        this.viewcnt = viewcnt;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public String getCreateAt() {
        return createAt;
    }

    public void setCreateAt(String createAt) {
        this.createAt = createAt;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
