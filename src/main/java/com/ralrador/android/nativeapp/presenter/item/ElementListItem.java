/*
 * Base for rows that each show one card element, with factory methods that pick the row subclass
 * and attach the element and its card. Subclasses draw their own view and may override fire to
 * handle taps; redraw and fire do nothing here.
 */
package com.ralrador.android.nativeapp.presenter.item;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.ralrador.android.client.model.Card;
import com.ralrador.android.client.model.CardElement;

public abstract class ElementListItem extends BasicItem {
	/**
	 * Contact kinds passed to the row view; ColorTextItem uses 0 when none of them applies.
	 */
	public static final int ELEMENT_TYPE_PHONE   = 1;
	public static final int ELEMENT_TYPE_EMAIL   = 2;
	public static final int ELEMENT_TYPE_ADDRESS = 3;

	protected String mName;
	protected Card mCard;
	protected CardElement mCardElement;
	protected String mNewValue;
    protected boolean mHasLineBreak;
    protected boolean mVisible;

    /**
     * Rows start visible and without a line break.
     */
    public ElementListItem(){
         mHasLineBreak = false;
         mVisible = true;
     }
 
	public void redraw(View oldView , Context ctx){
	}
	
	public void fire(Activity activity){
	}
	
	/**
	 * Checks run in the order URL, thumbnail, file name, so an element that is both a URL and a
	 * file becomes a UrlItem. Anything that matches none of them falls back to ColorTextItem.
	 */
	public static ElementListItem createListItem(CardElement pCardElement, Card pCard){
		ElementListItem retval;
		if(pCardElement.isUrl()){
			retval = new UrlItem();
		}else if(!pCardElement.getThumbnail().data.equals("")){
			retval = new ThumbItem();
		}else if(pCardElement.getFileName() != null && pCardElement.getFileName().length()>0){
			retval = new FileItem();
		}else{
			retval = new ColorTextItem();
		}
		// The fields are assigned directly after construction, so subclass constructors take no
		// arguments and cannot yet see the element or card.
		retval.mName = pCardElement.getName();
		retval.mCardElement = pCardElement;
		retval.mCard = pCard;
		return retval;		
	}
	
	public static ElementListItem createHTMLListItem(CardElement pCardElement, Card pCard){
		ElementListItem retval = new HTMLItem();
		retval.mName = pCardElement.getName();
		retval.mCardElement = pCardElement;
		retval.mCard = pCard;
		
		return retval;		
	}
	
	public CardElement getCardElement(){
		return mCardElement;
	}
	
	public Card getCard(){
		return mCard;
	}
	
	public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

	@Override
	public abstract View draw(Context ctx);
}
