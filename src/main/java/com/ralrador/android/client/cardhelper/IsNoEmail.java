/*
 * Card check that passes when the card's no-email flag is set.
 */
package com.ralrador.android.client.cardhelper;

import com.ralrador.android.client.model.Card;

public class IsNoEmail implements IPropertyChecker
{
	@Override
	public boolean operate(Card c)
	{
		return c.isNoEmail();
	}
}
