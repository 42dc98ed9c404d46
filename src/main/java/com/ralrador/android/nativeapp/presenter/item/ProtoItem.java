/*
 * Wraps a prototype Dataset as a sendable entry whose cards are fetched from the vault client and
 * filtered by the delivery mode that the ISendCardCallback reports. toString gives the list label,
 * and getCards passes the prototype's uid to getPermCards.
 */
package com.ralrador.android.nativeapp.presenter.item;

import com.ralrador.android.client.DvException;
import com.ralrador.android.client.GlobalHelper;
import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.Dataset;
import com.ralrador.android.common.ui.interfaces.ISendCardCallback;

import java.util.ArrayList;
import java.util.List;

public class ProtoItem extends SendItem {
	
	private ISendCardCallback mSendCardCallback;
	private Dataset mPrototype;

	public ProtoItem( Dataset data, ISendCardCallback pSendCardCallback) {
		super();
		this.mSendCardCallback = pSendCardCallback;
		this.mPrototype = data;
	}
	
	@Override
	public String toString() {
		// An empty display name falls back to the plain name.
		return mPrototype.getDisplayName().equals("") ? mPrototype.getName() : mPrototype.getDisplayName();
	}

	@Override
	public List<Card> getCards() {
		return getPermCards(mPrototype.getUid());
	}
	
	List<Card> getPermCards( String prototype) {
		List<Card> permCards = new ArrayList<Card>();
		List<Card> cards;
		try {
			cards = GlobalHelper.getVaultClient().getDocuments(mSendCardCallback.getUserUID(), mSendCardCallback.getCatUID(), prototype);
		} catch (DvException e) {
			// A failed fetch is treated as no cards.
			cards = new ArrayList<Card>();
		}
		for (Card card : cards) {
			// Delivery 1 checks isNoFax, 2 checks isNoSms and 3 checks isNoEmail; any other value
			// adds no card.
			switch( mSendCardCallback.getDelivery()) {
			case 1:
				if( !card.isNoFax()) {
					permCards.add( card);
				}
				break;
			case 2:
				if( !card.isNoSms()) {
					permCards.add( card);
				}
				break;
			case 3:
				if( !card.isNoEmail()) {
					permCards.add( card);
				}
				break;
			}
		}
		return permCards;
	}
}
