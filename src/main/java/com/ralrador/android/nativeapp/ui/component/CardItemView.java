/*
 * Builds a list row for a stored card: first an icon chosen from the message state and the
 * notification setting, then the card's text drawn as rows by drawTextByLine. The text is the card
 * title, or the nickname when the title is null or empty. When both are empty, it is the display
 * name of the card's dataset fetched from the vault client.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.nativeapp.presenter.item.CardItem;
import com.ralrador.android.nativeapp.presenter.item.CardItemLine;

public class CardItemView extends LinearLayout {

	private CardItem mItem;
	private ImageView mImage;

	public CardItemView(Context context, CardItem cardItem) {
		super(context);

		mItem = cardItem;

		inflate(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "card_list_item"), this);

		Card card = mItem.getCard();

		mImage = (ImageView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "image"));
		
		// set app icon when this is a message or notification is disabled
		if (card.isMessage() || !ConfigHelper.isNotificationEnabled()) {
			UIHelper.setAppImage(mImage, (card.isRead() ? "message.read.icon" : "message.unread.icon"), context.getResources());
		} else {
			String icon = mItem.getIcon();
			if (icon != null && !icon.equals("")) {
				UIHelper.setWalletImage(mImage, icon, context.getResources());
			} else {
				mImage.setVisibility(View.GONE);
			}
		}

		LinearLayout textLayout = (LinearLayout) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "text_layout"));

		String text;

		if (card.getTitle() != null && !card.getTitle().equals("")) {
			text = card.getTitle();
		} else {
			text = card.getNickname();
		}

		// When the dataset lookup fails or finds nothing, text keeps its earlier value.
		if (text == null || text.length() == 0) {
			Dataset prototype = null;
			try {
				prototype = GlobalHelper.getVaultClient().getDatasetByUid(card.getPrototypeUid());
			} catch (DvException e) {

			}
			if (prototype != null) {
				text = prototype.getDisplayName();
			}
		}

		// Any backslash-n markers in the title produce several rows, and any backslash-t marker
		// splits a row into left and right columns.
		drawTextByLine(context, textLayout, text);

	}

	// adds a line view for each line of the text
	void drawTextByLine(Context context, LinearLayout layout, String s) {
		int lastIndex = 0;
		// Each pass consumes one row, so "Title\\tX" gives a single row with left "Title" and
		// right "X".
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
