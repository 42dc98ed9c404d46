package com.ralrador.android.client.appnucleusmodel;

import java.util.List;

/**
 * The JSON of a message card, as sdk.Messaging writes it from sdk.Message. Gson reads and writes
 * it whole, so it declares every field of that JSON under the same names: a field left out here
 * would be lost when the message is written back.
 */
public class Message {
	private String id;
	private String from;
	private List<String> to;
	private String subject;
	private String body;
	private int urgency;
	private List<Attachment> attachments;
	private String sentDate;
	private String deliveryDate;
	private String readDate;
	private String thread;
	private int type;
	private String responseTo;
	private String box;

	public Message() {
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}
}
