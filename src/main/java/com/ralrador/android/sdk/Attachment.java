package com.ralrador.android.sdk;

/**
 * A file attached to a message. The integrating app names the file; Messaging.send stores it as
 * a resource and sets the resource id here. Gson writes it into the message JSON as
 * {id, name, mimeType, filePath}, and the sync (client.NetHelper) replaces a temporary resource
 * id with the server's.
 */
public class Attachment {

    private String id;
    private String name;
    private String mimeType;
    private String filePath;

    /**
     * @param name     the resource name; required by send
     * @param mimeType the MIME type, or null
     * @param filePath the path of the file to attach; required by send
     */
    public Attachment(String name, String mimeType, String filePath) {
        this.name = name;
        this.mimeType = mimeType;
        this.filePath = filePath;
    }

    /**
     * The id of the resource holding the file; null until the message is sent.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFilePath() {
        return filePath;
    }
}
