package com.ralrador.android.client.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A wallet user read from a sync user element: the owner or another account the owner may see.
 * The delete flag is not part of the byte form.
 */
public class User extends Updatable {
	private String loginName = "";
	private String legalName = "";
	private String legalVersion = "";
	private boolean isOwner;
	private boolean isDelete;
	// Uids of the datagroups the user sees. Callers remove entries while iterating over it.
	private List<String> datagroups = new CopyOnWriteArrayList<String>();

	public User() {
	}

	/**
	 * Read order must match getBytes. A read failure keeps what was read so far.
	 */
	public User(byte[] data) {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		try {
			this.setLastUpdate(dis.readUTF());
			this.setLoginName(dis.readUTF());
			this.setLegalName(dis.readUTF());
			this.setLegalVersion(dis.readUTF());
			this.setOwner(dis.readBoolean());
			int count = dis.readInt();
			for (int i = 0; i < count; i++) {
				datagroups.add(dis.readUTF());
			}
		} catch (Exception e) {
			// failed read
		}
	}

	@Override
	public byte[] getBytes() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeUTF(this.getLastUpdate());
		dos.writeUTF(this.getLoginName());
		dos.writeUTF(this.getLegalName());
		dos.writeUTF(this.getLegalVersion());
		dos.writeBoolean(this.isOwner());
		dos.writeInt(datagroups.size());
		for (String datagroupUid : datagroups) {
			dos.writeUTF(datagroupUid);
		}
		dos.flush();
		return baos.toByteArray();
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getLegalName() {
		return legalName;
	}

	public void setLegalName(String legalName) {
		this.legalName = legalName;
	}

	/**
	 * Version of the licence agreement the user accepted; empty for none.
	 */
	public String getLegalVersion() {
		return legalVersion;
	}

	public void setLegalVersion(String legalVersion) {
		this.legalVersion = legalVersion;
	}

	public boolean isOwner() {
		return isOwner;
	}

	public void setOwner(boolean isOwner) {
		this.isOwner = isOwner;
	}

	public boolean isDelete() {
		return isDelete;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	/**
	 * The live list, so callers add to it directly.
	 */
	public List<String> getDatagroups() {
		return datagroups;
	}

	public void deleteDatagroup(String uid) {
		datagroups.remove(uid);
	}
}
