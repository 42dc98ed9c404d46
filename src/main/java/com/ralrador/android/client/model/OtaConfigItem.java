/*
 * Holds one configuration entry: a name string, a value string and a useDefault flag that starts
 * true. The three-argument constructor sets all three through the setters.
 */
package com.ralrador.android.client.model;

public class OtaConfigItem {
	
	private String mName ="";
	private String mValue="";
	private boolean useDefault = true;
	
	public OtaConfigItem(){
		
	}
	
	public OtaConfigItem(String name, String value, boolean bUseDefault){
		this.setName(name);
		this.setValue(value);
		this.setUseDefault(bUseDefault);
	}
	
	public void setValue(String mValue) {
		this.mValue = mValue;
	}
	public String getValue() {
		return mValue;
	}
	public void setName(String mName) {
		this.mName = mName;
	}
	public String getName() {
		return mName;
	}
	
	public void setUseDefault(boolean useDefault) {
		this.useDefault = useDefault;
	}
	public boolean isUseDefault() {
		return useDefault;
	}
}
