/*
 * Delivery checker that accepts a card for email delivery exactly when the card's no-email flag is
 * false.
 */
package com.ralrador.android.common.business.model;

import com.ralrador.android.client.model.Card;
import com.ralrador.android.common.business.interfaces.ICardDeliveryChecker;

/**
 * 发票检查器<br>
 * 是否支持使用电子邮件投递发票
 * 
 *
 */
public class CardEmailChecker implements ICardDeliveryChecker {

	/* (non-Javadoc)
	 * @see com.ralrador.android.common.business.interfaces.ICardDeliveryChecker#check(com.ralrador.android.client.model.Card)
	 */
	@Override
	public boolean check(Card card) {
		// Negates the flag, so isNoEmail() true gives false; a null card throws
		// NullPointerException.
		return !card.isNoEmail();
	}
}
