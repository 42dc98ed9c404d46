/*
 * Abstract base for question-list rows that holds the bound CardElement and a text value, which
 * starts empty. Subclasses supply draw and may override the redraw, fire and save hooks, which do
 * nothing here.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ralrador.android.client.model.CardElement;

public abstract class QuestionListItem extends BasicItem {

	private CardElement mElement;
	private String mText = "";

	public QuestionListItem() {
		super();
	}

	public void redraw(View pV, Context pContext) {

	}

	public abstract View draw(Context pContext);

	/**
	 * Subclasses that act on a tap override this; the base does nothing.
	 */
	public void fire(Activity pA) {

	}

	public void save(String pText) {

	}

	/**
	 * @uml.property name="mElement"
	 */
	public void setElement(CardElement pElement) {
		this.mElement = pElement;
	}

	/**
	 * Getter of the property <tt>mElement</tt>
	 * 
	 * @return Returns the mElement.
	 * @uml.property name="mElement"
	 */
	public CardElement getElement() {
		return mElement;
	}
	
	public void setText( String text ) {
		this.mText = text;
	}
	
	public String getText() {
		return mText;
	}

}
