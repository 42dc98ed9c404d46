/*
 * Base list item that keeps one view, which subclasses can build once and reuse across draws.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.view.View;

import com.ralrador.android.common.ui.interfaces.IListItem;

public abstract class BasicItem implements IListItem {
	
	protected View mView;
	
}
