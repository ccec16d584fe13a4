package com.pelmerio.pitrackbike.model;

/**
 * The user's account at the server: its id and key come from the login reply, the password is
 * the sha1 of what the user typed.
 */
public class Account {

    private int id;
    private String email;
    private String key;
    private String password;

    public Account(int id, String email, String key, String password) {
        this.id = id;
        this.email = email;
        this.key = key;
        this.password = password;
    }

    public Account(Account account) {
        this(account.getId(), account.getEmail(), account.getKey(), account.getPassword());
    }

    public int getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getKey() {
        return key;
    }

    public String getPassword() {
        return password;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
