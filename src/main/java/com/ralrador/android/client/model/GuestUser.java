/*
 * Holds a guest account record and converts it to and from a byte array. getBytes writes uid,
 * legal name, login name, password and expiration as UTF strings, then a count and that many
 * access item strings. The byte-array constructor reads them back in the same order. That order
 * differs from the field declaration order, so both methods must change together.
 */
package com.ralrador.android.client.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GuestUser {

	private String uid = "";
	private String loginName = "";
	private String password = "";
	private String expiration = "";

	private List<String> accessItems;

	private String legalName = "";

	public GuestUser() {

	}

	/**
	 * Any read failure is swallowed: fields read before it keep their values and later ones stay
	 * at their defaults, so truncated bytes still yield an object. The access item list is created
	 * only for a count above zero, so a count of 0 leaves it null.
	 */
	public GuestUser(byte[] buff) {

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buff));

		try {

			this.setUid(dis.readUTF());
			this.setLegalName(dis.readUTF());

			this.setLoginName(dis.readUTF());
			this.setPassword(dis.readUTF());
			this.setExpiration(dis.readUTF());

			int iCount = dis.readInt();
			if (iCount > 0) {
				this.setAccessItems(new ArrayList<String>());
				for (int i = 0; i < iCount; i++) {
					this.getAccessItems().add(dis.readUTF());
				}
			}
		} catch (Exception ex) {
			// reconstruct failed
		}
	}

	public byte[] getBytes() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeUTF(this.getUid());
		dos.writeUTF(this.getLegalName());

		dos.writeUTF(this.getLoginName());
		dos.writeUTF(this.getPassword());
		dos.writeUTF(this.getExpiration());

		// A null list is written as count 0, just like an empty list, and reading either back
		// gives a null list.
		if (this.getAccessItems() != null) {
			dos.writeInt(this.getAccessItems().size());
			for (String s : this.getAccessItems()) {
				dos.writeUTF(s);
			}
		} else {
			dos.writeInt(0);
		}

		// Flush before taking the array so it holds every byte written.
		dos.flush();
		return baos.toByteArray();
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUid() {
		return uid;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}

	public String getExpiration() {
		return expiration;
	}

	public void setAccessItems(List<String> accessItems) {
		this.accessItems = accessItems;
	}

	public List<String> getAccessItems() {
		return accessItems;
	}

	public void setLegalName(String legalName) {
		this.legalName = legalName;
	}

	public String getLegalName() {
		return legalName;
	}

}
