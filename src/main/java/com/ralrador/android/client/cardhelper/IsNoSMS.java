/*
 * Card check that passes when the card's no-SMS flag is set.
 */
package com.ralrador.android.client.cardhelper;

import com.ralrador.android.client.model.Card;

public class IsNoSMS implements IPropertyChecker
{
	@Override
	public boolean operate(Card c)
	{
		return c.isNoSms();
	}
}
