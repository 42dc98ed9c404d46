/*
 * Permission list entry for a single card, titled by the card's title or, when that is empty, by
 * its nickname.
 */
package com.ralrador.android.nativeapp.presenter.item;

import com.ralrador.android.client.model.Card;

import java.util.ArrayList;
import java.util.List;

public class CardPermItem extends CheckPermItem {
	private Card mCard;

	public CardPermItem(Card card) {
		super(! card.getTitle().equals("") ?
			  card.getTitle() :
			  card.getNickname());
		mCard = card;
	}
	
	
	/**
	 * Returns a new one-element list on each call.
	 */
	public List<Card> getPermCards() {
		List<Card> permCards = new ArrayList<Card>();
		permCards.add(mCard);
		return permCards;
	} 
}
