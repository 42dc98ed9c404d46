package com.ralrador.android.nativeapp.presenter.item;

import android.content.Context;
import android.view.View;

import com.ralrador.android.nativeapp.ui.component.RegularItemView;

/**
 * Question row that also holds prototype and card element uids. Both default to "" and are not
 * passed to the view by this class.
 */
public class RegularItem extends QuestionListItem {

	private String mPrototypeUid = "";
	private String mCardElementUid = "";

	public RegularItem() {
		super();
	}

	/**
	 * The view is created on the first draw and reused after that, so each later call returns the
	 * same instance.
	 */
	public View draw(Context pContext) {
		if( mView == null ) {
			mView = new RegularItemView( pContext, this);
		}

		return mView;
	}

	/**
	 * @uml.property name="mPrototypeUid"
	 */
	public void setPrototypeUid(String mPrototypeUid) {
		this.mPrototypeUid = mPrototypeUid;
	}

	/**
	 * Getter of the property <tt>mPrototypeUid</tt>
	 * 
	 * @return Returns the mPrototypeUid.
	 * @uml.property name="mPrototypeUid"
	 */
	public String getPrototypeUid() {
		return mPrototypeUid;
	}

	/**
	 * @uml.property name="mCardElementUid"
	 */
	public void setCardElementUid(String mCardElementUid) {
		this.mCardElementUid = mCardElementUid;
	}

	/**
	 * Getter of the property <tt>mCardElementUid</tt>
	 * 
	 * @return Returns the mCardElementUid.
	 * @uml.property name="mCardElementUid"
	 */
	public String getCardElementUid() {
		return mCardElementUid;
	}

}
