package com.ralrador.android.sdk;

import java.util.Map;

/**
 * Wrapper class representing a general<code>AppNucleusException</code>.<br>
 */
public class AppNucleusException extends Exception {


    /**
     * Stays 0 when setErrorCode is never called, and 0 matches none of the constants below.
     */
    private int errorCode;
    /**
     * Null until setAdditionalInfo is called.
     */
    private Map<String, ?> additionalInfo;

    AppNucleusException(String errorMessage) {
        super(errorMessage);
    }


    /**
     * Retrieves a code of the occurred exception.
     *
     * @return Error code is represented by a value. User should refer to the AppNucleus documentation to match error
     * codes with their descriptions.
     */
    public int getErrorCode() {
        return errorCode;
    }

    void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Retrieves different additional info, which might help to identify the reason of the occurred exception.
     *
     * @return a map of properties. Each property stored in a map as a key/value pair.
     */
    public Map<String, ?> getAdditionalInfo() {
        return additionalInfo;
    }

    void setAdditionalInfo(Map<String, ?> additionalInfo) {
        this.additionalInfo = additionalInfo;
    }


    // list of possible errors described as constants. For more details see documentation and API comments.

    /**
     * Context is not present in AppNucleus data model.
     */
    public static final int ERR_WRONG_CONTEXT = 0x1001;
    /**
     * Document is not present in AppNucleus data model.
     */
    public static final int ERR_WRONG_DOCUMENT = 0x1002;
    /**
     * Refers to the case if document is used during operation but it wasn't added to AppNucleus.
     */
    public static final int ERR_DOCUMENT_ID_NOT_SET = 0x2002;
    /**
     * Resource name is not present in AppNucleus data model. This might happen while deleting or updating a resource.
     */
    public static final int ERR_RESOURCE_NAME_NOT_SET = 0x3001;

    /**
     * Recipients can't be null or empty.
     */
    public static final int ERR_MSG_RECIPIENTS_NOT_SET = 0xb001;
    /**
     * Message can't be null.
     */
    public static final int ERR_MSG_MESSAGE_NOT_SET = 0xb002;

    /**
     * Refers to the case If message is used during operation but it wasn't added to AppNucleus.
     */
    public static final int ERR_MSG_MESSAGE_ID_NOT_SET = 0xb004;
    /**
     * Refers to the case If parent message is used, but it wasn't added to AppNucleus.
     */
    public static final int ERR_MSG_PARENT_MESSAGE_ID_NOT_SET = 0xb040;

    /**
     * Refers to the case if resource is used during operation but it wasn't added to AppNucleus.
     */
    public static final int ERR_RESOURCE_ID_NOT_SET = 0x3004;

    /**
     * Refers to the case if user's PIN is incorrect.
     */
    public static final int ERR_SECURITY_WRONG_PIN = 0x5001;
    /**
     * Activation code is incorrect.
     */
    public static final int ERR_SECURITY_WRONG_ACTIVATION_CODE = 0x5002;
    /**
     * Login in AppNucleus failed, because of bad user PIN use allowance reached.
     */
    public static final int ERR_SECURITY_KEYSTORE_DELETED = 0x5004;
    /**
     * User is not activated in AppNucleus or something with activation failed.
     */
    public static final int ERR_SECURITY_ACCESS_NOT_AUTHORIZED = 0x5008;
    /**
     * The host challenge wasn't passed. Usually this happens if activation code is invalid, prov or sync URL is wrong, no connection to the specified server.
     */
    public static final int ERR_SECURITY_ACTIVATION_ACCESS_DENIED = 0x5010;

    /**
     * Host URL is not valid for provisioning URL.
     */
    public static final int ERR_PROV_URL_INVALID = 0x6001;
    /**
     * Host URL is not valid for sync URL.
     */
    public static final int ERR_SYNC_URL_INVALID = 0x6002;
    /**
     * Provisioning failed with network exception.
     */
    public static final int ERR_PROV_NETWORK_FAILURE = 0x6004;

    /**
     * Error indicates that a network problem occurred (either because a socket could not be opened, or because the remote host could not be reached).
     */
    public static final int ERR_NETWORK_CONNECTION = 0x7001;
    /**
     * Network transport failure on client side (general errors reported from the device)
     */
    public static final int ERR_NETWORK_CLIENT_FAILURE = 0x7002;

    /**
     * Storage key value is null. While saving value to storage key is required.
     */
    public static final int ERR_STORAGE_KEY_NOT_SET = 0x8001;
    /**
     * Storage value can't be saved without value.
     */
    public static final int ERR_STORAGE_VALUE_NOT_SET = 0x8002;

    /**
     * Required permissions to receive push notifications were not set in Manifest file of a project. Most likely, &lt;uses-permission&gt; elements were not added.
     */
    public static final int ERR_PUSH_PERMISSIONS_NOT_SET = 0x9001;

    /**
     * URL element not present in AppNucleus data model.
     */
    public static final int ERR_EXTERNAL_URLS_URL_NOT_SET = 0xa001;

    /**
     * Dataset is not present in AppNucleus data model.
     */
    public static final int ERR_WRONG_DATASET = 0x1004;
    /**
     * Either the context or the dataset is not present.
     */
    public static final int ERR_WRONG_CONTEXT_OR_DATASET = 0x1008;
    /**
     * Document can't be null.
     */
    public static final int ERR_DOCUMENT_NOT_SET = 0x2001;
    /**
     * Refers to the case if document can't be deleted.
     */
    public static final int ERR_DOCUMENT_CANT_BE_DELETED = 0x2004;
    /**
     * Refers to the case if document can't be updated. Document can't be updated also because its readonly.
     */
    public static final int ERR_DOCUMENT_CANT_BE_UPDATED = 0x2008;
    /**
     * Refers to the case if document can't be update. Document can't be updated if current user is not an owner. Readonly documents can be updated only by an owner.
     */
    public static final int ERR_DOCUMENT_CANT_BE_UPDATED_NOT_OWNER = 0x2020;
    /**
     * Refers to the case if document can't be deleted. Only the owner of a document can delete it.
     */
    public static final int ERR_DOCUMENT_CANT_BE_DELETED_NOT_OWNER = 0x2010;
    /**
     * Resource data is required.
     */
    public static final int ERR_RESOURCE_DATA_NOT_SET = 0x3002;
    /**
     * Vault data manipulation error.
     */
    public static final int ERR_INTERNAL_VAULT_DATA_MANIPULATION = 0x4001;
    /**
     * Failed to save a file.
     */
    public static final int ERR_INTERNAL_FILE_WRITE_FAILED = 0x4002;
    /**
     * Required parameters for retrieving attachment from the server are missing.
     */
    public static final int ERR_MSG_ATTACHMENT_ATTRIBUTES_MISSING = 0xb010;
    /**
     * You should provide a parent message if you want to reply to a message.
     */
    public static final int ERR_MSG_PARENT_MESSAGE_NOT_SET = 0xb020;
    /**
     * Usually this error occurs when user reply with a message. User contact is required for identification.
     */
    public static final int ERR_MSG_USER_CONTACT_NOT_SET = 0xb008;

    /**
     * Box can't be null.
     */
    public static final int ERR_MSG_BOX_NOT_SET = 0xb080;
    // internal vault error codes
    public static final int ERR_INTERNAL_UNKNOWN = 0x01;
    public static final int ERR_INTERNAL_VAULT = 0x02;
    public static final int ERR_INTERNAL_BAD_HTTP_STATUS = 0x04;
    public static final int ERR_INTERNAL_HANDSHAKE_FAILED = 0x08;
    public static final int ERR_INTERNAL_SYNC_FAILED = 0x10;
    public static final int ERR_INTERNAL_ACCESS_DENIED = 0x20;
    public static final int ERR_INTERNAL_SHA_VALIDATION_FAILED = 0x40;
    public static final int ERR_INTERNAL_MISSING_ELEMENT_VALUE = 0x80;


    /**
     * User is not in sync with Vault anymore, forcing to synchronize with vault again
     */
    public static final int ERR_INTERNAL_VAULT_NOT_PROVISIONED = 0x4004;
    public static final int ERR_INTERNAL_CARD_ENCODING = 0x100;


}
