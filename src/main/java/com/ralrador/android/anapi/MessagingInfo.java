/*
 * Constant data group and data set names for messaging documents.
 */
package com.ralrador.android.anapi;

public class MessagingInfo {

    public static final String MESSAGES_DATA_GROUP = "Messaging";
    public static final String MESSAGES_DATASET = "Message";
}
