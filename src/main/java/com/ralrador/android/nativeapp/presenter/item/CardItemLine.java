/*
 * Plain holder for a left and a right text value, both null until set.
 */
package com.ralrador.android.nativeapp.presenter.item;

public class CardItemLine {
	
	private String			mLeft;
	private String			mRight;
	
	public CardItemLine() {
	
	}

	public void setLeft(String left) {
		this.mLeft = left;
	}

	public String getLeft() {
		return mLeft;
	}

	public void setRight(String right) {
		this.mRight = right;
	}

	public String getRight() {

		return mRight;
	}
}
