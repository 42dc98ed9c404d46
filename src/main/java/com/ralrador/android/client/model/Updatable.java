package com.ralrador.android.client.model;

import com.ralrador.android.client.DateUtil;

import java.io.IOException;
import java.util.Date;

/**
 * Base of every record the vault server syncs: its uid and the server's last-update text, kept
 * exactly as received (yyyy-MM-ddTHH:mm:ss.SSS+hh:mm) because the sync request sends it back and
 * lists compare it as a string. Both start empty, never null. Subclasses write the rest of their
 * fields through getBytes; the uid has its own column.
 */
public abstract class Updatable {
	protected String uid = "";
	protected String lastUpdate = "";

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	/**
	 * The last update as a date; an empty or unreadable value gives the epoch, so callers that
	 * compare it with file times always have a date.
	 */
	public Date getLastUpdateAsDate() {
		Date date = DateUtil.StringDateToDate(lastUpdate);
		return date != null ? date : new Date(0);
	}

	public void setLastUpdateAsDate(Date date) {
		this.lastUpdate = DateUtil.DateToString(date);
	}

	public abstract byte[] getBytes() throws IOException;
}
