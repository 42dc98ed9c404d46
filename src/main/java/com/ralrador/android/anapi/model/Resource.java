package com.ralrador.android.anapi.model;

/**
 * A resource of a document as the page reads it: {id, name, mimeType, SHA2, type}.
 */
public class Resource {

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

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setSHA2(String SHA2) {
		this.SHA2 = SHA2;
	}

	public void setType(Type type) {
		this.type = type;
	}
}
