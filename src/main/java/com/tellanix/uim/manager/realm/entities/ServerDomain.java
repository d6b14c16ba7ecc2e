/*
 * Keeps the sign-in details of one server account as a Realm object, found by id. Each field has a
 * plain getter and setter, except createAt, which only the constructor assigns. Nothing in this
 * class keeps the selected or active flag on a single account, so code that writes these flags
 * must do that itself.
 */
package com.tellanix.uim.manager.realm.entities;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm-persisted account on one chat server (domain): its login, password, QuickBlox user id and
 * SDK parameters. The selected, active one is the current domain.
 */
public class ServerDomain extends RealmObject {

    @PrimaryKey
    private String id;
    private String domain;
    private String account;
    /**
     * The numeric user id on the server, held apart from the account login.
     */
    private long userId;
    private String password;
    private String displayName;
    private String alias;
    private boolean active;
    private Date createAt;
    /**
     * Held as one string; this class neither parses nor checks it.
     */
    private String sdkParameter;
    /**
     * This is only a flag: setting it does not remove the stored record.
     */
    private boolean delete;
    private boolean verification;
    private boolean selected;

    public ServerDomain() {
        // Set to the time the object is built. There is no setter, so this is the field's only
        // assignment in this class.
        this.createAt = new Date();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Date getCreateAt() {
        return createAt;
    }

    public String getSdkParameter() {
        return sdkParameter;
    }

    public void setSdkParameter(String sdkParameter) {
        this.sdkParameter = sdkParameter;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isVerification() {
        return verification;
    }

    public void setVerification(boolean verification) {
        this.verification = verification;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
