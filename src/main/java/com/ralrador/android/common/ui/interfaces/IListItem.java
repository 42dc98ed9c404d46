package com.ralrador.android.common.ui.interfaces;

import android.content.Context;
import android.view.View;

/**
 * Interface that defines all list items.
 * 
 *
 */
public interface IListItem {

	/**
	 * Get the view for the list item.
	 * 
	 * @param pContext
	 *            the Android Context.
	 * @return the view.
	 */
	public View draw(Context pContext);
}
