/*
 * Test applied to one card, used by CardHelper's all-cards checks.
 */
package com.ralrador.android.client.cardhelper;

import com.ralrador.android.client.model.Card;

public interface IPropertyChecker
{
	public boolean operate(Card c);
}
