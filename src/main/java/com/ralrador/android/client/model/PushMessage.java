package com.ralrador.android.client.model;

/**
 * A push message, from the text command|title|message|parameter|hmac. Parts a message lacks stay
 * empty, so the text signed for validation never holds "null".
 */
public class PushMessage {
	private String command = "";
	private String title = "";
	private String message = "";
	private String parameter = "";
	private String hmac = "";
	private boolean isValid;

	public PushMessage() {
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public String getHMAC() {
		return hmac;
	}

	public void setHMAC(String hmac) {
		this.hmac = hmac;
	}

	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}
}
