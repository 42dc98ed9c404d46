/*
 * Wraps one Card as a sendable entry.
 */
package com.ralrador.android.nativeapp.presenter.item;

import com.ralrador.android.client.model.Card;

import java.util.ArrayList;
import java.util.List;

public class SendCardItem extends SendItem {
	
	private Card card;

	public SendCardItem( Card data) {
		super();
		this.card = data;
	}
	
	public String toString() {
		String s = card.toString();
		// Literal backslash-n and backslash-t sequences in the card text become real line breaks
		// and tabs; for example, "A\nB" shows on two lines.
		s = s.replace("\\n", "\n");
		s = s.replace("\\t", "\t");
		return s;
	}

	@Override
	public List<Card> getCards() {
		List<Card> cards = new ArrayList<Card>();
		cards.add( card);
		return cards;
	}
}
