package com.ralrador.android.nativeapp.presenter.item;

import android.content.Context;
import android.view.View;

import com.ralrador.android.client.model.Card;
import com.ralrador.android.nativeapp.ui.component.QuestionItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * Question row whose answers are the AnswerItem children. The fields default to "" and the
 * separator defaults to false.
 */
public class QuestionItem extends QuestionListItem {

	private Card mCard;
	private List<AnswerItem> mChildren = new ArrayList<AnswerItem>();
	private String mIconName = "";
	private String mIconClickedName = "";
	private String mPrototypeUid = "";
	private String mCardElementUid = "";
	private boolean mSeparator;

	public QuestionItem() {

	}

	public QuestionItem(boolean pSeparator) {
		this.mSeparator = pSeparator;
	}

	public View draw(Context pContext) {
		// The view is built once. A separator flag or data set after the first draw doesn't reach
		// the cached view.
		if (mView == null) {
			mView = new QuestionItemView(pContext, this, mSeparator);
		}
		return mView;
	}

	/**
	 * Each answer is unchecked both on the item and on its card element, so every child must have
	 * an element set.
	 */
	public void clearAllSel() {
		for( AnswerItem ai: getChildren() ) {
			ai.setChecked( false);
			ai.getElement().setAnswer( false);
		}
	}
	
	public void setCard(Card pCard) {
		this.mCard = pCard;
	}

	public Card getCard() {
		return mCard;
	}

	/**
	 * @uml.property  name="mCardElementUid"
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
	 * @param pChildren
	 * @uml.property name="mChildren"
	 */
	public void setChildren(List<AnswerItem> pChildren) {
		this.mChildren = pChildren;
	}

	/**
	 * Getter of the property <tt>mChildren</tt>
	 * 
	 * @return Returns the mChildren.
	 * @uml.property name="mChildren"
	 */
	public List<AnswerItem> getChildren() {
		return mChildren;
	}

	/**
	 * @param pIconClickedName
	 * @uml.property name="mIconClickedName"
	 */
	public void setIconClickedName(String pIconClickedName) {
		this.mIconClickedName = pIconClickedName;
	}

	/**
	 * Getter of the property <tt>mIconClickedName</tt>
	 * 
	 * @return Returns the mIconClickedName.
	 * @uml.property name="mIconClickedName"
	 */
	public String getIconClickedName() {
		return mIconClickedName;
	}

	/**
	 * @param pIconName
	 * @uml.property name="mIconName"
	 */
	public void setIconName(String pIconName) {
		this.mIconName = pIconName;
	}

	/**
	 * Getter of the property <tt>mIconName</tt>
	 * 
	 * @return Returns the mIconName.
	 * @uml.property name="mIconName"
	 */
	public String getIconName() {
		return mIconName;
	}

}
