/*
 * Pairs a card element with the EditText that edits it; FormItem leaves the EditText null for
 * children that are not free text.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.widget.EditText;

import com.ralrador.android.client.model.CardElement;

public class FieldItem {
	
	private EditText editText;
	private CardElement cardElement;
	
	public void setCardElement(CardElement cardElement){
		this.cardElement = cardElement;
	}
	
	public CardElement getCardElement(){
		return cardElement;
	}
	
	public void setEditText(EditText editText){
		this.editText = editText;
	}
	
	public EditText getEditText(){
		return editText;
	}

}
