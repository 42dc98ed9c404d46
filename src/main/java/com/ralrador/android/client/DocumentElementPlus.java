package com.ralrador.android.client;

import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;

/**
 * this class is presented a parsed document element. It consists of body and
 * downloaded card model.
 */
class DocumentElementPlus {
	public CardElement body;

	public Card card;
	public String newValue;

	public DocumentElementPlus() {

	}

	public DocumentElementPlus(CardElement body, Card card) {
		this.body = body;
		this.card = card;
	}
}
