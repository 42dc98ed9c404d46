package com.ralrador.android.sdk;

/**
 * A resource (attachment) stored in the vault and listed in a document's "_rsc" meta info.
 * Gson writes it inside a document, so the criteria of getDocuments can address its fields
 * (id, name, mimeType, SHA2, type).
 */
public class Resource {

    /**
     * Whether the resource came with the system (HTML content) or from the user.
     */
    public enum Type {
        SYSTEM, USER
    }

    private String id;
    private String name;
    private String mimeType;
    private String SHA2;
    private Type type;

    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public String getMimeType() {
        return mimeType;
    }

    void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Hex SHA-256 of the resource's bytes, as the vault keeps it.
     */
    public String getSHA2() {
        return SHA2;
    }

    void setSHA2(String SHA2) {
        this.SHA2 = SHA2;
    }

    /**
     * Null for a resource that createResource has just stored.
     */
    public Type getType() {
        return type;
    }

    void setType(Type type) {
        this.type = type;
    }
}
