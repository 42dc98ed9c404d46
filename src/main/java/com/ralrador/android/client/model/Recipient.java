package com.ralrador.android.client.model;

/**
 * A send target: delivery 1 fax, 2 SMS, 3 e-mail (optionally encrypted), with its address,
 * name and the message subject.
 */
public class Recipient {
	private int delivery;
	private String address;
	private String name;
	private boolean isSendEnc;
	private String subject;
	private String password;

	public Recipient() {
	}

	public int getDelivery() {
		return delivery;
	}

	public void setDelivery(int delivery) {
		this.delivery = delivery;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSendEnc() {
		return isSendEnc;
	}

	public void setSendEnc(boolean isSendEnc) {
		this.isSendEnc = isSendEnc;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * Sent with an encrypted e-mail when set; no caller sets it.
	 */
	public String getPassword() {
		return password;
	}
}
