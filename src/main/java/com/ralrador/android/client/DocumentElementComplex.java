package com.ralrador.android.client;

import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;

import java.util.List;

/*
 * this class is presented parsed document element. It consists of body and
 * downloaded card model.
 */
class DocumentElementComplex {
	public CardElement body;

	public Card card;
	public List<CardElement> newValue;

	public DocumentElementComplex() {

	}

	public DocumentElementComplex(CardElement body, Card card) {
		this.body = body;
		this.card = card;
	}
}
