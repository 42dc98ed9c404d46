package com.ralrador.android.anapi.model;

/**
 * The error of a bridge reply: {code, message}.
 */
public class JSError {

	private int code;
	private String message;

	public JSError(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
