/*
 * Describes a data group by display attributes and flags, and converts it to and from a byte array
 * for the Updatable base type. getBytes writes lastUpdate and then the group fields in a fixed
 * order, and the byte[] constructor reads them back in that same order, so the two must change
 * together.
 */
package com.ralrador.android.client.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Datagroup extends Updatable {
	private String name = "";
	private String displayName = "";
	private String iconName = "";
	private String description = "";
	private int sequence;
	private boolean isListProto;
	private boolean isRevolve;
	private boolean isExtData;
	/**
	 * isVisible starts true, so a group rebuilt from a buffer too short to reach the visible flag
	 * still reports visible.
	 */
	private boolean isVisible = true;
	/**
	 * isDelete exists only in memory: neither getBytes nor the byte[] constructor touches it, so
	 * it reads false after any round trip through bytes.
	 */
	private boolean isDelete;
	/*
	 * (lastUpdate: String) (name: String) (displayName: String) (iconName:
	 * String) (description: String) (sequence: Integer) (isList: Boolean)
	 * (revolve: Boolean) (extData: Boolean) (visible: Boolean)
	 */

	public Datagroup() {
	}

	/**
	 * Reads fields in the order getBytes writes them. Any exception, such as EOFException on a
	 * truncated buffer, is caught and dropped, so fields read before it keep their values and the
	 * rest keep their defaults. A buffer holding only lastUpdate and name yields a group with
	 * those two set, an empty displayName, sequence 0 and isVisible true.
	 */
	public Datagroup(byte[] buffer) {

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(
				buffer));

		try {
			this.setLastUpdate(in.readUTF());
			this.setName(in.readUTF());
			this.setDisplayName(in.readUTF());
			this.setIconName(in.readUTF());
			this.setDescription(in.readUTF());
			this.setSequence(in.readInt());
			this.setListProto(in.readBoolean());
			this.setRevolve(in.readBoolean());
			this.setExtData(in.readBoolean());
			this.setVisible(in.readBoolean());
		} catch (Exception e) {
		}
	}

	@Override
	public byte[] getBytes() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		out.writeUTF(this.getLastUpdate());
		out.writeUTF(this.getName());
		out.writeUTF(this.getDisplayName());
		out.writeUTF(this.getIconName());
		out.writeUTF(this.getDescription());
		out.writeInt(this.getSequence());
		out.writeBoolean(this.isListProto());
		out.writeBoolean(this.isRevolve());
		out.writeBoolean(this.isExtData());
		out.writeBoolean(this.isVisible());
		out.flush();
		byte[] buffer = baos.toByteArray();
		return buffer;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	public boolean isDelete() {
		return isDelete;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public int getSequence() {
		return sequence;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public String getIconName() {
		return iconName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setListProto(boolean isListProto) {
		this.isListProto = isListProto;
	}

	public boolean isListProto() {
		
		return true;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setExtData(boolean isExtData) {
		this.isExtData = isExtData;
	}

	public boolean isExtData() {
		return isExtData;
	}

	public void setRevolve(boolean isRevolve) {
		this.isRevolve = isRevolve;
	}

	public boolean isRevolve() {
		return isRevolve;
	}

}
