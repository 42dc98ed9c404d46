package com.ralrador.android.client.model;

/**
 * One status option of an alert, from the "name:value:uid" list of its schedule. The value is
 * the status code as text.
 */
public class ScheduleStatus {
	private String name;
	private String value;
	private String uid;

	public ScheduleStatus(String name, String value, String uid) {
		this.name = name;
		this.value = value;
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
