/*
 * Groups a last-update string with a list of configuration items. The two-argument constructor
 * stores the given list object itself, so later changes to that list show through getConfigItems.
 */
package com.ralrador.android.client.model;

import java.util.ArrayList;
import java.util.List;

public class OtaConfigInfo {
	
	private String mLastupdate ="";
	private List<OtaConfigItem> mConfigItems =new ArrayList<OtaConfigItem>(); 
	
	public OtaConfigInfo(){
		
	}
	
	public OtaConfigInfo(String lastupdate, List<OtaConfigItem> configItems){
		this.setLastUpdate(lastupdate);
		this.setConfigItems(configItems);
	}
	
	public void setConfigItems(List<OtaConfigItem> mConfigItems) {
		this.mConfigItems = mConfigItems;
	}
	public List<OtaConfigItem> getConfigItems() {
		return mConfigItems;
	}
	public void setLastUpdate(String mLastupdate) {
		this.mLastupdate = mLastupdate;
	}
	public String getLastupdate() {
		return mLastupdate;
	}
}
