/*
 * Pairs each numeric error code with a message, grouped by the top hex digit. The groups are:
 * 0x1xxx wrong references, 0x2xxx documents, 0x3xxx resources, 0x4xxx internal storage, 0x5xxx
 * security, 0x6xxx provisioning, 0x7xxx network, 0x8xxx key storage, 0x9xxx push, 0xaxxx external
 * URLs and 0xbxxx messaging. Within a group, the low part is a single bit (0x001, 0x002, 0x004 and
 * so on). Every code here also appears as a public constant in AppNucleusException, so the two
 * lists must change together.
 */
package com.ralrador.android.sdk;

/**
 * Enum contains all error codes.
 */
enum AppNucleusError {
    ERR_WRONG_CONTEXT(0x1001, "Wrong context specified."),
    ERR_WRONG_DOCUMENT(0x1002, "Wrong document specified."),
    ERR_WRONG_DATASET(0x1004, "Wrong dataSet specified."),
    /**
     * 0x1008 is a separate bit, not the combination of context (0x1001) and dataset (0x1004),
     * which would be 0x1005.
     */
    ERR_WRONG_CONTEXT_OR_DATASET(0x1008, "Wrong context or dataSet specified."),

    ERR_DOCUMENT_NOT_SET(0x2001, "Document can't be null."),
    ERR_DOCUMENT_ID_NOT_SET(0x2002, "Document id is invalid. Make sure document was created in AppNucleus."),
    ERR_DOCUMENT_CANT_BE_DELETED(0x2004, "Document can't be deleted."),
    /**
     * This is declared before 0x2008 even though its value is higher. Declaration order therefore
     * does not follow value order, so ordinal() or values() positions must not be used in place of
     * codes.
     */
    ERR_DOCUMENT_CANT_BE_DELETED_NOT_OWNER(0x2010, "Document can't be deleted. Only owner of a document can delete it."),
    ERR_DOCUMENT_CANT_BE_UPDATED(0x2008, "Document is readonly."),
    /**
     * Read-only and not-owner cases use different bits (0x2008 and 0x2020), so callers can tell
     * them apart.
     */
    ERR_DOCUMENT_CANT_BE_UPDATED_NOT_OWNER(0x2020, "Document is readonly. Only owner of a document can update it."),

    ERR_RESOURCE_NAME_NOT_SET(0x3001, "Resource name is invalid."),
    ERR_RESOURCE_DATA_NOT_SET(0x3002, "Resource data can't be null."),
    ERR_RESOURCE_ID_NOT_SET(0x3004, "Resource id is invalid."),

    ERR_INTERNAL_VAULT_DATA_MANIPULATION(0x4001, "Vault data manipulation error."),
    ERR_INTERNAL_FILE_WRITE_FAILED(0x4002, "Failed to save a file."),

    ERR_SECURITY_WRONG_PIN(0x5001, "Incorrect Access Code/User PIN."),
    ERR_SECURITY_WRONG_ACTIVATION_CODE(0x5002, "Incorrect Activation Code."),
    /**
     * The count of 6 is only part of the message text; nothing in this enum enforces it.
     */
    ERR_SECURITY_KEYSTORE_DELETED(0x5004, "Exceeded bad Access Code/User PIN use allowance (6), Keystore file has been deleted."),
    ERR_SECURITY_ACCESS_NOT_AUTHORIZED(0x5008, "Access is not authorized. Make sure account is activated and synchronized. Password should be verified."),
    ERR_SECURITY_ACTIVATION_ACCESS_DENIED(0x5010, "Access denied. Make sure your activation code is correct and you provided valid prov and sync URLs."),

    ERR_PROV_URL_INVALID(0x6001, "Provisioning URL is invalid."),
    ERR_SYNC_URL_INVALID(0x6002, "Sync URL is invalid."),
    ERR_PROV_NETWORK_FAILURE(0x6004, "Provisioning failed. Please check if provided provisioning URL is valid."),

    ERR_NETWORK_CONNECTION(0x7001, "Cannot connect to your network or service. Check your network and service are running, and please try again."),
    ERR_NETWORK_CLIENT_FAILURE(0x7002, "Network transport failure on client side. Network transport reports client-side failure."),

    ERR_STORAGE_KEY_NOT_SET(0x8001, "Storage key can't be null."),
    ERR_STORAGE_VALUE_NOT_SET(0x8002, "Storage value can't be null."),

    ERR_PUSH_PERMISSIONS_NOT_SET(0x9001, "Push notifications enabled, but required permissions not set."),

    ERR_EXTERNAL_URLS_URL_NOT_SET(0xa001, "URL can't be null."),

    ERR_MSG_RECIPIENTS_NOT_SET(0xb001, "Recipients can't be null or empty."),
    ERR_MSG_MESSAGE_NOT_SET(0xb002, "Message can't be null."),
    ERR_MSG_MESSAGE_ID_NOT_SET(0xb004, "Message id is invalid. Make sure message was created in AppNucleus."),
    ERR_MSG_USER_CONTACT_NOT_SET(0xb008, "User contact not set. Make sure client is synchronized."),
    ERR_MSG_ATTACHMENT_ATTRIBUTES_MISSING(0xb010, "Attachment attributes missing. Make sure name and file path are set."),
    ERR_MSG_PARENT_MESSAGE_NOT_SET(0xb020, "Parent message can't be null."),
    ERR_MSG_PARENT_MESSAGE_ID_NOT_SET(0xb040, "Parent message id is invalid. Make sure message was created in AppNucleus."),
    ERR_MSG_BOX_NOT_SET(0xb080, "Box can't be null."),

    // internal vault error codes
    ERR_INTERNAL_UNKNOWN(0x01, "General error."),
    /**
     * These internal codes are single bits with no group digit, ranging from 0x01 to 0x100, so
     * they cannot clash with the 0x1000-and-above codes.
     */
    ERR_INTERNAL_VAULT(0x02, "Vault error."),
    ERR_INTERNAL_BAD_HTTP_STATUS(0x04, "HTTP error status code received from the server."),
    ERR_INTERNAL_HANDSHAKE_FAILED(0x08, "Client-server handshake failed."),
    ERR_INTERNAL_SYNC_FAILED(0x10, "Vault Protocol reports general synchronization error. Some of the documents may not be synchronized."),
    ERR_INTERNAL_ACCESS_DENIED(0x20, "Access denied."),
    ERR_INTERNAL_SHA_VALIDATION_FAILED(0x40, "Data integrity error occurred. SHA validation failed."),
    ERR_INTERNAL_MISSING_ELEMENT_VALUE(0x80, "Card is missing element value."),
    ERR_INTERNAL_CARD_ENCODING(0x100, "Card encoding error.");


    /**
     * Both fields are final and set once by the constructor, so each constant's code and text
     * never change.
     */
    private final int errorCode;
    private final String description;

    AppNucleusError(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    /**
     * Returns the raw number, which is the value to compare against the constants in
     * AppNucleusException.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }
}
