/*
 * Renders one row of an appointment list, which is either a date header or an entry for a card. A
 * header inflates its own layout and shows the item's datetime formatted with the item's own date
 * format. An entry reuses the card row layout, picks the message icon the same way the other card
 * rows do, and draws the nickname and date as two rows through drawTextByLine. For a header,
 * mImage stays null.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.common.business.helper.ColorHelper;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.nativeapp.presenter.item.CalendarItem;
import com.ralrador.android.nativeapp.presenter.item.CardItemLine;

@SuppressLint({ "ViewConstructor"})
public class CalendarItemView extends LinearLayout {

	private CalendarItem mItem;
	private ImageView mImage;

	public CalendarItemView(Context context, CalendarItem cardItem) {
		super(context);

		mItem = cardItem;

		// The header flag alone decides which layout is inflated and which fields are read. A
		// non-header item must carry a card, because it is dereferenced without a check.
		if (mItem.isHeader()) {
			inflate(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "appointment_list_header"), this);

			TextView textView = (TextView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "appointment_header"));

			String text = mItem.getDateFormat().format(mItem.getDatetime());
			textView.setTextColor(ColorHelper.getTextHighColor());
			textView.setText(text);
		} else {
			inflate(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "card_list_item"), this);

			Card card = mItem.getCard();

			mImage = (ImageView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "image"));

			// The icon is hidden only for non-message cards while notifications are enabled. In
			// every other case, the read state chooses between the read and unread app icon keys.
			if (!card.isMessage() && ConfigHelper.isNotificationEnabled()) {
				mImage.setVisibility(View.GONE);
			} else {
				UIHelper.setAppImage(mImage, (card.isRead() ? "message.read.icon" : "message.unread.icon"), context.getResources());
			}

			LinearLayout textLayout = (LinearLayout) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "text_layout"));

			String text = mItem.getCard().getNickname();
			// The two-character marker puts the nickname on the first row and the date on the
			// second row, both in the left column, since no tab marker is added.
			text += "\\n" + cardItem.getDateString();

			drawTextByLine(context, textLayout, text);
		}
	}

	// adds a line view for each line of the text
	void drawTextByLine(Context context, LinearLayout layout, String s) {
		// Here lastIndex moves past each row and its two-character backslash-n marker. Each row is
		// then split at its first backslash-t marker into a left and a right part, so "Ann\\nMon"
		// gives the rows "Ann" and "Mon".
		int lastIndex = 0;
		while (lastIndex < s.length()) {
			int newLineIndex = s.indexOf("\\n", lastIndex);
			String line; // while there are some new line characters we have to
			// go by line until the end of the string;
			if (newLineIndex != -1) {
				line = s.substring(lastIndex, newLineIndex);
				lastIndex = newLineIndex + 2; // the escaped line break is 2 chars
			} else {
				line = s.substring(lastIndex, s.length());
				lastIndex = s.length();
			}
			int tabIndex = line.indexOf("\\t");
			CardItemLine cardItemLine = new CardItemLine();
			if (tabIndex != -1) {
				cardItemLine.setLeft(line.substring(0, tabIndex));
				// Adding 2 skips both characters of the tab marker.
				cardItemLine.setRight(line.substring(tabIndex + 2, line.length()));
			} else {
				cardItemLine.setLeft(line);
			}
			CardItemLineView lineView = new CardItemLineView(context, cardItemLine);
			layout.addView(lineView);
		}
	}

}
