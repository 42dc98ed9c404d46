package com.ralrador.android.client.appnucleusmodel;

/**
 * An attachment in the JSON of a message card (see Message): the resource id it refers to and
 * the name, MIME type and path it was attached from.
 */
public class Attachment {
	private String id;
	private String name;
	private String mimeType;
	private String filePath;

	public Attachment() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
