/*
 * Holds the four sign-up fields (account, email, full name, password) as one immutable value. Each
 * field is set once in the constructor and read back through its getter.
 */
package com.tellanix.uim.utils.observer;

/**
 * A filled-in sign-up form, posted for whoever makes the account.
 */
public class SignUpEvent {
    private final String account;
    private final String email;
    private final String fullname;
    private final String password;

    /**
     * Stores the arguments as given, with no check here for null or empty values.
     */
    public SignUpEvent(String account, String email, String fullname, String password) {
        this.account = account;
        this.email = email;
        this.fullname = fullname;
        this.password = password;
    }

    public String getAccount() {
        return account;
    }

    public String getEmail() {
        return email;
    }

    public String getFullname() {
        return fullname;
    }

    public String getPassword() {
        return password;
    }
}
