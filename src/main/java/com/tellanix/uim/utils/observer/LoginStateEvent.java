/*
 * Login event whose id and logged flag are fixed at construction. The identifier stays null and
 * the state stays Unknown until their setters are called.
 */
package com.tellanix.uim.utils.observer;

public class LoginStateEvent {
    private String id;
    private String identifier;
    /**
     * Stays Unknown unless setState is called.
     */
    private LoginState state = LoginState.Unknown;
    private boolean logged;

    public LoginStateEvent(String id, boolean loggedIn) {
        this.id = id;
        logged = loggedIn;
    }

    public String getId() {
        return id;
    }

    public String getIdentifier() {
        return identifier;
    }

    public LoginState getState() {
        return state;
    }

    public boolean isLogged() {
        return logged;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setState(LoginState state) {
        this.state = state;
    }
}
