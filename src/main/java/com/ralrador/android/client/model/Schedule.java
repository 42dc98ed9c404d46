/*
 * Holds one scheduled entry tied to a card and a card element. It has a time as a long, integer
 * type, status and shown values, a notification id, and free-form status list, description and
 * options strings. The copy constructor and deepClone produce a copy of all ten fields. Since
 * every field is a primitive or an immutable string, changing one copy never affects the other.
 */
package com.ralrador.android.client.model;

public class Schedule {

	/**
	 * Status codes offered to callers; nothing in this class sets or checks them.
	 */
	public static final int STATUS_COMPLEX_INIT = 99998; 
	public static final int STATUS_COMPLEX_CHANGED = 99999; 

	private long time = 0L;
	private int type = 0;
	private int status = 0;
	private String statusList = "";
	private int shown = 0;
	private int notificationId = 0;

	private String cardUID="";
	private String cardElementUID = "";
	private String description = "";
	private String options = "";

	public Schedule() {

	}
	/**
	 * Reads the other schedule's fields directly, except cardElementUID, which goes through its
	 * getter and gives the same value.
	 */
	public Schedule(Schedule schedule) {
		this.cardElementUID = schedule.getCardElementUID();
		this.cardUID = schedule.cardUID;
		this.description = schedule.description;
		this.notificationId = schedule.notificationId;
		this.shown = schedule.shown;
		this.options = schedule.options;
		this.status = schedule.status;
		this.statusList = schedule.statusList;
		this.time = schedule.time;
		this.type = schedule.type;
	}
	public Schedule deepClone() {
		return new Schedule(this);
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}
	public int getNotificationId() {
		return this.notificationId;
	}

	public void setTime(long time) {
		this.time = time;
	}
	public long getTime() {
		return this.time;
	}

	public void setType(int type) {
		this.type = type;
	}
	public int getType() {
		return this.type;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	public int getStatus() {
		return status;
	}

	public void setStatusList(String statusList) {
		this.statusList = statusList;
	}

	public String getStatusList() {
		return statusList;
	}

	public void setShown(int shown) {
		this.shown = shown;
	}
	public int getShown() {
		return this.shown;
	}

	public void setCardUID(String cardUID) {
		this.cardUID = cardUID;
	}

	public String getCardUID() {
		return this.cardUID;
	}

	public void setCardElementUID(String cardElementUID) {
		this.cardElementUID = cardElementUID;
	}
	public String getCardElementUID() {
		return this.cardElementUID;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	public String getDescription() {
		return this.description;
	}

	public void setOptions(String options) {
		this.options = options;
	}
	public String getOptions() {
		return this.options;
	}
}
