/*
 * Builds one list row for a schedule alert by inflating the shared card row layout and filling it
 * from the vault client. The alert's comma-separated card UID list drives it: the first card
 * chooses the icon and the dataset type shown in the header line, and every card that resolves
 * adds its name to a second line. The text is joined with the two-character markers backslash-t
 * and backslash-n, which drawTextByLine splits into rows of CardItemLineView with left and right
 * columns. When a vault lookup throws DvException, the error is absorbed and that part is left
 * blank or skipped.
 */
package com.ralrador.android.nativeapp.ui.component;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrador.android.client.ConfigHelper;
import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.cardhelper.CardHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.common.business.helper.UIHelper;
import com.ralrador.android.nativeapp.presenter.item.CardItemLine;
import com.ralrador.android.nativeapp.presenter.item.ScheduleItem;

import java.util.HashMap;
import java.util.Map;

public class AlertItemView extends LinearLayout {

	private ImageView mImage;
	private ScheduleItem mItem;

	public AlertItemView(Context context, ScheduleItem alertItem) {
		super(context);
		mItem = alertItem;

		inflate(context, GlobalHelper.getResourceIdByName(context.getPackageName(), "layout", "card_list_item"), this);
		// For example, "a,b" gives two UIDs. Only the first one decides the icon and the type, but
		// all of them are listed by name below.
		String[] cUidList = mItem.getAlert().getCardUID().split(",");
		Card card = null;
		try {
			// When this lookup fails, card stays null, which hides the icon and leaves the type
			// empty.
			card = GlobalHelper.getVaultClient().getDocumentWithoutIntegrityCheck(cUidList[0]);
		} catch (DvException e) {

		}
		mImage = (ImageView) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "image"));
		// set app icon when this is a message or if notifications are disabled
		if (card != null && (card.isMessage() || !ConfigHelper.isNotificationEnabled())) {
			UIHelper.setAppImage(mImage, (card.isRead() ? "message.read.icon" : "message.unread.icon"), context.getResources());
		} else {
			mImage.setVisibility(View.GONE);

		}

		LinearLayout textLayout = (LinearLayout) findViewById(GlobalHelper.getResourceIdByName(context.getPackageName(), "id", "text_layout"));

		Map<String, Dataset> protoMap;
		try {
			protoMap = GlobalHelper.getVaultClient().getAllDatasetsMap();
		} catch (DvException e) {
			// An empty map finds no dataset, so the type stays "".
			protoMap = new HashMap<String, Dataset>();
		}

		String type = "";
		Dataset proto = card != null ? protoMap.get(card.getPrototypeUid()) : null;
		if (proto != null) {
			type = proto.getDisplayName();
		}

		// This is the header row, with the type in the left column and the date in the right
		// column. For example, "Visit\\t10:00" becomes left "Visit" and right "10:00".
		String text = type + "\\t" + alertItem.getDateString();

		text = text + "\\n";
		for (String cUid : cUidList) {
			try {
				// Each resolved card adds its name and a comma. A card whose lookup throws is
				// skipped, so fewer names than UIDs may appear.
				text = text + CardHelper.getRefCardName(GlobalHelper.getVaultClient().getDocument(cUid)) + ",";
			} catch (DvException e) {
			}
		}
		// This drops the last comma. If no name resolved, the text ends with the line marker, and
		// drawTextByLine then adds no second row.
		if (text.endsWith(",")) {
			text = text.substring(0, text.length() - 1);
		}

		drawTextByLine(context, textLayout, text);
	}

	void drawTextByLine(Context context, LinearLayout layout, String s) {
		// Here lastIndex walks through s one row at a time. An empty s adds no rows, and a marker
		// at the very end adds no empty trailing row. Two markers in a row do add an empty row,
		// and "A\\tB\\nC" gives the rows (A, B) and (C, no right).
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
				// Adding 2 skips both characters of the tab marker. A marker at the end of a line
				// gives an empty right string rather than null, so the right column stays visible.
				cardItemLine.setRight(line.substring(tabIndex + 2, line.length()));
			} else {
				cardItemLine.setLeft(line);
			}
			CardItemLineView lineView = new CardItemLineView(context, cardItemLine);
			layout.addView(lineView);
		}
	}
}
