/*
 * CategoryItem subclass that forwards every constructor argument unchanged and adds no behaviour
 * of its own.
 */
package com.ralrador.android.nativeapp.presenter.item;

import com.ralrador.android.common.ui.interfaces.IClickableListCallback;

public class MsgItem extends CategoryItem {
	public MsgItem(IClickableListCallback catListCallback, String catUid, String category, String count, boolean isListProto) {
		super(catListCallback, catUid, category, count, isListProto);
	}
}
