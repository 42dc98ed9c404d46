/*
 * Models one row of a calendar list: either a dated header or an entry tied to a card and one of
 * its elements. The date text is formatted on demand and then cached.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.content.Context;
import android.view.View;

import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;
import com.ralrador.android.nativeapp.ui.component.CalendarItemView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CalendarItem extends BasicItem { 

	private SimpleDateFormat mDateFormat;
	private String mDateString;
	private Date mDatetime;
	private boolean mIsHeader;
	private Card mCard;
	private CardElement mCardElement;
	
    /**
     * Entry row: keeps the card and element and clears the header flag.
     */
    public CalendarItem(Card card, SimpleDateFormat dateFormat, 
    			     Date datetime, CardElement pCardElement) {
    	setCard(card);
    	this.mDateFormat   = dateFormat;
    	this.mDatetime     = datetime;
    	setCardElement(pCardElement);
    	this.mIsHeader	   = false;
    }    
    
    
    /**
     * Header row: holds only a date and a format, so getCard and getCardElement return null for
     * it.
     */
    public CalendarItem(SimpleDateFormat dateFormat, Date datetime) {
    	this.mDateFormat   = dateFormat;
    	this.mDatetime     = datetime;
    	this.mIsHeader     = true;
    }        


	public View draw(Context context) {
		// Builds a fresh view on each call rather than caching it in mView.
		return new CalendarItemView(context, this);
	}
	
	
	public Date getDatetime() {
	    return mDatetime;
	}
	
	/**
	 * Formats the date on the first call and caches it; a later setDateFormat does not change a
	 * string that is already cached.
	 */
	public String getDateString() {
		if (mDateString != null) {
			return mDateString;
		}
		mDateString = mDateFormat.format(mDatetime);
		return mDateString;
	}


	public void setCard(Card card) {
		this.mCard = card;
	}


	public Card getCard() {
		return mCard;
	}


	public void setCardElement(CardElement cardElement) {
		this.mCardElement = cardElement;
	}


	public CardElement getCardElement() {
		return mCardElement;
	}


	public boolean isHeader() {
		return mIsHeader;
	}


	public void setHeader(boolean isHeader) {
		this.mIsHeader = isHeader;
	}


	public SimpleDateFormat getDateFormat() {
		return mDateFormat;
	}


	public void setDateFormat(SimpleDateFormat dateFormat) {
		this.mDateFormat = dateFormat;
	}    
}
