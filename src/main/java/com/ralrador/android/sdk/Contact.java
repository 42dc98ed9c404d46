package com.ralrador.android.sdk;

import java.util.List;
import java.util.Map;

/**
 * Provides contact info for a sender and recipients.
 */
public class Contact {

    private String id;
    private String userId;
    private String loginName;
    private String displayName;
    /**
     * Each map in the list is one key/value property, for example the "phone" property.
     */
    private List<Map<String, String>> properties;

    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    /**
     * Retrieves a user ID of a sender or a recipient.
     *
     * @return a user ID
     */
    public String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLoginName() {
        return loginName;
    }

    void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    /**
     * Retrieves a name that is given to a user during account creation in AppNucleus. It can be viewed
     * as a login or user name.
     *
     * @return display name (login name)
     */
    public String getDisplayName() {
        return displayName;
    }

    void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Retrieves contact's properties used for routing and displaying messages to the client.<br>
     * The following properties will be set for contacts:<br>
     * phone: a digits-only phone number.
     *
     * @return a list of properties. Each property stored in a map as a key/value pair.
     */

    public List<Map<String, String>> getProperties() {
        return properties;
    }

    void setProperties(List<Map<String, String>> properties) {
        this.properties = properties;
    }
}
