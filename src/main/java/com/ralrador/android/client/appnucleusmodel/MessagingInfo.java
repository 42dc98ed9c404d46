/*
 * Holds the data group and dataset names used for messaging.
 */
package com.ralrador.android.client.appnucleusmodel;

public class MessagingInfo
{
	public static final String MESSAGES_DATA_GROUP = "Messaging";

	public static final String MESSAGES_DATASET = "Message";

}
