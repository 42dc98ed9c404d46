package com.ralrador.android.nativeapp.presenter.item;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.common.ui.interfaces.IQuestionListCallback;
import com.ralrador.android.nativeapp.QuestionListActivity;
import com.ralrador.android.nativeapp.ui.component.AnswerItemView;

/**
 * Answer row under a QuestionItem parent; the parent, its card and its question element must be
 * set before save or fire runs.
 */
public class AnswerItem extends QuestionListItem {
	private QuestionListActivity mActivity;
	private IQuestionListCallback mQuestionListCallback;
	
	private boolean mIsChecked;
	private boolean mIsForm;
	private String mIconName = "";
	private String mIconClickedName = "";
	private String mPrototypeUid = "";	//UID of prototype the card belongs to
	private String mCardElementUid = "";
	private QuestionItem mParent;
	private boolean mIsReadOnly;	//true if item is read only
	private int mQuantityChecked;
	private int mQuantityUnchecked;
	
	public AnswerItem(IQuestionListCallback pQuestionListCallback) {
		mQuestionListCallback = pQuestionListCallback;
	}
	
	public View draw(Context context) {
		// The view is built once and reused; later draws only refresh its image so the checked
		// state shows.
		if (mView == null) {
			mView = new AnswerItemView(context, this, mQuestionListCallback);
		} else {
			((AnswerItemView) mView).setImageView();
		}
		return mView;
	}

	/**
	 * Set answer item's text and set a preventive mark about editing
	 * @param txt is the answer text
	 */
	public void save(String txt) {
		if (getElement().isFreeText()) {
			CardElement question = getParent().getElement();
			Card qCard = getParent().getCard();
			
			/*
			 * Append the edit hint to the displayed text if the card is
			 * updatable or if read-only was not indicated.
			 */
			String itemName = txt;
			// The hint is added only to the displayed text and only when an application context
			// exists; the element value keeps the bare text.
			if ((qCard.isUpdatable() || !getActivity().mIsReadOnly) && GlobalHelper.getApplicationContext() != null) {
				itemName += GlobalHelper.getApplicationContext().getString(GlobalHelper.getResourceIdByName("string", "ClickToEditMsg"));
			}
			setText(itemName);
			
			/*
			 * Set this as the answer. If the card is not multiselect, only this 
			 * one can be the answer.
			 */
			getElement().setValue(txt);
			// setChecked is repeated after clearAllSel so that, for single selection, this item
			// ends as the only checked answer.
			setChecked(true);
			if (!question.isMultiSel()) {
				getParent().clearAllSel();
				setChecked(true);
			}
			getElement().setAnswer(true);
		}
	}
	
	/**
	 * Show text box for editing for Free Text answer
	 * @param activity
	 * @param ansElm is free text answer
	 */
	private void showTextBox(Activity activity, CardElement ansElm) {
		// dialog id 3: free text entry, built anew so that it shows this answer's text
		activity.removeDialog(3);
		activity.showDialog(3);		
	}
	
	/**
	 * Acts only if the question has no answer yet, or the card is updatable or one-by-one.
	 */
	public void fire(Activity activity) {
		CardElement   question = getParent().getElement();
		Card  		  card 	   = getParent().getCard();
       
        if(!question.isAnswer() || card.isUpdatable() || card.isOneByOne()) {
        	// && binds tighter than ||, so a form item always opens the text box, but a free-text
        	// item only while unchecked.
        	if (getElement().isFreeText() && !isChecked() || isForm()) {	//Free Text or Form Editing
        		showTextBox(activity, getElement());
        	}
        	else if (!card.isAnswered() || !card.isUpdatable() || 
        			 !card.isOneByOne()) {	
        		if (question.isMultiSel()) {	//Multi-Selection
        			setChecked(!isChecked());
        		} 
        		else {  //Single Selection
        			// In single selection, a checked free-text answer is unchecked here instead of
        			// being reopened for editing.
        			if (getElement().isFreeText()) {
        				setChecked(false);
        			} 
        			else {
        				// Every sibling, this one included, loses both checked and answer state
        				// first; all children must be AnswerItems or the cast throws.
        				for (int i = 0; i < getParent().getChildren().size(); i++) {
        					((AnswerItem) getParent().getChildren().get(i)).setChecked(false);                      
        					((AnswerItem) getParent().getChildren().get(i)).getElement().setAnswer(false);
        				}
        				setChecked(true);
        			}              
        		}     
        		// The element's answer flag follows the checked state from every branch above.
        		getElement().setAnswer(isChecked());
        		// The activity must be a ListActivity whose adapter is a BaseAdapter; the refresh
        		// redraws all rows' check images.
        		ListAdapter listAdapter = ((ListActivity)activity).getListAdapter();
        		if (listAdapter != null) {
        			((BaseAdapter) listAdapter).notifyDataSetChanged();
        		}
        	}
        }
	}
	
	/**
	 * Set the quantity of the answers that are checked.
	 * @param quantity
	 */
	public void setQuantityChecked(int quantity) {
		this.mQuantityChecked = quantity;
	}
	
	/**
	 * Get the quantity of the answers are checked.
	 * @return the quantity of the answers are checked.
	 */
	public int getQuantityChecked() {
		return this.mQuantityChecked;
	}
	
	/**
	 * Set the quantity of the answers that are unchecked.
	 * @param quantity
	 */
	public void setQuantityUnchecked(int quantity) {
		this.mQuantityUnchecked = quantity;
	}
	
	/**
	 * Get the quantity of the answers that are unchecked.
	 * @return the quantity of the answers that are unchecked.
	 */
	public int getQuantityUnchecked() {
		return this.mQuantityUnchecked;
	}
	
	/**
	 * Set if the answer has been chosen by the user.
	 * @param isChecked true if the user selected the answer and false if not.
	 */
	public void setChecked(boolean isChecked) {		
		this.mIsChecked = isChecked;
	}
	
	/**
	 * Return true if the answer has been chosen by the user and false if not.
	 * @return true if the answer has been chosen by the user and false if not.
	 */
	public boolean isChecked() {
		return this.mIsChecked;
	}
	
	/**
	 * Set if the answer is part of a form.
	 * @param isForm True if part of a form and false if not.
	 */
	public void setForm(boolean isForm) {
		this.mIsForm = isForm;
	}
	
	/**
	 * Return true if the answer is part of a form and false if not.
	 * @return True if the answer is part of a form and false if not.
	 */
	public boolean isForm() {
		return this.mIsForm;
	}
	
	/**
	 * Set the QuestionListActivity.
	 *
	 * @param activity
	 */
	public void setActivity(QuestionListActivity activity) {
		this.mActivity = activity;
	}
	
	/**
	 * Return the QuestionListActivity.
	 * @return The current QuestionListActivity.
	 */
	public QuestionListActivity getActivity() {
		return this.mActivity;
	}
	
	/**
	 * Set the icon name.
	 * @param iconName Name of the icon name.
	 */
	public void setIconName(String iconName) {
		this.mIconName = iconName;
	}
	
	/**
	 * Return the icon's name.
	 * @return The icon's name.
	 */
	public String getIconName() {
		return this.mIconName;
	}
	
	/**
	 * Set the icon clicked name.
	 * @param iconClickedName Name of the icon clicked name.
	 */
	public void setIconClickedName(String iconClickedName) {
		this.mIconClickedName = iconClickedName;
	}
	
	/**
	 * Return the icon's clicked name.
	 * @return The icon's clicked name.
	 */
	public String getIconClickedName() {
		return this.mIconClickedName;
	}
	
	/**
	 * Set the prototype's uid the card belongs to.
	 * @param prototypeUid
	 */
	public void setPrototypeUid(String prototypeUid) {
		this.mPrototypeUid = prototypeUid;
	}
	
	/**
	 * Return the prototype uid that the card belongs to.
	 * @return The prototype uid that the card belongs to.
	 */
	public String getPrototypeUid() {
		return this.mPrototypeUid;
	}
	
	/**
	 * Set card element uid.
	 * @param cardElementUid
	 */
	public void setCardElementUid(String cardElementUid) {
		this.mCardElementUid = cardElementUid;
	}
	
	/**
	 * Get card element uid.
	 * @return the card element uid
	 */
	public String getCardElementUid() {
		return this.mCardElementUid;
	}
	
	/**
	 * Set the question this answer belongs to.
	 * @param parent
	 */
	public void setParent(QuestionItem parent) {
		this.mParent = parent;
	}
	
	/**
	 * Get the question this answer belongs to.
	 * @return the parent question
	 */
	public QuestionItem getParent() {
		return this.mParent;
	}
	
	/**
	 * Set the indicator of if the item is to be read only.
	 * @param isReadOnly
	 */
	public void setReadOnly(boolean isReadOnly) {
		this.mIsReadOnly = isReadOnly;
	}
	
	/**
	 * Get the boolean indicating if the item is set to be read only.
	 * @return true if the item is read only
	 */
	public boolean isReadOnly() {
		return this.mIsReadOnly;
	}
}
