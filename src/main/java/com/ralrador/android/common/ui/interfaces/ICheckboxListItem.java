package com.ralrador.android.common.ui.interfaces;

import android.widget.Checkable;

/**
 * Interface that defines checkbox list items.
 * 
 *
 */
public interface ICheckboxListItem extends Checkable {

	/**
	 * @return the text displayed on the list item.
	 */
	@Override
	public String toString();
	
}
