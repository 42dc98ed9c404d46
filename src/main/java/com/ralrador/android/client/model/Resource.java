/*
 * Describes a stored resource file: id, name, path, a SYSTEM or USER type, a mime type and a SHA2
 * string, with conversion to and from bytes. getBytes writes the last-update value inherited from
 * Updatable, then these six fields, all as UTF strings. The byte constructor reads them in the
 * same order. The delete flag lives only in memory and is not part of the byte form.
 */
package com.ralrador.android.client.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Resource extends Updatable {
	private boolean isDelete;
	private String id = "";
	private String name = "";
	private String filePath = "";
	private Type type;
	private String mimeType = "";
	private String SHA2 = "";

	public enum Type {
		SYSTEM, USER;
	}

	/**
	 * Empty constructor.
	 */
	public Resource() {
		
	}

	/**
	 * Constructor from bytes.
	 */
	public Resource(byte[] resourceBytes) {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(resourceBytes));
		
		try {
			this.setLastUpdate(dis.readUTF());
			this.setId(dis.readUTF());
			this.setName(dis.readUTF());
			this.setFilePath(dis.readUTF());
			// The type is stored by its enum name. An unknown name makes valueOf throw, the catch
			// below absorbs it, and type stays null while mimeType and SHA2 stay empty.
			this.setType(Type.valueOf(dis.readUTF()));
			this.setMimeType(dis.readUTF());
			this.setSHA2(dis.readUTF());
		} catch (Exception ex) {
			// failed read
		}		
	}
		
	@Override
	public byte[] getBytes() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		dos.writeUTF(this.getLastUpdate());
		dos.writeUTF(this.getId());
		dos.writeUTF(this.getName());
		dos.writeUTF(this.getFilePath());
		// The type must be set first; a null type throws NullPointerException here and no bytes
		// are returned.
		dos.writeUTF(this.getType().name());
		dos.writeUTF(this.getMimeType());
		dos.writeUTF(this.getSHA2());

	    dos.flush();		
		return baos.toByteArray();
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}
	public boolean isDelete() {
		return isDelete;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return this.id;
	}

	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return this.name;
	}

	public void setFilePath(String path) {
		this.filePath = path;
	}

	public String getFilePath() {
		return this.filePath;
	}

	public void setType(Type type) {
		this.type = type;
	}
	
	public Type getType() {
		return this.type;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public String getMimeType() {
		return mimeType;
	}

	public void setSHA2(String SHA2) {
		this.SHA2 = SHA2;
	}
	public String getSHA2() {
		return SHA2;
	}
}
