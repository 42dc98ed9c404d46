/*
 * Plain holder of icon names and of prototype and card element uids, each starting as an empty
 * string. It has no view or behaviour of its own and extends no item base class.
 */
package com.ralrador.android.nativeapp.presenter.item;

public class SimpleElementItem {
	
	private String mIconName = "";
	private String mIconClickedName = "";
	private String mPrototypeUid = "";
	private String mCardElementUid = "";
	
	public SimpleElementItem() {
		super();
	}

	/**
	 * @param mCardElementUid the mCardElementUid to set
	 */
	public void setCardElementUid(String mCardElementUid) {
		this.mCardElementUid = mCardElementUid;
	}

	/**
	 * @return the mCardElementUid
	 */
	public String getCardElementUid() {
		return mCardElementUid;
	}
	
	/**
	 * @param mPrototypeUid the mPrototypeUid to set
	 */
	public void setPrototypeUid(String mPrototypeUid) {
		this.mPrototypeUid = mPrototypeUid;
	}
	
	/**
	 * @return the mPrototypeUid
	 */
	public String getPrototypeUid() {
		return mPrototypeUid;
	}
	
	public void setIconName(String pIconName) {
		// The setters store values as given, so null can replace the empty defaults.
		this.mIconName = pIconName;
	}
	

	public String getIconName() {
		return mIconName;
	}
	

	public void setIconClickedName(String pIconClickedName) {
		this.mIconClickedName = pIconClickedName;
	}

	public String getIconClickedName() {
		return mIconClickedName;
	}
	

}
