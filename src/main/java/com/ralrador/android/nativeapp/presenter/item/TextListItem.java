package com.ralrador.android.nativeapp.presenter.item;

import android.content.Context;
import android.view.View;

import com.ralrador.android.nativeapp.ui.component.TextListView;

/**
 * Coloured text row. Text and colour are read by the view, which is created once on the first
 * draw.
 */
public class TextListItem extends BasicItem {

	private int mColor;
	private String mText;

	/**
	 * Uses the setters, so a subclass overriding them also sees the constructor values.
	 */
	public TextListItem(String pText, int pColor) {
		setText(pText);
		setColor(pColor);
	}

	public View draw(Context pContext) {
		if (mView == null) {
			mView = new TextListView(pContext, this);
		}

		return mView;
	}
	
	/**
	 * @param pColor
	 * @uml.property  name="mColor"
	 */
	public void setColor(int pColor) {
		this.mColor = pColor;
	}

	/**
	 * Getter of the property <tt>mColor</tt>
	 * @return  Returns the mColor.
	 * @uml.property  name="mColor"
	 */
	public int getColor() {
		return mColor;
	}

	/**
	 * @param pText
	 * @uml.property  name="mText"
	 */
	public void setText(String pText) {
		this.mText = pText;
	}

	/**
	 * Getter of the property <tt>mText</tt>
	 * @return  Returns the mText.
	 * @uml.property  name="mText"
	 */
	public String getText() {
		return mText;
	}

}
