package com.ralrador.android.sdk;

/**
 * The owner of the vault, as AppNucleus.getUser gives it.
 */
public class User {

    private String id;
    private String loginName;
    private String displayName;

    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    /**
     * The name the user logs in with; Messaging finds the user's own contact by it.
     */
    public String getLoginName() {
        return loginName;
    }

    void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    /**
     * The user's legal name.
     */
    public String getDisplayName() {
        return displayName;
    }

    void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
