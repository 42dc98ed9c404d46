package com.ralrador.android.anapi.model;

/**
 * Every reply of the AppNucleusNative bridge: {error, data}. Gson leaves out a null member, so a
 * success carries only data (or nothing) and a failure only error.
 */
public class JSResponse {

	private JSError error;
	private Object data;

	public JSResponse(JSError error, Object data) {
		this.error = error;
		this.data = data;
	}
}
