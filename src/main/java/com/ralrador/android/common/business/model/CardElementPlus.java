package com.ralrador.android.common.business.model;

import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;

/**
 * 发票属性元素扩张类
 * 
 *
 */
public class CardElementPlus {
	private CardElement body;
	private Card card;
	private String newValue;
	
	/**
	 * Leaves body and card null until the setters are called.
	 */
	public CardElementPlus(){}

	/**
	 * 构造方法
	 * 
	 * @param body     发票属性元素对象
	 * @param card 其所属发票对象
	 */
	public CardElementPlus(CardElement body, Card card){
		// Stores both references as given; body is the element and card is the card it belongs to.
		this.setBody(body);
		this.setCard(card);
	}
	
	/**
	 * @param body the body to set
	 */
	public void setBody(CardElement body) {
		this.body = body;
	}

	/**
	 * @return the body
	 */
	public CardElement getBody() {
		return body;
	}

	/**
	 * @param card the card to set
	 */
	public void setCard(Card card) {
		this.card = card;
	}

	/**
	 * @return the card
	 */
	public Card getCard() {
		return card;
	}
}
