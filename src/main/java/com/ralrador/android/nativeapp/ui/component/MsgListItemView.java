/*
 * Renders a message card as a row from the "msg_list_item" layout, filling sender, date, title and
 * body from the card's elements and picking a read or unread icon. Sender, date and title come
 * from positions 0, 1 and 2 of getAllElements. The body is the first element whose name equals the
 * localized "Message" string. All text uses the default text color.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.nativeapp.presenter.item.CardItem;

import java.util.List;

public class MsgListItemView extends LinearLayout {

	
	private CardItem mCardItem = null;
	
	private ImageView mImageView;
	private TextView mFrom;
	private TextView mTitle;
	private TextView mbody;
	private TextView mDate;
	
	public MsgListItemView(Context context,  CardItem cardItem) {
		
		super(context);
		mCardItem= cardItem;
		
		Card card = cardItem.getCard();
		inflate(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "msg_list_item"), this);
		
		mImageView = (ImageView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "image"));
		mFrom = (TextView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "from"));
		mFrom.setTextColor(ColorHelper.getTextColor());
		mDate = (TextView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "date"));
		mDate.setTextColor(ColorHelper.getTextColor());
		mTitle = (TextView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "title"));
		mTitle.setTextColor(ColorHelper.getTextColor());
		mbody = (TextView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "body"));
		mbody.setTextColor(ColorHelper.getTextColor());
		
		// card element
		// 0 from
		// 1 date
		// 2 title
		// message is found by its name
		
		List<CardElement> elements = card.getAllElements();
		Resources res = getResources();
		// The body is matched by this localized string, so element names in the card data must
		// equal it in the current locale.
		String sMessage = res.getString(GlobalHelper.getResourceIdByName(context.getPackageName(), "string", "Message"));
		
		// Positions 0 to 2 need at least three elements, or List.get throws
		// IndexOutOfBoundsException; the null checks only skip null entries.
		CardElement element = elements.get(0);
		if (null != element) {
			mFrom.setText(element.getValue());
		}
		element = elements.get(1);
		if (null != element) {
			mDate.setText(element.getValue());
		}
		element = elements.get(2);
		if (null != element) {
			mTitle.setText(element.getValue());
		}
				
		// Stops at the first name match; with no match the body keeps the layout's text. Every
		// element checked must have a non-null name.
		for (int i = 0;i < elements.size();i ++) {
			element = elements.get(i);
			if (element.getName().equals(sMessage)) {
				mbody.setText(element.getValue());
				break;
			}
		}
		
		// The icon name follows the card's read flag.
		UIHelper.setAppImage(mImageView, card.isRead() ? "message.read.icon" : "message.unread.icon", context.getResources());
		
	}
}
