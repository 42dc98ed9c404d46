/*
 * Renders a card element as a form inside a given panel and records, for each child, which
 * EditText holds its answer. Callers set the element before calling draw, then read getChildren to
 * reach each child element and its EditText.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.common.business.helper.ColorHelper;

import java.util.ArrayList;
import java.util.List;

public class FormItem {
	/**
	 * Shared by every view added here: full width, with height wrapping the content.
	 */
	static final LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	private CardElement mElement;
	private Card mCard;
	private TextView mTextView;
	private List<FieldItem> mChildren;
	public FormItem() {
		mChildren = new ArrayList<FieldItem>();
	}
	public void draw(Context ctx, LinearLayout panel){
		// The element's own value, when non-empty, becomes a bold heading above the children.
		String value = getElement().getValue();
		if(value != null && value.length()!=0){
			mTextView = new TextView(ctx);
			mTextView.setText(value);
			mTextView.setTextColor(ColorHelper.getTextColor());
			mTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			panel.addView(mTextView, layout_params);
		}
		EditText et;
		TextView tv;
		FieldItem answerItem;
		// Free-text children get an EditText prefilled with their value; other children get a bold
		// label and a null EditText.
		for (CardElement ce : getElement().getElements()) {
			if (ce.isFreeText()) {
				et = new EditText(ctx);
				et.setText(ce.getValue());
				panel.addView(et, layout_params);
			}else{
				tv = new TextView(ctx);
				tv.setText(ce.getValue());
				tv.setTextColor(ColorHelper.getTextColor());
				tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				panel.addView(tv, layout_params);
				et = null;
			}
			// Each call appends new entries, so the list holds one entry per child for every draw
			// call.
			answerItem = new FieldItem();
			answerItem.setEditText(et);
			answerItem.setCardElement(ce);
			getChildren().add(answerItem);
		}
	}
	public void setElement(CardElement element) {
		mElement = element;
	}
	public CardElement getElement() {
		return mElement;
	}
	public void setChildren(List<FieldItem> children) {
		mChildren = children;
	}
	public List<FieldItem> getChildren() {
		return mChildren;
	}
	public void setCard(Card card) {
		this.mCard = card;
	}
	public Card getCard() {
		return mCard;
	}
}
