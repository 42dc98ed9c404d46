/*
 * Plain holder for registration settings: two string ids, two long values and two flags, with no
 * logic beyond the accessors. Nothing here reads or acts on the values.
 */
package com.ralrador.android.client.model;

public class CloudConfiguration {
	private String registrationID;
	private long backOff;
	private long lastRegistrationChange;
	private String C2DMSender;
	private boolean registeredWithBackend;
	private boolean enabled;
	
	/**
	 * Only enabled gets a non-default start value here; registeredWithBackend starts false and
	 * both ids start null.
	 */
	public CloudConfiguration(){
		this.enabled = true;
	}
	
	public String getRegistrationID() {
		return registrationID;
	}
	public void setRegistrationID(String registrationID) {
		this.registrationID = registrationID;
	}
	public long getBackOff() {
		return backOff;
	}
	public void setBackOff(long backOff) {
		this.backOff = backOff;
	}
	public long getLastRegistrationChange() {
		return lastRegistrationChange;
	}
	public void setLastRegistrationChange(long lastRegistrationChange) {
		this.lastRegistrationChange = lastRegistrationChange;
	}
	public String getC2DMSender() {
		return C2DMSender;
	}
	public void setC2DMSender(String c2dmSender) {
		C2DMSender = c2dmSender;
	}
	public boolean isRegisteredWithBackend() {
		return registeredWithBackend;
	}
	public void setRegisteredWithBackend(boolean registeredWithBackend) {
		this.registeredWithBackend = registeredWithBackend;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
