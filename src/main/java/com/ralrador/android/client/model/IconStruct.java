package com.ralrador.android.client.model;

public class IconStruct {
	public boolean isBackground;
	public String name;
	public int width;
	public int height;
	public String mimetype;// default image-png
	public boolean isAvailOnServer;// false when the icon is not available on the server
	public String parameterName;

	/**
	 * Both constructors start with the icon marked available and mimetype "image-png". The
	 * single-name constructor leaves parameterName null.
	 */
	public IconStruct(String name, String paraName) {
		isAvailOnServer = true;
		mimetype = "image-png";
		this.name = name;
		this.parameterName = paraName;
	}

	public IconStruct(String name) {
		isAvailOnServer = true;
		mimetype = "image-png";
		this.name = name;
	}
}
